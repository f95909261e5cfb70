/*
 * Maps a string to a bucket by summing its char codes modulo 20; null gives 5. For example, "ab"
 * gives 97 + 98 = 195, and 195 % 20 = 15.
 */
package io.evnera.cosmos.util;

import android.util.Log;

public class IdUtil {

    public static int hashId(String id) {
        int result = 5;
        if(id != null) {
            int sum = 0;
            char[] chars = id.toCharArray();
            for(char ch : chars) {
                sum += ch;
            }
            result = sum % 20;
        }
        Log.d("IdUtil", "get id : " + id + " / " + result);
        return result;
    }
}

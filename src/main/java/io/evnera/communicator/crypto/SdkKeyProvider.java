package io.evnera.communicator.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Provides SDK key for symmetric key algorism to encrypt or decrypt the message
 */
public class SdkKeyProvider {

    public static String getSharedKey(){
       String keyString = "<SHARED_KEY_PLACEHOLDER>";
        String encodedString = null;
        try {
            encodedString = Base64.encodeToString(keyString.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedString;
    }


}

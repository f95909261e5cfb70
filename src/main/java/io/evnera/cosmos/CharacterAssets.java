/*
 * Maps a character index to its name, its drawable and an optional shared mask bitmap. NAMES and
 * MASKS are parallel arrays of 20 entries, so a valid index runs from 0 to 19. For example, index
 * 7 gives "jupiter", the drawable char_jupiter and a mask.
 */
package io.evnera.cosmos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CharacterAssets {

    private static final String[] NAMES = new String[]{
            "asteroid", "ceres", "comet", "cosmic",
            "eclipse", "eris", "haumea", "jupiter", "mars", "mercury",
            "meteor", "milkyway", "moon", "neptune", "pluto", "prometheus",
            "saturn", "sedna", "uranus", "venus"
    };

    private static final boolean[] MASKS = new boolean[]{
            false, false, false, false,
            false, true, false, true, false, false,
            false, false, false, true, true, false,
            true, false, true, false
    };

    public static Bitmap loadCharBitmap(Context context, int index) {
        return BitmapFactory.decodeResource(context.getResources(), getCharResId(context, index));
    }
    public static String getCharName(int index){
        return NAMES[index];
    }

    public static Bitmap loadMaskBitmap(Context context, int index) {
        // Returns null for characters whose MASKS entry is false; all masked characters share the
        // one char_mask drawable.
        return MASKS[index] ? BitmapFactory.decodeResource(context.getResources(), R.drawable.char_mask) : null;
    }

    private static int getCharResId(Context context, int index) {
        // The drawable is looked up by name at run time; getIdentifier yields 0 when no drawable
        // named char_<name> exists.
        return context.getResources().getIdentifier("char_" + NAMES[index], "drawable", context.getPackageName());
    }
}

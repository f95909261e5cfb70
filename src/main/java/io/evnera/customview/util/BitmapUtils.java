/*
 * Creates resized copies of bitmaps and draws one bitmap over another on a canvas large enough for
 * both.
 */
package io.evnera.customview.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapUtils {

    public static Bitmap scale(Bitmap bitmap, float ratio) {
        if(bitmap == null) return null;
        // Sizes are truncated, so width 101 at ratio 0.5 gives 50; true asks for filtered scaling.
        return Bitmap.createScaledBitmap(bitmap,
                (int)(bitmap.getWidth() * ratio),
                (int)(bitmap.getHeight() * ratio),
                true);
    }

    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        if(bitmap == null) return null;
        // The same ratio applies to height, which keeps the aspect: 200x100 scaled to width 50
        // becomes 50x25.
        return scale(bitmap, (float)width / bitmap.getWidth());
    }

    public static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        if(bitmap == null) return null;
        return scale(bitmap, (float)height / bitmap.getHeight());
    }

    public static Bitmap overlay(Bitmap bottom, Bitmap top, int offsetX, int offsetY) {
        int width  = bottom.getWidth();
        // Overflow past the right edge grows the canvas by twice the excess, so bottom stays
        // centred. Example: bottom 100 wide and top 60 wide at offsetX 50 give width 120, bottom
        // at x 10 and top at x 60. Only overflow past the right and bottom edges grows the canvas.
        if(top.getWidth()+offsetX > width) {
            int diff = (top.getWidth()+offsetX) - width;
            width += diff*2;
            offsetX += diff;
        }
        int height = bottom.getHeight();
        if(top.getHeight()+offsetY > height) {
            int diff = (top.getHeight()+offsetY) - height;
            height += diff*2;
            offsetY += diff;
        }

        Bitmap ret = Bitmap.createBitmap(width, height, bottom.getConfig());
        Canvas canvas = new Canvas(ret);
        canvas.drawBitmap(bottom, (width-bottom.getWidth())/2, (height-bottom.getHeight())/2, null);
        // Top is drawn second, so it covers bottom where they overlap.
        canvas.drawBitmap(top, offsetX, offsetY, null);
        return ret;
    }
}

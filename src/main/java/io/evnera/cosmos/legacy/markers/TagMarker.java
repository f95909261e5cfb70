/*
 * A LabelMarker with a 120 dp bitmap, an 18 sp label 4 dp below it and plain positioning, which
 * also draws a tag bitmap at the lower right of the base bitmap.
 */
package io.evnera.cosmos.legacy.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import io.evnera.cosmos.R;
import io.evnera.customview.util.DensityUtils;

public class TagMarker extends LabelMarker {

    private Bitmap tagBitmap;
    private Context context;

    public TagMarker(Context context, String text, int x, int y) {
        super(context, text, DensityUtils.dpToPx(120f), 18, 4, x, y, false);
        // for setup context
        this.context = context;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawTag(canvas);
    }

    private void drawTag(Canvas canvas) {
        if (null == tagBitmap) {
            tagBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.me_tag);
        }
        // offset is the 45° point on a circle of half the scaled width, e.g. width 200 at scale 1
        // gives 70; the tag is centred there.
        int offset = (int) (Math.sqrt(2) * getBitmapWidth() * scale / 4);
        canvas.drawBitmap(tagBitmap, posX + offset - tagBitmap.getWidth()/2, offset + posY - tagBitmap.getHeight()/2, null);
    }

    /**
     * Returning the plain position moves the inherited icon placement onto it.
     */
    @Override
    protected float getRenderX() {
        return getX();
    }

    @Override
    protected float getRenderY() {
        return getY();
    }
}

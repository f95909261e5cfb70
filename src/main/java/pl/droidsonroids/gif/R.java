package pl.droidsonroids.gif;

/**
 * Container for XML attribute ids and indices
 */
public final class R {
    public static final class styleable {
        /**
         * Each index names a slot in the array below, e.g. isOpaque is slot 1 of GifTextureView.
         */
        static public final int GifTextureView_gifSource = 0;
        static public final int GifTextureView_isOpaque = 1;
        static public final int GifView_freezesAnimation = 0;
        static public final int[] GifTextureView = {2130772184, 2130772185};
        static public final int[] GifView = {2130772186};
    }
}

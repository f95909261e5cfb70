/*
 * Draws a four-page swipeable tutorial straight onto a host view's canvas, with a row of page dots
 * and, on the last page, a tappable button. The host passes a float page position through
 * setProgress, and draw splits it into a resting page plus a swipe fraction, painting one or two
 * pages with parallax offsets. Touches go through pressDown, moveTouch and release, which hit-test
 * the button and report a tap to the listener. startAnimation then runs a 400 ms eased exit: its
 * start callback switches resting frames to drawClosing, which slides the last page off the top,
 * and its end callback calls onDone.
 */
package io.evnera.cosmos.legacy.panels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import io.evnera.cosmos.R;
import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.drawing.RenderableGroup;
import io.evnera.customview.util.BitmapUtils;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.font.RobotoTextView;
import io.evnera.customview.views.font.RobotoTypefaces;

public class TutorialView extends RenderableGroup implements OnAnimationStartEndListener
{
    /**
     * Callbacks to the host: onTap when a press that began on the button is released on it, onDone
     * when the exit animation ends.
     */
    public interface TutorialListener
    {
        void onDone ();

        void onTap (TutorialView tutorial);
    }

    /**
     * Title and message views of one page; each page holds its own inflated pair, so texts and
     * sizes differ per page.
     */
    private class TutorialPage
    {
        private RobotoTextView title;
        private RobotoTextView message;
    }

    /**
     * Page position from setProgress, in pages: 0 is page 0 at rest, 2.5 is halfway between pages
     * 2 and 3.
     */
    private float position;
    /**
     * Whole page that draw treats as the base of the current swipe; it changes only inside draw.
     */
    private int currentPage;

    private Context context;

    /**
     * Indices 0 to 3 are the page numbers used by drawPage, drawClosing and drawDots.
     */
    private TutorialPage pages[] = new TutorialPage[4];

    /**
     * Indices 0 to 3 are the page images, 4 and 5 the button in its normal and pressed state.
     */
    private Bitmap images[] = new Bitmap[6];
    private Paint paint;

    private AnimationProgress animation;
    private TutorialListener listener;

    /**
     * True while a touch that began inside the button is still inside it.
     */
    private boolean pressed = false;
    /**
     * Set when the exit animation starts; from then on a resting frame draws drawClosing instead
     * of the page.
     */
    private boolean finished = false;

    private final int titleTop = DensityUtils.dpToPx (50);
    private final int messageGap = DensityUtils.dpToPx (7);
    private final int imageTop = DensityUtils.dpToPx (180);

    private final int buttonBottom = DensityUtils.dpToPx (21);

    public TutorialView (Context context, View view, TutorialListener listener)
    {
        super (view);
        this.context = context;
        this.listener = listener;
        this.currentPage = 0;

        paint = new Paint ();
        paint.setAntiAlias (true);
        paint.setColor (Color.WHITE);

        loadImages ();
        createPages ();
    }

    /**
     * offset is the page's offset in view widths, negative to the left; title, message and image
     * move 1.3, 1.0 and 1.65 times as far, so the layers separate while swiping, e.g. offset =
     * -0.4 on a 1000 px view shifts them by -520, -400 and -660 px
     */
    private void drawPage (Canvas canvas,
        int page, float offset)
    {
        canvas.save ();
        canvas.translate ((width - pages[page].title.getWidth ()) / 2 + width * offset * 1.3f, titleTop);
        pages[page].title.draw (canvas);
        canvas.restore ();

        canvas.save ();
        int x = (width - pages[page].message.getWidth ()) / 2;
        int y = titleTop + pages[page].title.getHeight () + messageGap;
        canvas.translate (x + width * 1.0f * offset, y);
        pages[page].message.draw (canvas);
        canvas.restore ();

        canvas.save ();
        // The image is centred even when wider than the view: a 1200 px image on a 1000 px view
        // starts at -100 px.
        canvas.translate (-(images[page].getWidth () - width) / 2 + width * offset * 1.65f, imageTop);
        canvas.drawBitmap (images[page], 0, 0, null);
        canvas.restore ();
    }

    /**
     * Moves page 3's title, message and image from their resting places up to where each one's
     * bottom edge sits 30 dp above the view, all with the same eased progress; e.g. with titleTop
     * 50 px, a 40 px title and a -30 px target, y runs 50 - 120 * progress and reaches -70 px at
     * progress 1.
     */
    private void drawClosing (Canvas canvas)
    {
        // animation exists only after startAnimation, and finished is set only by that animation's
        // start callback, so this is reached only once progress can be read.
        float progress = animation.calCurrentProgress ();
        int target = -DensityUtils.dpToPx (30);

        canvas.save ();
        int x = (width - pages[3].title.getWidth ()) / 2;
        float y = titleTop - (titleTop - (target - pages[3].title.getHeight ())) * progress;
        canvas.translate (x, y);
        pages[3].title.draw (canvas);
        canvas.restore ();

        canvas.save ();
        x = (width - pages[3].message.getWidth ()) / 2;
        y = titleTop + pages[3].title.getHeight () + messageGap - (titleTop + pages[3].title.getHeight () + messageGap - (target - pages[3].message.getHeight ())) * progress;
        canvas.translate (x, y);
        pages[3].message.draw (canvas);
        canvas.restore ();

        canvas.save ();
        x = -(images[3].getWidth () - width) / 2;
        y = imageTop - (progress) * (imageTop - (target - images[3].getHeight ()));
        canvas.translate (x, y);
        canvas.drawBitmap (images[3], 0, 0, null);
        canvas.restore ();
    }

    /**
     * Four dots 10 dp apart, starting 17 dp left of centre; the current page's dot is larger (4 dp
     * radius) and more opaque (alpha 230 against 100).
     */
    private void drawDots (Canvas canvas)
    {
        int big = DensityUtils.dpToPx (4);
        int small = DensityUtils.dpToPx (3);

        int x = this.halfWidth - DensityUtils.dpToPx (17);
        int gap = DensityUtils.dpToPx (10);
        int y = DensityUtils.dpToPx (16);

        for (int i = 0; i < 4; i++)
        {
            int dotX = x + i * gap;

            if (currentPage == i)
            {
                paint.setAlpha (230);
                canvas.drawCircle (dotX, y, big, paint);
            }
            else
            {
                paint.setAlpha (100);
                canvas.drawCircle (dotX, y, small, paint);
            }
        }
    }

    /**
     * Page 0 looks up the string named tuto1_title, page 3 tuto4_title; a missing name gives id 0,
     * which getString rejects with an exception.
     */
    private String loadTitle (int page)
    {
        int id = context.getResources ().getIdentifier ("tuto" + (page + 1) + "_title", "string", context.getPackageName ());
        return context.getString (id);
    }

    /**
     * Same naming rule as loadTitle, with the _message suffix.
     */
    private String loadMessage (int page)
    {
        int id = context.getResources ().getIdentifier ("tuto" + (page + 1) + "_message", "string", context.getPackageName ());
        return context.getString (id);
    }

    /**
     * Page images are scaled to the height left below imageTop, so each fills the view from
     * imageTop down to the bottom; the button images keep their decoded size.
     */
    private void loadImages ()
    {
        int h = height - imageTop;

        images[0] = BitmapUtils.scaleToHeight (BitmapFactory.decodeResource (context.getResources (), R.drawable.tuto_1p), h);
        images[1] = BitmapUtils.scaleToHeight (BitmapFactory.decodeResource (context.getResources (), R.drawable.tuto_2p), h);
        images[2] = BitmapUtils.scaleToHeight (BitmapFactory.decodeResource (context.getResources (), R.drawable.tuto_3p), h);
        images[3] = BitmapUtils.scaleToHeight (BitmapFactory.decodeResource (context.getResources (), R.drawable.tuto_4p), h);

        images[4] = BitmapFactory.decodeResource (context.getResources (), R.drawable.btn_tuto4);
        images[5] = BitmapFactory.decodeResource (context.getResources (), R.drawable.btn_tuto4_pressed);
    }

    /**
     * The pressed image swaps in while pressed is true; both are drawn into buttonRect, which is
     * sized from the normal image.
     */
    private void drawButton (Canvas canvas)
    {
        canvas.drawBitmap (pressed ? images[5] : images[4], null, buttonRect (), null);
    }

    /**
     * The views built here are never attached to a window; drawPage and drawClosing draw them by
     * hand after translating the canvas.
     */
    private void createPages ()
    {
        for (int i = 0; i < 4; i++)
        {
            pages[i] = new TutorialPage ();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout root = (LinearLayout) inflater.inflate (R.layout.tutorial, null);

            pages[i].title = (RobotoTextView) root.findViewById (R.id.tutorial_title);
            pages[i].message = (RobotoTextView) root.findViewById (R.id.tutorial_message);

            pages[i].title.setTypeface (RobotoTypefaces.getInstance ().getRegular ());
            pages[i].message.setTypeface (RobotoTypefaces.getInstance ().getLight ());

            pages[i].title.setText (loadTitle (i));
            pages[i].message.setText (loadMessage (i));

            // measure and layout
            int spec = View.MeasureSpec.makeMeasureSpec (0, View.MeasureSpec.UNSPECIFIED);
            // UNSPECIFIED lets title and message take their natural text size.
            root.measure (spec, spec);
            // Laying out at 0,0 gives the views the width and height that drawPage uses for
            // centring and stacking; without it getWidth and getHeight would stay 0.
            root.layout (0, 0, root.getMeasuredWidth (), root.getMeasuredHeight ());
        }
    }

    //---------------------
    // Measuring
    //---------------------

    private Rect buttonRect ()
    {
        // Horizontally centred, bottom edge buttonBottom above the view's bottom; the same
        // rectangle serves drawing and hit tests and is rebuilt on each call.
        int x = (width - images[4].getWidth ()) / 2;
        int y = height - buttonBottom - images[4].getHeight ();
        return new Rect (x, y, images[4].getWidth () + x, images[4].getHeight () + y);
    }

    //---------------------
    // Interface
    //---------------------

    public void setProgress (float progress)
    {
        position = progress;
    }

    public void pressDown (int x, int y)
    {
        // Sets or clears the press on every touch-down, so a down outside the button ends any
        // earlier press.
        pressed = buttonRect ().contains (x, y);
    }

    //---------------------
    // Rendering
    //---------------------

    @Override
    public void draw (Canvas canvas)
    {
        // a fast swipe can pass a whole page between two frames; currentPage then follows
        if (Math.abs (position - currentPage) >= 1)
            currentPage = (int) position;
        drawDots (canvas);

        // float % keeps the dividend's sign: with currentPage 1, position 1.4 gives 0.4 (pages 1
        // and 2) and 0.7 gives -0.3 (pages 1 and 0); otherwise currentPage changes only on a
        // frame where position is a whole number
        float fraction = (position - currentPage) % 1;

        // Swiping forward: position 1.25 draws page 1 at offset -0.25 and page 2 at 0.75, entering
        // from the right.
        if (fraction > 0)
        {
            drawPage (canvas, currentPage, -fraction);
            drawPage (canvas, currentPage + 1, 1 - fraction);
        }
        else if (fraction < 0)
        {
            // Swiping back: position 0.7 with currentPage 1 draws page 1 at offset 0.3 and page 0
            // at -0.7, entering from the left.
            drawPage (canvas, currentPage, -fraction);
            drawPage (canvas, currentPage - 1, -fraction - 1);
        }
        else
        {
            // At rest: once the exit animation has started, the closing slide replaces the normal
            // page and button.
            if (finished)
            {
                drawClosing (canvas);
            }
            else
            {
                // Resyncs currentPage on each resting frame, so the next swipe measures its
                // fraction from this page.
                currentPage = (int) position;
                drawPage (canvas, currentPage, 0);

                if (currentPage == 3)
                {
                    drawButton (canvas);
                }
            }
        }
    }

    //---------------------
    // Animation
    //---------------------

    public void moveTouch (int x, int y)
    {
        // A press that leaves the button is lost for good: sliding back inside does not restore
        // it, since only pressDown can set pressed.
        if (pressed)
            pressed = buttonRect ().contains (x, y);
    }

    public void startAnimation ()
    {
        // Quintic ease-in from now to progress 1 over 400 ms, starting slowly and speeding up;
        // this view receives the start and end callbacks.
        long time = System.currentTimeMillis ();
        EasingAnimationProgressGenerator generator = new EasingAnimationProgressGenerator (EasingAnimationProgressGenerator.FormulaType.Quintic, EasingAnimationProgressGenerator.EasingType.In);
        animation = generator.generate (time, time + 400, 1f, false, this);
    }

    public void release (int x, int y)
    {
        // A tap needs both the down and the up inside the button; pressed is cleared first so the
        // button redraws unpressed.
        if (pressed && buttonRect ().contains (x, y))
        {
            pressed = false;
            if (listener != null)
                listener.onTap (this);
        }
    }

    //---------------------
    // Animation Callbacks
    //---------------------

    @Override
    public void onAnimationStart ()
    {
        finished = true;
    }

    @Override
    public void onAnimationEnd ()
    {
        // RenderingView's wrapper listener drops its reference here, so this view stops being
        // drawn.
        if (listener != null)
            listener.onDone ();
    }
}

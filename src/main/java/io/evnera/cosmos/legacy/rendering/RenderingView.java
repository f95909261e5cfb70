/*
 * Hosts the animated scan screen: one timer-driven view that draws several panel objects in a
 * fixed stack and feeds them touch, swipe and device events. The permanent panels are built on the
 * first window focus, while the tutorial and the carousel live only from their set...Listener call
 * until their finish callback clears them. Rendering tasks arrive on any thread through
 * enqueueEvent into a locked queue; each frame onDraw starts at most one, holds off further starts
 * until that task's returned delay has passed, and prunes pairs of tasks that cancel out once
 * three or more wait. Device and connection methods drive the graph renderer, toast and bottom
 * panel, chaining later steps with delayed timers.
 */
package io.evnera.cosmos.legacy.rendering;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.evnera.cosmos.R;
import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.panels.BottomPanel;
import io.evnera.cosmos.legacy.panels.CarouselRenderer;
import io.evnera.cosmos.legacy.panels.CosmosGraphRenderer;
import io.evnera.cosmos.legacy.panels.RevealBackground;
import io.evnera.cosmos.legacy.panels.TutorialView;
import io.evnera.cosmos.legacy.rendering.task.ArchiveGraphTask;
import io.evnera.cosmos.legacy.rendering.task.DrawGraphTask;
import io.evnera.cosmos.legacy.rendering.task.GraphLoadTask;
import io.evnera.cosmos.legacy.rendering.task.RenderingTask;
import io.evnera.cosmos.legacy.rendering.task.ResetTask;
import io.evnera.cosmos.legacy.rendering.task.SelectGraphTask;
import io.evnera.cosmos.legacy.rendering.task.ShowGraphTask;
import io.evnera.cosmos.legacy.rendering.task.StopTask;
import io.evnera.customview.drawing.Renderable;
import io.evnera.customview.timer.AndroidTimer;
import io.evnera.customview.timer.TimerView;
import io.evnera.customview.views.basic.BasicView;
import io.evnera.customview.views.bubble.Anchor;
import io.evnera.customview.views.bubble.BubbleAnimator;
import io.evnera.customview.views.dialog.MessageDialog;
import io.evnera.customview.views.ripple.RippleView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

public class RenderingView extends TimerView
{
    private Context context;
    /**
     * Used to build the disconnect dialog and post it to the UI thread; setActivity must be called
     * before showDisconnectDialog's delayed step runs.
     */
    private Activity activity;

    private RevealBackground intro;
    private BottomPanel message;
    private TutorialView tutorial;
    private CarouselRenderer overlay;
    private RippleView splash;
    private CosmosGraphRenderer graphRenderer;
    private BubbleAnimator toast;
    private BasicView banner;
    private MessageDialog dialog;
    /**
     * True from showDisconnectDialog until its delayed step builds the dialog or dismissDialog
     * cancels it.
     */
    private boolean dialogPending = false;

    /**
     * Pending rendering tasks, filled by enqueueEvent and drained by onDraw; both lock on this
     * list.
     */
    private final LinkedList<RenderingTask> events = new LinkedList<>();
    /**
     * Set while a started task's delay runs and cleared from the timer callback, hence volatile.
     */
    private volatile boolean paused = false;
    /**
     * Makes onWindowFocusChanged build the panels only once.
     */
    private boolean firstFocus = true;

    public RenderingView (Context context)
    {
        super (context);
        init (context);
    }

    public RenderingView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        init (context);
    }

    public RenderingView (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);
        init (context);
    }

    public RenderingView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super (context, attrs, defStyleAttr, defStyleRes);
        init (context);
    }

    private void init (Context context)
    {
        this.context = context;
    }

    /**
     * Runs the task at once, inside onDraw's lock; its return value is the delay in milliseconds
     * before the next task may start. paused is set first, so a frame drawn during execute or the
     * delay starts nothing.
     */
    private void scheduleEvent (RenderingTask task)
    {
        paused = true;
        new AndroidTimer ().scheduleAfter (new TimerTask ()
        {
            @Override
            public void run ()
            {
                paused = false;
            }
        }, task.execute ());
    }

    /**
     * Thins the queue by dropping tasks whose effects cancel out; onDraw calls it with the queue
     * locked and at least three entries. Each pass gathers its removals and applies them
     * afterwards, so indices stay valid while scanning.
     */
    private void reorderEvents ()
    {
        // index of the first stop task, 0 if there is none

        int stopIndex = 0;
        // a stop at index 0 also leaves stopIndex at 0, so in both cases the next pass drops nothing
        for (int i = 0; i < events.size (); i++)
        {
            if (events.get (i) instanceof StopTask)
            {
                stopIndex = i;
                break;
            }
        }

        // drop archive tasks queued before the stop

        List<RenderingTask> toRemove = new ArrayList<> ();
        // E.g. [Archive a, Load b, Stop, Archive c] loses only Archive a; archives after the stop
        // stay.
        for (int i = 0; i < events.size () && i < stopIndex; i++)
        {
            if (events.get (i) instanceof ArchiveGraphTask)
            {
                toRemove.add (events.get (i));
            }
        }
        for (RenderingTask task : toRemove)
        {
            events.remove (task);
        }
        toRemove.clear ();

        // drop a show task directly followed by a reset, together with the reset

        for (int i = 0; i < events.size ();)
        {
            if (events.size () - 1 <= i)
                break;
            if ((events.get (i) instanceof ShowGraphTask) && (events.get (i + 1) instanceof ResetTask))
            {
                toRemove.add (events.get (i));
                toRemove.add (events.get (i + 1));
                i += 2;
            }
            else
            {
                i++;
            }
        }
        for (RenderingTask task : toRemove)
        {
            events.remove (task);
        }
        toRemove.clear ();

        // drop a load together with a later archive of the same graph

        List<Integer> indexes = new ArrayList<> ();
        // Starts at 1 because an archive at index 0 has no earlier load. Graphs are compared by
        // reference, and each archive pairs only with the first matching load before it; e.g.
        // [Load g, Draw h, Archive g] leaves [Draw h].
        for (int i = 1; i < events.size (); i++)
            if (events.get (i) instanceof ArchiveGraphTask)
                indexes.add (i);
        for (int j : indexes)
            for (int i = 0; i < j; i++)
                if (events.get (i) instanceof GraphLoadTask && ((GraphLoadTask) events.get (i)).graph == ((ArchiveGraphTask) events.get (j)).graph)
                {
                    toRemove.add (events.get (i));
                    toRemove.add (events.get (j));
                    break;
                }
        for (RenderingTask task : toRemove)
        {
            events.remove (task);
        }
        toRemove.clear ();

        // drop a select together with a later draw of the same graph

        indexes.clear ();
        // Same pairing rule as for loads and archives: [Select g, Load h, Draw g] leaves [Load h].
        for (int i = 1; i < events.size (); i++)
            if (events.get (i) instanceof DrawGraphTask)
                indexes.add (i);
        for (int j : indexes)
            for (int i = 0; i < j; i++)
                if (events.get (i) instanceof SelectGraphTask && ((SelectGraphTask) events.get (i)).graph == ((DrawGraphTask) events.get (j)).graph)
                {
                    toRemove.add (events.get (i));
                    toRemove.add (events.get (j));
                    break;
                }
        for (RenderingTask task : toRemove)
        {
            events.remove (task);
        }
    }

    //---------------------
    // Initialization
    //---------------------

    public void startTutorial ()
    {
        // Starts the tutorial's exit animation; does nothing unless setTutorialListener built a
        // tutorial that has not finished yet.
        if (tutorial != null)
            tutorial.startAnimation ();
    }

    //---------------------
    // Interface
    //---------------------

    public void setProgress (float progress)
    {
        // One swipe value drives both the tutorial page position and the carousel rotation.
        if (tutorial != null)
            tutorial.setProgress (progress);
        if (overlay != null)
            overlay.updateRotation (progress);
    }

    public void pressDown (int x, int y)
    {
        if (tutorial != null)
            tutorial.pressDown (x, y);
        if (overlay != null)
            overlay.onPress (x, y);
    }

    public void setActivity (Activity activity)
    {
        this.activity = activity;
    }

    // region Communication

    public void addDevice (final LabelMarker bubble)
    {
        // Needs the panels from the first window focus; graphRenderer and toast are not
        // null-checked here.
        graphRenderer.scheduleAdd (bubble);

        String text = context.getString (R.string.onScanFound);
        toast.show (graphRenderer.getCenterBubble (), text, 800);
    }

    /**
     * Switches the bottom panel to profile selection and builds a new carousel, which draws and
     * takes touches until its onFinished clears the field; message must already exist.
     */
    public void setOverlayListener (final CarouselRenderer.Listener listener)
    {
        message.setWifiEnabled (true, true);
        message.showProfileSelecting ();

        overlay = new CarouselRenderer (context, this, new CarouselRenderer.Listener ()
        {
            @Override
            public void onSelected ()
            {
                if (listener != null)
                    listener.onSelected ();
            }

            @Override
            public void onFinished ()
            {
                // Cleared before forwarding, so a listener that sets up a new carousel here keeps
                // it.
                overlay = null;
                if (listener != null)
                    listener.onFinished ();
            }
        });
    }

    /**
     * Replaces any current tutorial with a fresh one whose callbacks pass through this wrapper.
     */
    public void setTutorialListener (final TutorialView.TutorialListener listener)
    {
        tutorial = new TutorialView (context, this, new TutorialView.TutorialListener ()
        {
            @Override
            public void onDone ()
            {
                // Cleared before forwarding, so onDraw and the touch methods stop using the
                // finished tutorial.
                tutorial = null;
                if (listener != null)
                    listener.onDone ();
            }

            @Override
            public void onTap (TutorialView tutorial)
            {
                if (listener != null)
                    listener.onTap (tutorial);
            }
        });
    }

    public void enqueueEvent (final RenderingTask task)
    {
        // Callable from any thread; this lock matches the one onDraw holds while taking and
        // pruning tasks.
        synchronized (events)
        {
            events.add (task);
        }
    }

    public void setMessage (String message)
    {
        graphRenderer.createCenter (message);
    }

    public void dismissDialog ()
    {
        if (dialog != null)
        {
            if (dialog.isShowing ())
            {
                dialog.dismiss ();
            }
            dialog = null;
        }
        // a dialog still waiting for its delay is not shown
        dialogPending = false;

        // Restores the searching state whether or not a dialog was open.
        message.setWifiEnabled (true, true);
        message.showSearching ();
        splash.start ();
    }

    public void showGoConnected (String text)
    {
        graphRenderer.startPulse ();

        message.showGo (text);

        // the highlight reveal follows 3 s after the message, against 2.2 s in showWifiConnected
        new AndroidTimer ().scheduleAfter (new TimerTask ()
        {
            @Override
            public void run ()
            {
                intro.revealHighlight (true);
            }
        }, 3000);
    }

    public void clearGraph ()
    {
        graphRenderer.removeFirst ();
    }

    public void removeDevice (final LabelMarker bubble)
    {
        graphRenderer.removeLater (bubble);
    }

    public void updateDevice (final LabelMarker bubble)
    {
        graphRenderer.launchBubble (bubble);
    }

    public void moveTouch (int x, int y)
    {
        if (tutorial != null)
            tutorial.moveTouch (x, y);
        if (overlay != null)
            overlay.onTouchMove (x, y);
    }

    public void showDisconnectDialog ()
    {
        // dialog is assigned only when the delayed runnable runs, 800 ms later; until then
        // dialogPending stands for it
        if (dialog == null && !dialogPending)
        {
            dialogPending = true;
            message.setWifiEnabled (false, true);
            new AndroidTimer ().scheduleAfter (new TimerTask ()
            {
                @Override
                public void run ()
                {
                    // The dialog is built through runOnUiThread, so activity must be set by the
                    // time the 800 ms delay ends.
                    activity.runOnUiThread (new Runnable ()
                    {
                        @Override
                        public void run ()
                        {
                            // dismissDialog in the meantime cancels the dialog
                            if (!dialogPending)
                                return;
                            dialogPending = false;
                            dialog = new MessageDialog (activity,
                                    activity.getString (R.string.wifi_disconnect_dialog_title),
                                    activity.getString (R.string.wifi_disconnect_dialog_message))
                                    .setPositiveButton (activity.getString (R.string.wifi_disconnect_dialog_button), new MessageDialog.ButtonClickListener ()
                                    {
                                        @Override
                                        public void onClick (MessageDialog dialog)
                                        {
                                            // Turns Wi-Fi back on through the system WifiManager
                                            // and keeps the dialog open with a progress text until
                                            // dismissDialog closes it.
                                            WifiManager wifimanager = (WifiManager) activity.getApplicationContext ().getSystemService (Context.WIFI_SERVICE);
                                            wifimanager.setWifiEnabled (true);
                                            dialog.showProgress (activity.getString (R.string.wifi_disconnect_dialog_progress));
                                        }
                                    });
                            // Neither the back key nor a touch outside closes it, so it stays
                            // until dismissDialog.
                            dialog.setCancelable (false);
                            dialog.setCanceledOnTouchOutside (false);
                            dialog.show ();
                        }
                    });
                }
            }, 800);
        }
    }

    public void release (int x, int y)
    {
        if (tutorial != null)
            tutorial.release (x, y);
        if (overlay != null)
            overlay.onTouchUp (x, y);
    }

    public void showWifiConnected (String text)
    {
        // Stops the ripple and collapses the centre bubble at once; the highlight follows 2.2 s
        // later with false, where showGoConnected passes true.
        message.showWifi (text);
        splash.stop ();
        graphRenderer.collapseCenter ();

        new AndroidTimer ().scheduleAfter (new TimerTask ()
        {
            @Override
            public void run ()
            {
                intro.revealHighlight (false);
            }
        }, 2200);
    }

    public void dropDevice (final LabelMarker bubble)
    {
        splash.stop ();
        graphRenderer.returnBubble (bubble);
    }

    public void sayFarewell ()
    {
        // The list must hold at least one bubble, as the first one anchors the farewell toast;
        // then at 0.8 s the background reveal plays and at 2.4 s the panel returns to searching
        // with the ripple running.
        List<Renderable> bubbles = graphRenderer.collectBubbles ();

        toast.show ((Anchor) bubbles.get (0), context.getString (R.string.bye), 400);

        new AndroidTimer ().scheduleAfter (new TimerTask ()
        {
            @Override
            public void run ()
            {
                intro.reveal ();
            }
        }, 800);

        new AndroidTimer ().scheduleAfter (new TimerTask ()
        {
            @Override
            public void run ()
            {
                message.showSearching ();
                splash.start ();
            }
        }, 2400);
    }

    public void thankNew (final LabelMarker bubble)
    {
        // Fades the bubble in, then shows the thanks toast on it 1.5 s later.
        graphRenderer.fadeInBubble (bubble);

        new AndroidTimer ().scheduleAfter (new TimerTask ()
        {
            @Override
            public void run ()
            {
                toast.show (bubble, context.getString (R.string.thanks), 400);
            }
        }, 1500);
    }

    public void thankExisting (final LabelMarker bubble)
    {
        // Same timing as thankNew, but attaches the bubble instead of fading it in.
        graphRenderer.attachBubble (bubble);

        new AndroidTimer ().scheduleAfter (new TimerTask ()
        {
            @Override
            public void run ()
            {
                toast.show (bubble, context.getString (R.string.thanks), 400);
            }
        }, 1500);
    }

    public void sayBye (final LabelMarker bubble)
    {
        // The bye toast shows first; the bubble is released 1.2 s later.
        toast.show (bubble, context.getString (R.string.bye), 400);

        new AndroidTimer ().scheduleAfter (new TimerTask ()
        {
            @Override
            public void run ()
            {
                graphRenderer.releaseBubble (bubble);
            }
        }, 1200);
    }
    // endregion

    //---------------------
    // Rendering
    //---------------------

    public CosmosGraphRenderer getCosmosGraphRenderer ()
    {
        return graphRenderer;
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        super.onDraw (canvas);

        // at most one task starts per frame, and the queue is thinned only while at least three
        // tasks wait; the queue is locked as enqueueEvent locks it from other threads
        synchronized (events)
        {
            if (!paused)
            {
                if (!events.isEmpty ())
                {
                    scheduleEvent (events.remove ());
                }

                if (events.size () >= 3)
                {
                    reorderEvents ();
                }
            }
        }

        // Later draws paint over earlier ones, so the reveal background is at the bottom and the
        // bottom panel on top. The null checks cover frames before the first focus and the
        // tutorial and carousel outside their lifetimes.
        if (intro != null)
            intro.draw (canvas);
        if (tutorial != null)
            tutorial.draw (canvas);
        if (overlay != null)
            overlay.draw (canvas);
        if (splash != null)
            splash.draw (canvas);
        if (graphRenderer != null)
            graphRenderer.draw (canvas);
        if (toast != null)
            toast.draw (canvas);
        if (message != null)
            message.draw (canvas);
    }

    //---------------------
    // Event handling
    //---------------------

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        if (event.getAction () == MotionEvent.ACTION_DOWN)
        {
        }
        return super.onTouchEvent (event);
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        // Builds the permanent panels once, on the first focus gain; the tutorial and carousel are
        // made later by their set...Listener calls.
        if (hasFocus && firstFocus)
        {
            firstFocus = false;
            intro = new RevealBackground (context, this);
            message = new BottomPanel (context, this);
            message.showProfileSelecting ();
            splash = new RippleView (context, this);
            graphRenderer = new CosmosGraphRenderer (context, this);
            toast = new BubbleAnimator (context, this);
            banner = new BasicView (context, this);
        }
    }
}

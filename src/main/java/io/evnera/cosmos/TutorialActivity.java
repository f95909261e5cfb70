/*
 * Tutorial screen, shown while VPN consent is missing, in which a RenderingView draws the tutorial
 * and a pager of four empty pages steers it. Page positions and raw touches are forwarded to the
 * renderer. A tap either starts the tutorial animation or asks for VPN consent, and the renderer's
 * onDone opens the main screen. Pages are set up only on first window focus, redrawing and the
 * shared timers follow pause and resume, and the first tap records how long the user waited.
 */
package io.evnera.cosmos;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.evnera.absolut.Evnera;
import io.evnera.cosmos.legacy.panels.TutorialView;
import io.evnera.cosmos.legacy.rendering.RenderingView;
import io.evnera.customview.animation.progress.AnimationProgress;
import io.evnera.customview.timer.AndroidTimer;
import io.evnera.customview.views.dialog.MessageDialog;
import io.evnera.customview.views.pager.CustomPager;

public class TutorialActivity extends AppCompatActivity {

    /**
     * firstFocus guards the one-time page setup; firstTap makes the active-time record happen
     * only once.
     */
    private boolean firstFocus = true, firstTap = true;
    private long startTime;
    /**
     * Root reference of the default Firebase database, taken when the activity object is built.
     */
    private DatabaseReference usageRef = FirebaseDatabase.getInstance().getReference();
    private RenderingView renderer;
    private CustomPager pager;

    private void setupPages() {
        pager.setAdapter(new TutorialPageAdapter());
        pager.setVisibility(View.VISIBLE);
        pager.setScrollDurationFactor(2.0);
        ((TutorialPageAdapter) pager.getAdapter()).setPageCount(4);
        pager.setCurrentItem(0);
        renderer.setTutorialListener(new TutorialView.TutorialListener() {
            // Counts consent requests made from taps on this listener; it is reset only by the
            // problem dialog's OK button.
            private int tapCount = 0;

            @Override
            public void onTap(TutorialView tutorial) {
                if (firstTap) {
                    firstTap = false;
                    // The stored value is the milliseconds between onCreate and the first tap,
                    // e.g. 8500 for a tap 8.5 seconds in, saved as a new pushed child.
                    usageRef.child("tutorialActiveTime").push().setValue(System.currentTimeMillis() - startTime);
                }
                // VpnService.prepare returns null when consent is already granted, so the tutorial
                // animation can run.
                if (VpnService.prepare(TutorialActivity.this) == null) {
                    tutorial.startAnimation();
                } else {
                    // The first tap without consent asks for it; a later tap without consent shows
                    // the problem dialog instead, and OK there allows one more request.
                    if (tapCount < 1) {
                        tapCount++;
                        requestVpn();
                    } else {
                        new MessageDialog(TutorialActivity.this, getString(R.string.vpn_req_problem_dialog_title), getString(R.string.vpn_req_problem_dialog_message))
                                .setPositiveButton(getString(R.string.vpn_req_problem_dialog_ok), new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                tapCount = 0;
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }

            @Override
            public void onDone() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openCosmos();
                    }
                });
            }
        });
    }

    /**
     * Does nothing while Evnera is not initialized; with consent already given it starts the
     * tutorial directly.
     */
    private void requestVpn() {
        Evnera evnera = ((App) getApplication()).getEvnera();
        if (evnera != null) {
            if (!Evnera.isVpnConsented(this)) {
                Evnera.requestVpnService(this);
            } else {
                renderer.startTutorial();
            }
        }
    }

    private void openCosmos() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This screen is finished so that back does not return to the tutorial.
                startActivity(new Intent(TutorialActivity.this, CosmosActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Consent granted in the system dialog is passed to Evnera, and the tutorial starts at
        // once.
        if (requestCode == Evnera.VPN_SERVICE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ((App) getApplication()).getEvnera().updateVpnPermission(true);
            renderer.startTutorial();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        renderer = (RenderingView) findViewById(R.id.renderer);
        renderer.setActivity(this);
        pager = (CustomPager) findViewById(R.id.pager);
        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float pos) {
                // The page position is negated so that swiping forward, where the current page's
                // position goes from 0 towards -1, drives the renderer's progress upward.
                renderer.setProgress(-pos);
            }
        });
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are mirrored to the renderer: down presses, move drags, and up or cancel
                // release at the event's coordinates.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        renderer.pressDown((int) event.getX(), (int) event.getY());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        renderer.release((int) event.getX(), (int) event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        renderer.moveTouch((int) event.getX(), (int) event.getY());
                        break;
                }
                // Returning false leaves the event to the pager, so swiping still works.
                return false;
            }
        });
        // Start point for the first-tap timing.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            // Pages are built once, on first focus, after the window is shown.
            setupPages();
            firstFocus = false;
        }
    }

    protected void onPause() {
        // Renderer redrawing and the shared animation and timer helpers are stopped here and
        // restarted in onResume in reverse order.
        AnimationProgress.onActivityPause();
        AndroidTimer.disable();
        renderer.stopRedrawing();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        renderer.startRedrawing();
        AnimationProgress.onActivityResume();
        AndroidTimer.enable();
    }

    // Pages are empty placeholders; the pager only drives the renderer through its transformer and touches.
    private class TutorialPageAdapter extends PagerAdapter {
        private int pageCount;

        @Override
        public int getCount() {
            return this.pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = new View(TutorialActivity.this);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return false;
        }

        /**
         * setupPages sets this to 4, and notifyDataSetChanged makes the pager pick up the new
         * count.
         */
        public void setPageCount(int count) {
            this.pageCount = count;
            notifyDataSetChanged();
        }
    }
}

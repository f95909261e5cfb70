/*
 * Runs the onboarding flow that leads to the main animation screen, using a ViewPager of blank
 * pages as a swipe and touch surface for a RenderingView. The pager's page transformer feeds the
 * scroll position to the renderer as progress, and its touch listener forwards raw touches to it.
 * On the first window focus, a stored flag plus VPN consent decide between showing the main screen
 * at once and starting the VPN pages. The VPN pages lead to the looping profile carousel, whose
 * finish stores the flag and shows the main screen. Pause and resume stop and restart redrawing,
 * the shared animation progress and the timer.
 */
package io.evnera.cosmos.legacy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.evnera.absolut.Evnera;
import io.evnera.cosmos.R;
import io.evnera.cosmos.SplashActivity;
import io.evnera.cosmos.legacy.panels.CarouselRenderer;
import io.evnera.cosmos.legacy.panels.TutorialView;
import io.evnera.cosmos.legacy.rendering.RenderingView;
import io.evnera.cosmos.util.IdUtil;
import io.evnera.cosmos.util.PrefUtil;
import io.evnera.customview.animation.progress.AnimationProgress;
import io.evnera.customview.timer.AndroidTimer;
import io.evnera.customview.views.dialog.MessageDialog;
import io.evnera.customview.views.pager.CustomPager;

import java.util.TimerTask;

public class OldCosmosActivity extends Activity {

    private RenderingView renderingView;
    private CustomPager pager;
    private View touchBlocker;
    private Button emailButton;

    private MessageDialog exitDialog;

    /**
     * Set to true once the profile carousel finishes; on later launches it lets
     * onWindowFocusChanged skip the onboarding pages when VPN consent is already present.
     */
    private final String profileSelectPrefKey = "PREF_IS_PROFILE_SELECT";

    /**
     * onWindowFocusChanged fires again after dialogs or returning from other screens, so this flag
     * limits the onboarding decision to the first focus gain.
     */
    private boolean pendingInit = true;
    /**
     * Turned off in onSelected so that the recentering in onPageSelected does not pull the pager
     * back while it scrolls to a target page outside the 20–40 window.
     */
    private boolean loopEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Without the application handler, initCosmosHandler cannot attach the renderer, so
        // control goes back to SplashActivity and this activity closes before touching any views.
        if(CosmosApp.getHandler() == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        renderingView = (RenderingView) findViewById(R.id.renderer);
        renderingView.setActivity(this);
        pager = (CustomPager) findViewById(R.id.pager);
        touchBlocker = findViewById(R.id.prevent_touch);
        emailButton = (Button) findViewById(R.id.btnEmail);

        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // The position is relative to the current page and goes negative as the pager
                // moves forward, so negating it makes forward swipes raise the renderer's
                // progress.
                renderingView.setProgress(-position);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(loopEnabled) {
                    // With the 80-page InfinitePagerAdapter, selecting page 19 jumps to 39 and
                    // page 41 jumps to 21, with no animation, so the current page stays between 20
                    // and 40.
                    if(pager.getAdapter() instanceof InfinitePagerAdapter) {
                        // jump back into the middle range so the pages never run out
                        if(position < 20) {
                            pager.setCurrentItem(position + 20, false);
                        } else if(position > 40) {
                            pager.setCurrentItem(position - 20, false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction())	{
                    case MotionEvent.ACTION_DOWN:
                        renderingView.pressDown((int) event.getX(), (int) event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        renderingView.release((int) event.getX(), (int) event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        renderingView.moveTouch((int) event.getX(), (int) event.getY());
                        break;
                }
                // Returning false leaves the event to the pager as well, so swiping still works
                // while the renderer only observes the touches.
                return false;
            }
        });

        // Hidden during onboarding; showMainScreen makes it visible.
        emailButton.setVisibility(View.GONE);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSupportEmail();
            }
        });

        initCosmosHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initCosmosHandler() {
        Log.d("CosmosMain", "initCosmosHandler");
        CosmosApp.getHandler().attachView(renderingView);
    }

    /**
     * Serves a fixed number of blank pages, which only give the pager something to scroll.
     * setCount calls notifyDataSetChanged so the pager picks up the new size.
     */
    private class CountPagerAdapter extends PagerAdapter {

        private int count;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = new View(OldCosmosActivity.this);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return false;
        }

        public void setCount(int count) {
            this.count = count;
            notifyDataSetChanged();
        }
    }

    /**
     * Serves 80 blank pages. Paired with the recentering in onPageSelected and a start at page 20,
     * it lets the user swipe either way without reaching an end.
     */
    private class InfinitePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 80;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = new View(OldCosmosActivity.this);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return false;
        }
    }

    /**
     * Shows four swipeable pages for the VPN step and installs the tutorial listener, which
     * advances to the profile pages once VPN permission is held.
     */
    private void setupVpnPages() {
        pager.setAdapter(new CountPagerAdapter());
        pager.setVisibility(View.VISIBLE);
        pager.setScrollDurationFactor(2);
        ((CountPagerAdapter)pager.getAdapter()).setCount(4);
        pager.setCurrentItem(0);
        renderingView.setTutorialListener(new TutorialView.TutorialListener() {

            // Counts permission requests made from taps. After two requests, the next tap shows
            // the problem dialog instead, and its OK button sets the count back to zero.
            private int attempts = 0;

            @Override
            public void onTap(TutorialView tutorial) {
                // VpnService.prepare returns null when the app already holds VPN permission, so
                // the tutorial animates and the flow moves on at once.
                if(VpnService.prepare(OldCosmosActivity.this) == null) {
                    tutorial.startAnimation();
                    onDone();
                } else {
                    if(attempts < 2) {
                        ++attempts;
                        requestVpn();
                    } else {
                        new MessageDialog(OldCosmosActivity.this, getString(R.string.vpn_req_problem_dialog_title), getString(R.string.vpn_req_problem_dialog_message))
                                .setPositiveButton(getString(R.string.vpn_req_problem_dialog_ok), new MessageDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(MessageDialog dialog) {
                                        attempts = 0;
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }

            @Override
            public void onDone() {
                // Posted to the UI thread so that the pager changes in setupProfilePages run there
                // whichever thread calls onDone.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupProfilePages();
                    }
                });
            }

        });
    }

    private void setupProfilePages() {
        pager.setAdapter(new InfinitePagerAdapter());
        pager.setVisibility(View.VISIBLE);
        // Starts at the lower edge of the 20–40 recentering window.
        pager.setCurrentItem(20);
        pager.setScrollDurationFactor(2);

        renderingView.setOverlayListener(new CarouselRenderer.Listener() {

            @Override
            public void onSelected() {
                loopEnabled = false;
                // hashId gives a value from 0 to 19 for a device name, so the target is page 60 to
                // 79, beyond the recentering window. For example, a hash of 7 scrolls with
                // animation to page 67.
                pager.setCurrentItem(IdUtil.hashId(CosmosApp.getHandler().getMyDeviceName()) + 60, true);
                touchBlocker.setVisibility(View.VISIBLE);
                // The blocker consumes every touch so the user cannot interrupt the scroll to the
                // chosen page.
                touchBlocker.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            }

            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pager.setVisibility(View.GONE);
                        touchBlocker.setVisibility(View.GONE);
                        // Storing the flag lets the next launch go straight to the main screen
                        // when VPN consent is still present.
                        PrefUtil.putBoolean(profileSelectPrefKey, true);
                        showMainScreen();
                    }
                });
            }
        });
    }

    /**
     * Acts only when the application has an Evnera instance. Without consent, it starts the
     * permission request, whose answer comes back in onActivityResult; with consent, it restarts
     * the tutorial directly.
     */
    private void requestVpn() {
        if(((CosmosApp)getApplication()).getEvnera() != null) {
            if(!Evnera.isVpnConsented(this)) {
                Evnera.requestVpnService(this);
            } else {
                renderingView.startTutorial();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result records the permission and restarts the tutorial. Other results change
        // nothing, so the user can tap again and use up another attempt.
        if(requestCode == Evnera.VPN_SERVICE_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                if(((CosmosApp)getApplication()).getEvnera() != null) {
                    ((CosmosApp)getApplication()).getEvnera().updateVpnPermission(true);
                }
                renderingView.startTutorial();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Built once on the first back press and reused after that.
            if(exitDialog == null) {
                exitDialog = new MessageDialog(OldCosmosActivity.this, getString(R.string.exit_dialog_title), null)
                        .setPositiveButton(getString(R.string.exit_dialog_background), 16,
                                new MessageDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(MessageDialog dialog) {
                                        // This button only closes the activity. The negative
                                        // button below also asks the communicator to stop the
                                        // service first.
                                        exitDialog.dismiss();
                                        finish();
                                    }
                                })
                        .setNegativeButton(getString(R.string.exit_dialog_terminate), 16,
                                new MessageDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(MessageDialog dialog) {
                                        CosmosApp.getCommunicator().reqStopService(OldCosmosActivity.this); // Stop service
                                        exitDialog.dismiss();
                                        finish();
                                    }
                                });
            }
            exitDialog.show();
            // Consuming the back key keeps the default handling from closing the activity before
            // the user has chosen.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // Animations, the timer and redrawing stop before super.onPause; onResume restarts them
        // after super.onResume, in the reverse order.
        AnimationProgress.onActivityPause();
        AndroidTimer.disable();
        renderingView.stopRedrawing();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        renderingView.startRedrawing();
        AnimationProgress.onActivityResume();
        AndroidTimer.enable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            if(pendingInit) {
                // The main screen is shown directly only when both the stored flag and VPN consent
                // are present. Losing either one sends the user back through the VPN pages.
                if(PrefUtil.getBoolean(profileSelectPrefKey, false)) {
                    ((CosmosApp)getApplication()).getEvnera();
                    if(Evnera.isVpnConsented(this)) {
                            // The main screen is scheduled 100 ms after focus, and the task moves
                            // to the UI thread before touching views.
                            new AndroidTimer().scheduleAfter(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showMainScreen();
                                        }
                                    });
                                }
                            }, 100);
                    } else {
                        setupVpnPages();
                    }
                } else {
                    setupVpnPages();
                }
                // Cleared after the first decision so later focus changes do not rebuild the
                // pager.
                pendingInit = false;
            }
        }
    }

    private void showMainScreen() {
        emailButton.setVisibility(View.VISIBLE);
        // Starts the handler's animation for this device's own name.
        CosmosApp.getHandler().startAnimation(CosmosApp.getHandler().getMyDeviceName());
    }

    /**
     * Opens a chooser for a mailto send intent. Its body carries the app version name, the version
     * code in parentheses and the device model.
     */
    private void sendSupportEmail() {
        Intent email = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "team@examplenet.example", null));
        email.putExtra(Intent.EXTRA_SUBJECT, "[Reference OldApp] Asking about Examplenet-mesh SDK");
        email.putExtra(Intent.EXTRA_TEXT, "Default Information"
                + "\n * Reference OldApp Version : " + CosmosApp.getAppVersionName(this) + "(" + CosmosApp.getAppVersionCode(this) + ")"
                + "\n * Device Name : " + Build.MODEL
                + "\n * User ID : .\n- - -\n\n\n");
        startActivity(Intent.createChooser(email, "Send email..."));
    }
}

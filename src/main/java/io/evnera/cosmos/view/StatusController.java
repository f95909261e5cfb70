/*
 * Drives a status bar made of a SimpleStatusView, a text label and an icon from any thread,
 * posting every UI change through the activity's runOnUiThread. Each of the three state methods
 * sets the icon, line colour and text together, then uses a one-shot Timer to run the matching
 * icon-row step a little later. Only startSearching keeps a repeating timer, which cycles dots
 * after the word. Each state method cancels that timer, and every queued tick compares it with the
 * field before writing.
 */
package io.evnera.cosmos.view;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import io.evnera.cosmos.R;
import io.evnera.customview.views.font.RobotoTypefaces;

import java.util.Timer;
import java.util.TimerTask;

public class StatusController {

    private Activity activity;

    private SimpleStatusView statusView;
    private TextView statusText;

    private ImageView iconView;

    /**
     * Repeating dot timer of the current search, or null when no search is running.
     */
    private Timer timer;

    public StatusController(Activity activity,
                            SimpleStatusView statusView, TextView statusText,
                            ImageView statusIcon) {

        this.activity = activity;

        this.statusView = statusView;
        this.statusText = statusText;
        this.iconView = statusIcon;

        this.statusText.setTypeface(RobotoTypefaces.getInstance().getRegular());
        this.statusText.setSingleLine(true);
        // Truncating at the start keeps the end of long status strings visible.
        this.statusText.setEllipsize(TextUtils.TruncateAt.START);
        this.statusText.setSelected(true);
    }

    public void startSearching() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iconView.setImageResource(R.drawable.icon_searching);
                statusView.showSearching();
                statusText.setText("Searching");
            }
        });

        // After 300 ms any icon row left from a connection slides out.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        statusView.stopAnimating();
                    }
                });
            }
        }, 300);

        if (timer != null) {

            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        // Local copy that each queued tick compares against the field.
        final Timer cycle = timer;
        timer.schedule(new TimerTask() {

            // Only read and changed inside the UI runnable, so every change happens on the UI
            // thread.
            private int counter = 0;

            @Override
            public void run() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A dot posted before the cycle was stopped must not overwrite a newer state.
                        if (StatusController.this.timer != cycle) {
                            return;
                        }

                        String searchTxt = "Searching";

                        // counter 0..3 gives "Searching" through "Searching..."; the first tick at
                        // 800 ms shows no dots, then one more dot every 800 ms, wrapping after
                        // three.
                        for (int i = 0; i < counter; i++) {
                            searchTxt += ".";
                        }

                        statusText.setText(searchTxt);

                        counter++;
                        if (counter > 3) {
                            counter = 0;
                        }
                    }
                });
            }
        }, 800, 800);
    }

    public void showConnected(final String status, final String[] networks) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iconView.setImageResource(R.drawable.icon_wifi);
                statusView.showConnected();
                statusText.setText(status);
            }
        });

        // The network icons wait 800 ms, which is after the 400 ms green sweep has finished.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Has no effect if a row is already active.
                        statusView.showNetworks(networks);
                    }
                });
            }
        }, 800);

        // Ends the search cycle; any dot already queued sees a different timer and skips.
        if (timer != null) {

            timer.cancel();
            timer = null;
        }
    }

    public void showDisconnected() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iconView.setImageResource(R.drawable.icon_wifi_nc);
                statusView.showDisconnected();
                statusText.setText("Disconnected");
            }
        });

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        statusView.stopAnimating();
                    }
                });
            }
        }, 300);

        // Also stops the search dots, so a late tick cannot replace "Disconnected".
        if (timer != null) {

            timer.cancel();
            timer = null;
        }
    }
}

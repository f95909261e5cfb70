/*
 * Main mesh screen, switched by public calls between three states: searching, connected and Wi-Fi
 * off. showConnected tints the background, fills the status header with the middle node names,
 * sets a new ConnectionAdapter and plays the MeAnimationView before revealing the list.
 * showSearching and showWifiOff reverse that animation when an adapter was set, then drop the
 * adapter. The activity is handed to the shared MeshEventHandler only once the window first gains
 * focus. onCreate also asks for VPN consent when it is missing, shows a guide dialog and, on some
 * devices, a network-settings dialog.
 */
package io.evnera.cosmos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.network.NetworkUtils;
import io.evnera.absolut.network.WifiUtils;
import io.evnera.absolut.util.VersionUtils;
import io.evnera.cosmos.legacy.CosmosApp;
import io.evnera.cosmos.list.ConnectionAdapter;
import io.evnera.cosmos.list.ConnectionViewHolder;
import io.evnera.cosmos.list.TreeNode;
import io.evnera.cosmos.view.BackgroundView;
import io.evnera.cosmos.view.MeAnimationView;
import io.evnera.cosmos.view.SimpleStatusView;
import io.evnera.cosmos.view.StatusController;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.dialog.MessageDialog;

import java.util.List;

public class CosmosActivity extends AppCompatActivity {

    private StatusController statusView;
    private BackgroundView background;
    private MeAnimationView meAnimation;
    private RecyclerView recyclerView;
    private ImageButton viewChangeButton;
    private ConnectionAdapter adapter;
    private MessageDialog wifiDialog;
    /**
     * buttonShown tracks the last animation played on the view-change button, so show and hide
     * each run only on a real change; firstFocus makes the handler attachment happen once.
     */
    private boolean buttonShown = false, firstFocus = true;
    private MessageDialog graphDialog;

    private void sendEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "team@company.example", null));
        String subject = "[Reference App] Asking about Evnera-mesh SDK";
        // The body carries app version name and code, device model and MeshEventHandler.mGroupId so
        // the sender's setup can be identified.
        String defaultMessage = "Default Information" + "\n"
                + " * Reference App Version : " + CosmosApp.getAppVersionName(this) + "(" + CosmosApp.getAppVersionCode(this) + ")" + "\n"
                + " * Device Name : " + Build.MODEL + "\n"
                + " * User ID : " + MeshEventHandler.mGroupId + "\n"
                + "- - -\n\n\n";
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, defaultMessage);
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    private void showViewChangeButton() {
        // Skipped when the button is already shown; buttonShown starts false, so the hide call
        // made through onCreate's showSearching does nothing.
        if (!buttonShown) {
            buttonShown = true;
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_ib_view_change_show);
            // setFillAfter keeps the button in the animation's end state after the animation
            // finishes.
            animation.setFillAfter(true);
            viewChangeButton.startAnimation(animation);
        }
    }

    private void hideViewChangeButton() {
        if (buttonShown) {
            buttonShown = false;
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_ib_view_change_hide);
            animation.setFillAfter(true);
            viewChangeButton.startAnimation(animation);
        }
    }

    private void showGraphUnsupported() {
        // At most one graph dialog exists: one still showing is kept and the call returns, while a
        // stale one is cancelled before a new one is made.
        if (graphDialog != null) {
            if (graphDialog.isShowing()) {
                return;
            }
            graphDialog.cancel();
            graphDialog = null;
        }
        graphDialog = new MessageDialog(this,
                "Unsupported feature",
                "Network Graph will be available in the next update.")
                .setPositiveButton("OK", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        // Clearing the field lets the next button press build a fresh dialog.
                        graphDialog.cancel();
                        graphDialog = null;
                    }
                });
        graphDialog.show();
    }

    /**
     * True only when every check passes: the manufacturer string matches, the version read for the
     * named package exists and is at most 2.6, and both mobile data and the Wi-Fi watchdog are on.
     * A missing package gives a null version, so the result is false.
     */
    private boolean needsKnoxWorkaround() {
        if (Build.MANUFACTURER.trim().toLowerCase().equals("samsung")) {
            Float knoxVersion = VersionUtils.getVersionNumber(this, "com.sec.knox.foldercontainer");
            boolean isProtectionActive = knoxVersion != null && knoxVersion <= 2.6f;
            if (isProtectionActive) {
                boolean isMobileDataEnabled = NetworkUtils.isMobileDataEnabled(this);
                boolean isWifiWatchDogEnabled = WifiUtils.isWatchdogEnabled(this);
                if (isMobileDataEnabled && isWifiWatchDogEnabled) {
                    return true;
                }
            }
        }
        return false;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cosmos);
        statusView = new StatusController(this, (SimpleStatusView) findViewById(R.id.simple_status_view), (TextView) findViewById(R.id.bottom_text), (ImageView) findViewById(R.id.bottom_icon));
        background = (BackgroundView) findViewById(R.id.background);
        meAnimation = (MeAnimationView) findViewById(R.id.me_anim_view);
        viewChangeButton = (ImageButton) findViewById(R.id.ib_view_change);
        viewChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGraphUnsupported();
                    }
                });
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, setting a new adapter does not animate the rows.
        recyclerView.setItemAnimator(null);
        findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
        // The screen starts in the searching state; with no adapter yet, no reverse animation
        // runs.
        showSearching();
        if (!Evnera.isVpnConsented(this)) {
            Evnera.requestVpnService(this);
        }

        new MessageDialog(CosmosActivity.this, getString(R.string.cosmos_guide_dialog_title), getString(R.string.cosmos_guide_dialog_message))
                .setImage(getResources().getDrawable(R.drawable.notipopup), 14, 29)
                .setPositiveButton(getString(R.string.cosmos_guide_dialog_ok), new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();

        // On matching devices a second dialog opens the system Wi-Fi settings when OK is pressed.
        if (needsKnoxWorkaround()) {
            new MessageDialog(CosmosActivity.this, getString(R.string.smart_network_switch_dialog_title), getString(R.string.smart_network_switch_dialog_message))
                    .setImage(getResources().getDrawable(R.drawable.smartnetwork), 14, 29)
                    .setPositiveButton(getString(R.string.smart_network_switch_dialog_ok), new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MessageDialog dialog) {
                            dialog.dismiss();
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
                        }
                    })
                    .show();
        }

    }

    public void showConnected(String myHeadTitle, List<TreeNode> nodeList) {
        Log.e("Activity Action", "goConnected");
        background.startTurnBlue();
        showViewChangeButton();
        // Only the nodes between the first and last entries become status names, so the list needs
        // at least two nodes. For example, 5 nodes give 3 names, taken from indices 1, 2 and 3.
        String[] ssids = new String[nodeList.size() - 2];
        for (int i = 0; i < ssids.length; i++) {
            ssids[i] = nodeList.get(i + 1).data.name;
        }
        statusView.showConnected(myHeadTitle, ssids);
        // A fresh adapter is made on each call; its item count is later used by the reverse
        // animation in showSearching and showWifiOff.
        adapter = new ConnectionAdapter(this, nodeList);
        recyclerView.setAdapter(adapter);
        // The animation ends at the offset of the last row, index size - 1. Only when it finishes
        // is the list shown and the animation view hidden, and that visibility swap is posted to
        // the UI thread.
        meAnimation.startAnimation(DensityUtils.dpToPx(38.25f), ConnectionViewHolder.getItemOffset(nodeList.size() - 1), new MeAnimationView.Callback() {
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        recyclerView.setVisibility(View.VISIBLE);
                        meAnimation.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public void showSearching() {
        Log.e("Activity Action", "goSearching");
        background.startTurnGray();
        hideViewChangeButton();
        statusView.startSearching();
        meAnimation.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // A non-null adapter means the connected list was on screen, so the animation is reversed
        // from its last row; the adapter is then cleared in every case.
        if(adapter != null){
            meAnimation.reverseAnimation(DensityUtils.dpToPx(38.25f), ConnectionViewHolder.getItemOffset(adapter.getItemCount() - 1), null);
        }        adapter = null;
        // Leaving the Wi-Fi-off state closes the blocking Wi-Fi dialog and clears its field, so
        // showWifiOff can show it again later.
        if (wifiDialog != null) {
            if (wifiDialog.isShowing()) {
                wifiDialog.dismiss();
            }
            wifiDialog = null;
        }
    }

    public void showWifiOff() {
        Log.e("Activity Action", "goWifiOff");
        // The whole switch runs only when no Wi-Fi dialog exists, so repeated calls while Wi-Fi
        // stays off neither reset the views again nor stack dialogs.
        if (wifiDialog == null) {
            background.startTurnGray();
            hideViewChangeButton();
            statusView.showDisconnected();
            meAnimation.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if(adapter != null){
                meAnimation.reverseAnimation(DensityUtils.dpToPx(38.25f), ConnectionViewHolder.getItemOffset(adapter.getItemCount() - 1), null);
            }
            adapter = null;
            wifiDialog = new MessageDialog(this, getString(R.string.wifi_disconnect_dialog_title), getString(R.string.wifi_disconnect_dialog_message))
                    .setPositiveButton(getString(R.string.wifi_disconnect_dialog_button), new MessageDialog.ButtonClickListener() {
                @Override
                public void onClick(MessageDialog dialog) {
                    // Pressing the button turns Wi-Fi on and switches the dialog to a progress
                    // message instead of closing it; the dialog stays up until showSearching
                    // dismisses it.
                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifi.setWifiEnabled(true);
                    dialog.showProgress(getString(R.string.wifi_disconnect_dialog_progress));
                }
            });
            // Back press and outside touch cannot close the dialog, so it goes away only through a
            // state change.
            wifiDialog.setCancelable(false);
            wifiDialog.setCanceledOnTouchOutside(false);
            wifiDialog.show();
        }

    }

    public ConnectionAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The handler gets this activity only once, after the window first has focus and all views
        // from onCreate are set up.
        if (firstFocus && hasFocus) {
            firstFocus = false;
            ((App) getApplication()).getEventHandler().attachActivity(CosmosActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A granted VPN request is passed on to the Evnera instance held by App.
        if (requestCode == Evnera.VPN_SERVICE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ((App) getApplication()).getEvnera().updateVpnPermission(true);
        }
    }
}

package io.evnera.absolut.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

/**
 * Creates or removes this device's Wi-Fi Direct group, then watches the group info until it shows
 * the wished state or the checks run out, and reports it to the listener: the group, or null when
 * there is none.
 */
final class GroupMonitor {

    private static final int MAX_CHECKS = 10;
    private static final long CHECK_INTERVAL_MS = 500;

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final Handler handler;
    private final boolean create;
    private final WifiP2pManager.GroupInfoListener listener;
    private int checks = 0;

    GroupMonitor(WifiP2pManager manager, WifiP2pManager.Channel channel, Context context, boolean create,
                 WifiP2pManager.GroupInfoListener listener) {
        this.manager = manager;
        this.channel = channel;
        this.handler = new Handler(context.getMainLooper());
        this.create = create;
        this.listener = listener;
    }

    /**
     * A failed create or remove is checked too: the group may already be as wished.
     */
    void start() {
        WifiP2pManager.ActionListener then = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                check();
            }

            @Override
            public void onFailure(int reason) {
                check();
            }
        };
        if (create) {
            manager.createGroup(channel, then);
        } else {
            manager.removeGroup(channel, then);
        }
    }

    private void check() {
        manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if ((group != null) == create || ++checks >= MAX_CHECKS) {
                    listener.onGroupInfoAvailable(group);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            check();
                        }
                    }, CHECK_INTERVAL_MS);
                }
            }
        });
    }
}

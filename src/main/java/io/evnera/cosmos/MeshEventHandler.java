/*
 * Receives mesh-network callbacks from Evnera and mirrors the network state into a
 * CosmosActivity's tree list. attachActivity has to come first: it stores the activity and asks
 * for the full state every second until onReceiveAllStateInfo marks the service as on. Until then
 * isUsable turns most callbacks away. Connection callbacks rebuild the NetworkGraph and show its
 * tree, while onGraphUpdated applies single edge additions and removals to both the graph and the
 * list adapter. mGroupId and mNodeId are static, and NetworkGraph reads mGroupId when it marks
 * rows as selectable.
 */
package io.evnera.cosmos;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import io.evnera.absolut.Evnera;
import io.evnera.cosmos.graph.NetworkGraph;
import io.evnera.cosmos.graph.NetworkGraph.GraphEdge;
import io.evnera.cosmos.list.TreeNode;
import io.evnera.customview.timer.AndroidTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeshEventHandler implements Evnera.EvneraEventReceiver {

    /**
     * Null after a disconnect, isolation or Wi-Fi off; onGraphUpdated drops updates while it is
     * null.
     */
    public NetworkGraph mGraph;

    /**
     * Set only by onReceiveAllStateInfo and cleared by onServiceStart; it stops the polling timer
     * and is one of the conditions in isUsable.
     */
    private boolean mIsServiceOn = false;

    private String mDeviceName;
    /**
     * SSID or leader address of the current connection, used as the header row of the tree.
     */
    private String mConnectedAddr;

    private boolean mIsWifiOn = false;

    public MeshEventHandler(Context context) {
        mContext = context;
    }

    /**
     * Strips any run of leading "[Phone]" tags and the spaces after them, e.g. "[Phone] [Phone]
     * Tab" becomes "Tab"; names without the prefix are returned unchanged.
     */
    private String stripPhoneModelPrefixOnName(String name){
        Pattern pattern = Pattern.compile("((\\[Phone\\] *)+)(.+)");
        Matcher matcher = pattern.matcher(name);
        if(matcher.matches()) return matcher.group(3);
        return name;
    }

    // activity reference
    private CosmosActivity mView;
    private Context mContext;

    /**
     * Requests the full state at once, then again every 1000 ms; on the first tick after
     * mIsServiceOn becomes true the timer cancels itself instead.
     */
    private void routine(){
        App.getCommunicator().askAllState(mContext);
        final AndroidTimer timer = new AndroidTimer();
        timer.scheduleRepeating(new TimerTask() {
            @Override
            public void run() {
                if(mIsServiceOn)
                    timer.cancel();
                else
                    App.getCommunicator().askAllState(mContext);
            }
        },1000,1000);
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Used as the header label when connected through a soft AP or after a state sync.
     */
    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getSSID();
    }

    /**
     * Guard shared by most callbacks: the service must be on, and an activity must be attached and
     * not finishing.
     */
    private boolean isUsable(){
        return mIsServiceOn && mView != null && (!mView.isFinishing());
    }

    /**
     * mView stays null until this runs, so isUsable rejects every callback before it; it also
     * starts the state polling.
     */
    public void attachActivity(CosmosActivity activity) {
        this.mView = activity;

        routine();
    }

    /**
     * Static so that NetworkGraph can compare node ids with mGroupId when marking rows selectable.
     */
    public static long mGroupId;
    public static long mNodeId;

    @Override
    public void onHardAPConnected(String ssid) {
        Log.d("MeshCallback","onHardAPConnected : "+ssid);
        if(!isUsable())
            return;

        // On a hard AP connection the local node id is set equal to the group id and the graph
        // starts with no edges.
        mNodeId = mGroupId;
        mConnectedAddr = ssid;
        mGraph = new NetworkGraph(
                mGroupId,mNodeId,""
        );

        mView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mView.showConnected(mConnectedAddr, mGraph.buildTree(mConnectedAddr));
            }
        });
    }

    /**
     * Inserts the endpoint farther from the local node beneath the row path of the nearer one. Hop
     * counts come from mGraph before the edge is added to mGraph.edges, so the nearer endpoint
     * must already be reachable. When the adapter finds no path, the edge is logged and left out
     * of the view.
     */
    public void addEdgeToView(final GraphEdge edge) {
        final TreeNode farTree = new TreeNode(mGraph.getFartherNode(edge),null);

        final TreeNode nearTree = new TreeNode(mGraph.getNearerNode(edge),null);

        final int[] ids = mView.getAdapter().findPath(nearTree);

        if(ids == null){
            Log.e("ERR","addEdgeOnListView : "+edge);
            return;
        }

        Log.d("addEdgeOnListView",edge.toString());

        // The row path is computed on the calling thread; only the adapter change is posted to the
        // UI thread.
        mView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ids.length == 0)
                    mView.getAdapter().addNodeAt(farTree, ids[0]);
                else
                    mView.getAdapter().insertNode(farTree, ids);
            }
        });
    }

    public void setDeviceName(String name){
        mDeviceName = name;
    }

    /**
     * Removes the row of the endpoint farther from the local node. It runs while the edge is still
     * in mGraph.edges, so the hop counts can still see it.
     */
    public void removeEdgeFromView(GraphEdge edge) {
        NetworkGraph.GraphNode farNode = mGraph.getFartherNode(edge);

        final int[] ids = mView.getAdapter().findPath(new TreeNode(farNode,null));

        if(ids == null){
            Log.e("ERR","removeEdgeOnListView : "+edge);
            return;
        }

        Log.d("removeEdgeOnListView",edge.toString());

        mView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A path of one index is a top-level row; longer paths address a nested row.
                if (ids.length == 1)
                    mView.getAdapter().removeNodeAt(ids[0]);
                else
                    mView.getAdapter().removeNode(ids);
            }
        });
    }

    @Override
    public void onGraphUpdated(String event) {
        Log.d("MeshCallback","onGraphUpdated : "+event);

        if(!isUsable())
            return;

        // check null
        if(mGraph == null || mView.getAdapter() == null)
            return;

        // Records are separated by "_@_". A leading '1' means add and any other first character
        // means remove, and the rest is parsed by GraphEdge.
        List<String> edges = new ArrayList<>(Arrays.asList(event.split("_@_")));

        System.out.println("current graph : "+mGraph.edges);
        // number of edges put back in a row without any edge being applied
        int deferred = 0;
        // An unrelated edge goes to the back of the queue, because applying a later edge may
        // connect it. deferred counts consecutive deferrals, and once it equals the queue size
        // every remaining edge has failed a full round, so the rest are dropped. Example: with
        // queue [X,Y] both unrelated, X is deferred (1), then Y (2), and 2 < 2 ends the loop.
        while (!edges.isEmpty() && deferred < edges.size()) {
            String str = edges.remove(0);
            if (str.isEmpty())
                continue;
            boolean isAdding = str.charAt(0)=='1';
            GraphEdge edge;
            try {
                edge = new GraphEdge(str.substring(1,str.length()));
            } catch (IllegalArgumentException e) {
                Log.e("ERR","onGraphUpdated : "+str);
                continue;
            }
            // check this message related to this node
            if (!mGraph.isRelatedEdge(edge)) {
                edges.add(str);
                deferred++;
                continue;
            }
            // Any related edge, changed or not, resets the counter so that deferred edges get
            // another full round.
            deferred = 0;

            // The view is updated before the graph: adding needs hop counts without the new edge,
            // and removing needs the edge still present.
            if (isAdding) {
                if (!mGraph.containsEdge(edge)){
                    addEdgeToView(edge);
                    mGraph.edges.add(edge);
                }
            } else {
                if (mGraph.containsEdge(edge)){
                    removeEdgeFromView(edge);
                    mGraph.edges.remove(edge);
                }
            }
        }
        System.out.println("after graph : "+mGraph.edges);
    }

    @Override
    public void onSoftAPConnected(long groupId, final String leaderAddr, final String graph) {
        Log.d("MeshCallback","onSoftAPConnected");

        if(!isUsable())
            return;

        // if this callback has occurred
        // then this device has node id
        mNodeId = groupId;
        // The leader address becomes the tree header, while the connected SSID becomes the
        // displayed label.
        mConnectedAddr = leaderAddr;

        mView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The graph is built from the reported edge list on the UI thread, and the tree
                // display is then posted again.
                mGraph = new NetworkGraph(mGroupId, mNodeId, graph);
                mView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mView.showConnected(getCurrentSsid(), mGraph.buildTree(leaderAddr));
                    }
                });

            }
        });
    }

    @Override
    public void onSoftAPDisconnected() {
        Log.d("MeshCallback","onSoftAPDisconnected");

        if(!isUsable())
            return;

        // With the graph gone, onGraphUpdated ignores updates until the next connection rebuilds
        // it.
        mGraph = null;
        mView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsWifiOn) {
                    mView.showSearching();
                } else {
                    mView.showWifiOff();
                }
            }
        });
    }

    @Override
    public void onIsolated() {
        if(!isUsable())
            return;

        Log.d("MeshCallback","onIsolated");

        mGraph = null;
        mView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsWifiOn) {
                    mView.showSearching();
                } else {
                    mView.showWifiOff();
                }
            }
        });
    }

    @Override
    public void onScanStart() {

    }

    @Override
    public void onReceiveAllStateInfo(String groupId, String mode, final String graph, long nodeId, final String leaderId, boolean isWifiOn) {
        // Checks mView directly instead of using isUsable, because this callback is what turns
        // mIsServiceOn on.
        if(mView == null || mView.isFinishing())
            return;

        Log.d("MeshCallback","onReceiveAllStateInfo");

        mIsServiceOn = true;
        // A non-numeric groupId makes Long.parseLong throw NumberFormatException.
        mGroupId = Long.parseLong(groupId);
        mIsWifiOn = isWifiOn;
        // Any mode other than "Isolated_Mode" counts as connected, and the graph is rebuilt from
        // the reported edges.
        if(!mode.equals("Isolated_Mode")){
            mNodeId = nodeId;
            mConnectedAddr = leaderId;

            mGraph = new NetworkGraph(mGroupId,nodeId,graph);
            mView.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mView.showConnected(getCurrentSsid(), mGraph.buildTree(leaderId));
                }
            });
        }

        if(!isWifiOn){
            mView.showWifiOff();
        }
    }

    @Override
    public void onReplyState(String state) {
    }

    @Override
    public void onWiFiOnOff(String msg) {
        if(!isUsable())
            return;

        // Only the exact text "wifi_on" means on; any other message means off. The UI changes only
        // when the state flips.
        boolean isOn = (msg.equals("wifi_on"));
        Log.d("MeshCallback","onWifiOnOff : "+mIsWifiOn+" -> "+isOn);
        if(mIsWifiOn!=isOn) {
            mIsWifiOn = isOn;
            if (isOn) {
                mView.showSearching();
            } else {
                mView.showWifiOff();
                mGraph = null;
            }
        }
    }

    @Override
    public void onServiceStart(String label) {
        Log.d("MeshCallback","onServiceStart " + label);
        // Clearing the flag makes isUsable false, so callbacks are ignored until the next
        // onReceiveAllStateInfo.
        if(mIsServiceOn)
            mIsServiceOn = false;
    }

    @Override
    public void onMyDeviceNameUpdated(String name) {
        // The stripped name is kept locally and passed to App, which NetworkGraph.buildTree reads
        // as the leader row's name.
        mDeviceName = stripPhoneModelPrefixOnName(name);
        App.setDeviceName(mDeviceName);
    }

    @Override
    public void onReplyMode(String modeStr) {
    }

    @Override
    public void onSoftAPConnecting(String mode) {
    }

    @Override
    public void onScanFound(String addr, String groupName) {
    }

}

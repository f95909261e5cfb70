/*
 * Tracks this device's Wi-Fi peer state and turns it into renderer tasks. It holds a mode string,
 * the link set parsed from graph strings, the markers found while scanning, and goEdge for a
 * connection in progress. attachView must come first, because it sets the mode and binds the
 * renderer that every handler writes to. startAnimation clears the view and polls askAllState
 * until onReceiveAllStateInfo arrives. That call stores this device's uid and runs the handler for
 * the reported mode. After that, graph updates are compared with the stored link set, so only
 * links that are gone are archived and only new links are loaded.
 */
package io.evnera.cosmos.legacy;

import android.os.Build;
import android.util.Log;

import io.evnera.absolut.Evnera;
import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.rendering.RenderingView;
import io.evnera.cosmos.legacy.rendering.task.ArchiveGraphTask;
import io.evnera.cosmos.legacy.rendering.task.ClearTask;
import io.evnera.cosmos.legacy.rendering.task.DrawGraphTask;
import io.evnera.cosmos.legacy.rendering.task.GraphLoadTask;
import io.evnera.cosmos.legacy.rendering.task.HideGraphTask;
import io.evnera.cosmos.legacy.rendering.task.LoadNameTask;
import io.evnera.cosmos.legacy.rendering.task.OpenTask;
import io.evnera.cosmos.legacy.rendering.task.RefreshTask;
import io.evnera.cosmos.legacy.rendering.task.ResetTask;
import io.evnera.cosmos.legacy.rendering.task.SelectGraphTask;
import io.evnera.cosmos.legacy.rendering.task.ShowGraphTask;
import io.evnera.cosmos.legacy.rendering.task.StopTask;
import io.evnera.customview.timer.AndroidTimer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns Evnera connection events into rendering tasks. Every event handler does nothing until the
 * first onReceiveAllStateInfo sets initialized, and most of them act only in certain modes.
 */
public class CosmosHandler implements Evnera.EvneraEventReceiver {
    /**
     * Set from the uid given to onReceiveAllStateInfo. It is the key used to find which links
     * touch this device.
     */
    private String ownId = null;
    /**
     * Holds "wifi_on" or "wifi_off", or whatever onWiFiOnOff last received, and is compared there
     * to spot on/off changes.
     */
    private String wifiState;
    /**
     * One of "Isolated_Mode", "Client_Mode" or "AP_Mode". It stays null until resetState runs, and
     * most handlers call equals on it.
     */
    private String mode;
    private String myDeviceName;
    /**
     * Markers picked for scanned devices, keyed by scan id, while isolated. Scan starts and mode
     * changes clear it.
     */
    private HashMap<String, LabelMarker> edgesById = new HashMap<>();
    /**
     * Marker of the device being connected to while still isolated. When it is non-null, an
     * attempt is in progress and scan cleanup is held back.
     */
    private LabelMarker goEdge;
    /**
     * Null until a graph is parsed, and set back to null by onIsolated and resetState.
     */
    private HashSet<Link> links;
    private boolean initialized;
    private RenderingView renderer;
    /**
     * Filled even before initialization, so onSoftAPConnecting can still find a name for a device
     * scanned earlier.
     */
    private HashMap<String, String> scanNames = new HashMap<>();
    /**
     * Built by parseLinks. uidA and uidB hold the two endpoint uids. nameA is the client
     * name paired with uidA, and nameB is the client name paired with uidB.
     */
    private class Link {
        private String nameA = null;
        private String nameB = null;
        private String uidA = null;
        private String uidB = null;
        private LabelMarker edge = null;

        public Link() {

        }

        public String getNameA() {
            return nameA;
        }

        public void setEdge(LabelMarker edge) {
            this.edge = edge;
        }

        public void setNameA(String nameA) {
            this.nameA = nameA;
        }

        public String getNameB() {
            return nameB;
        }

        public void setNameB(String nameB) {
            this.nameB = nameB;
        }

        public String getUidA() {
            return uidA;
        }

        public void setUidA(String uidA) {
            this.uidA = uidA;
        }

        public String getUidB() {
            return uidB;
        }

        public void setUidB(String uidB) {
            this.uidB = uidB;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Link))
                return false;
            // Two links are equal when they hold the same two uids in either order. Names are
            // ignored, so a peer whose name changes but whose uids stay the same is not redrawn.
            return (getUidA().equals(((Link) o).getUidA()) && getUidB().equals(((Link) o).getUidB())) || (getUidA().equals(((Link) o).getUidB()) && getUidB().equals(((Link) o).getUidA()));
        }

        /**
         * The hash uses only the lengths of the two uids, summed so that either order hashes
         * alike, as equals needs.
         */
        @Override
        public int hashCode() {
            long result = 1;
            result = 31L * result + getUidA().length() + getUidB().length();
            return (int) result;
        }

        @Override
        public String toString() {
            return "{(" + nameA + "/" + uidA + "," + nameB + "/" + uidB + ")}";
        }
    }

    /**
     * Resets first, so markers and links from a previous view do not carry over. ownId,
     * initialized and myDeviceName are kept.
     */
    public void attachView(RenderingView view) {
        resetState();
        attachRenderer(view);
    }


    /**
     * Does nothing while ownId is null. In Client_Mode, links that touch this device are not
     * archived, because drawLinks never loads a marker for this device. In AP_Mode, every removed
     * link is archived.
     */
    private void undrawLinks(HashSet<Link> oldLinks) {
        Log.d("CosmosOldHandler", "undrawGOClients: " + oldLinks.toString());
        String id = ownId;
        if (id != null) {
            for (Link l : oldLinks) {
                if (mode.equals("Client_Mode")) { // client
                    if (!l.getUidA().equals(id) && !l.getUidB().equals(id)) {
                        Log.i("CosmosOldHandler", "Renderer remove: " + l.toString());
                        renderer.enqueueEvent(new ArchiveGraphTask(renderer, l.edge));
                    }
                } else if(mode.equals("AP_Mode")){
                    renderer.enqueueEvent(new ArchiveGraphTask(renderer, l.edge));
                }
            }
        }
    }

    /**
     * Asks once at once, then the timer task asks again on each run until initialized becomes
     * true, and at that point it cancels its own timer.
     */
    private void startPolling() {
        CosmosApp.getCommunicator().askAllState(renderer.getContext());
        final AndroidTimer timer = new AndroidTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (initialized) {
                    timer.cancel();
                } else {
                    CosmosApp.getCommunicator().askAllState(renderer.getContext());
                }
            }
        };
        timer.scheduleRepeating(task, 1000, 1000);
    }

    /**
     * Loads a marker for each far end of the hub, which is the group owner's uid in Client_Mode
     * and this device's uid in AP_Mode. For example, with ownId "3" and links 5–3 and 7–5 (named
     * A, B and C), the hub is 5. Link 5–3 is skipped because its far end is this device, and link
     * 7–5 loads a group-owner client marker named C. The marker is stored on the link so
     * undrawLinks can archive it later.
     */
    private void drawLinks(HashSet<Link> newLinks) {
        Log.d("CosmosOldHandler", "draw: " + newLinks.toString());
        String id = null;
        if (mode.equals("Client_Mode")) {
            id = getGoUid();
        } else if(mode.equals("AP_Mode"))
            id = ownId;
        if (id != null) {
            for (Link l : newLinks) {
                String farUid = null;
                String farName = null;
                // farUid becomes the far end's uid and farName that end's client name. A link that
                // misses the hub leaves both null and is skipped.
                if (l.getUidA().equals(id)) {
                    farUid = l.getUidB();
                    farName = l.getNameB();
                } else if (l.getUidB().equals(id)) {
                    farUid = l.getUidA();
                    farName = l.getNameA();
                }
                if (mode.equals("Client_Mode")) {
                    if (farUid != null && !farUid.equals(ownId)) {
                        GraphLoadTask gltask = new GraphLoadTask(renderer);
                        l.setEdge(gltask.loadGoClient(stripPhonePrefix(farName)));
                        renderer.enqueueEvent(gltask);
                    }
                } else if(mode.equals("AP_Mode")) {
                    if(farName != null) {
                        GraphLoadTask gltask = new GraphLoadTask(renderer);
                        l.setEdge(gltask.loadMyClient(stripPhonePrefix(farName)));
                        renderer.enqueueEvent(gltask);
                    }
                }
            }
        }
    }

    /**
     * Splits on "_+_". For example, "A[@]5-=-B[@]3" gives nameA=A, uidA=5, nameB=B, uidB=3.
     * An entry without exactly two sides of two parts is dropped, so "" yields an empty set.
     */
    private HashSet<Link> parseLinks(String allLink) {
        HashSet<Link> links = new HashSet<>();
        for (String s : allLink.split("_\\+_")) {
            // client[@]uid-=-client[@]uid
            String sides[] = s.split("-=-");
            if (sides.length == 2) {
                String one[] = sides[0].split("\\[@\\]");
                String two[] = sides[1].split("\\[@\\]");
                if (one.length == 2 && two.length == 2) {
                    Link link = new Link();
                    // Puts the lexically larger uid into uidA. The comparison is by string, so
                    // "9" sorts above "10".
                    if (one[1].compareTo(two[1]) > 0) {
                        link.setNameA(one[0]);
                        link.setUidA(one[1]);
                        link.setNameB(two[0]);
                        link.setUidB(two[1]);
                    } else {
                        link.setNameA(two[0]);
                        link.setUidA(two[1]);
                        link.setNameB(one[0]);
                        link.setUidB(one[1]);
                    }
                    // Entries with the same uid pair count as equal, so only the first one is
                    // kept.
                    links.add(link);
                }
            }
        }
        return links;
    }


    /**
     * Also puts mode and wifiState back to their isolated, Wi-Fi-off starting values.
     */
    private void resetState() {
        edgesById.clear();
        scanNames.clear();
        goEdge = null;
        links = null;
        mode = "Isolated_Mode";
        wifiState = "wifi_off";
    }

    /**
     * Returns the far uid of the last link that touches ownId in HashSet order. That order is
     * unspecified, so if several links touch this device the result is one of them. Returns null
     * if none does, and links must not be null.
     */
    private String getGoUid() {
        Log.d("CosmosOldHandler", "getGOUid");
        String res = null;
        for (Link l : links) {
            if (l.getUidA().equals(ownId)) {
                res = l.getUidB();
            } else if (l.getUidB().equals(ownId)) {
                res = l.getUidA();
            }
        }
        return res;
    }

    /**
     * Removes one or more leading "[Phone]" tags and the spaces after them. For example, "[Phone]
     * [Phone] Tab" becomes "Tab". A bare "[Phone]" has nothing left for the last group, so it
     * comes back unchanged.
     */
    private static String stripPhonePrefix(String name) {
        Pattern pattern = Pattern.compile("((\\[Phone\\] *)+)(.+)");
        Matcher matcher = pattern.matcher(name);
        if (matcher.matches()) {
            return matcher.group(3);
        } else {
            return name;
        }
    }

    /**
     * Walks the links the same way as getGoUid, but returns the far end's client name.
     */
    private String getGoDeviceName() {
        Log.d("CosmosOldHandler", "getGODeviceName");
        String res = null;
        for (Link l : links) {
            if (l.getUidA().equals(ownId)) {
                res = l.getNameB();
            } else if (l.getUidB().equals(ownId)) {
                res = l.getNameA();
            }
        }
        return res;
    }

    public String getMyDeviceName() {
        return myDeviceName;
    }

    /**
     * Acts only when coming from Isolated_Mode. If no attempt was in progress, a marker for the
     * group owner is selected and shown first, and that marker is then hidden straight away by the
     * steps below. If no group-owner name is found and no goEdge exists, the mode changes but
     * nothing is opened or drawn.
     */
    public void handleSoftApConnected(String graph) {
        Log.d("CosmosOldHandler", "onSoftAPConnected: " + graph);
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                mode = "Client_Mode";
                links = parseLinks(graph);
                String name = getGoDeviceName();
                if (goEdge == null) {
                    if (name != null) {
                        SelectGraphTask sgtask = new SelectGraphTask(renderer);
                        goEdge = sgtask.selectGraph(stripPhonePrefix(name));
                        renderer.enqueueEvent(sgtask);
                        renderer.enqueueEvent(new ShowGraphTask(renderer, goEdge));
                    } else {
                        Log.e("CosmosOldHandler", "onSoftAPConnected: where is GO???");
                    }
                }
                if (goEdge != null) {
                    renderer.enqueueEvent(new HideGraphTask(renderer, goEdge));
                    edgesById.clear();
                    // A missing or empty name falls back to "Client_Mode" as the label passed to
                    // OpenTask.
                    if (name == null || name.length() <= 0) {
                        name = "Client_Mode";
                    }
                    renderer.enqueueEvent(new OpenTask(renderer, stripPhonePrefix(name)));
                    goEdge = null;
                    if (links != null) {
                        drawLinks(links);
                    }
                }
            }
        }
    }

    /**
     * In a connected mode, compares the new set with the old one. For example, with old {5–3, 7–5}
     * and new {5–3, 9–5}, 7–5 is archived, 9–5 is loaded, and the stored set becomes {5–3, 9–5}.
     * While isolated, the set is only stored.
     */
    @Override
    public void onGraphUpdated(String links) {
        Log.d("handler", "onGraphUpdated : " + mode + "/" + links);
        if (initialized) {
            if (mode.equals("Client_Mode") || mode.equals("AP_Mode")) {
                if (this.links == null) {
                    this.links = parseLinks(links);
                    drawLinks(this.links);
                } else {
                    HashSet<Link> linkset = parseLinks(links);
                    // Works on copies, because this.links is still needed whole for news.removeAll
                    // and keeps its own Link objects, which hold the markers drawn earlier.
                    HashSet<Link> old = (HashSet) this.links.clone();
                    HashSet<Link> news = (HashSet) linkset.clone();
                    old.removeAll(linkset);
                    news.removeAll(this.links);
                    undrawLinks(old);
                    drawLinks(news);
                    this.links.removeAll(old);
                    this.links.addAll(news);
                }
            } else if (mode.equals("Isolated_Mode")) {
                this.links = parseLinks(links);
            }
        }
    }

    /**
     * A null name is only logged. Otherwise the message is set, the view is cleared and polling
     * starts, which leads to onReceiveAllStateInfo.
     */
    public void startAnimation(String deviceName) {
        Log.d("CosmosOldHandler", "startAnimation(" + deviceName + ")");
        if (deviceName == null) {
            Log.e("CosmosOldHandler", "DeviceName is null & can not start animation");
        } else {
            renderer.setMessage(deviceName);
            renderer.enqueueEvent(new ClearTask(renderer));
            startPolling();
        }
    }

    public void attachRenderer(RenderingView v) {
        Log.d("CosmosOldHandler", "attachRenderer");
        renderer = v;
    }

    /**
     * Acts only when coming from Isolated_Mode. Each leftover scan marker gets a DrawGraphTask, as
     * in onScanStart. The own name is loaded and the link set starts empty, so nothing is drawn
     * until onGraphUpdated brings links.
     */
    @Override
    public void onHardAPConnected(String deviceName) {
        Log.d("CosmosOldHandler", "onHardAPConnected: " + deviceName + "/");
        if (initialized) {
            Log.e("CosmosOldHandler", "prev state : " + mode);
            if (mode.equals("Isolated_Mode")) {
                mode = "AP_Mode";
                Iterator it = edgesById.values().iterator();
                while (it.hasNext()) {
                    LabelMarker edge = (LabelMarker) it.next();
                    renderer.enqueueEvent(new DrawGraphTask(renderer, edge));
                }
                renderer.enqueueEvent(new LoadNameTask(renderer, deviceName));
                links = parseLinks("");
                edgesById.clear();
                drawLinks(links);
            } else {
                Log.e("CosmosOldHandler", "onHardAPConnected: " + mode);
            }
        }
    }

    /**
     * Leaving a connected mode drops the links and goEdge and enqueues a stop. A repeated call
     * while already isolated only logs.
     */
    @Override
    public void onIsolated() {
        Log.d("CosmosOldHandler", "onIsolated");
        if (initialized) {
            if (!mode.equals("Isolated_Mode")) {
                mode = "Isolated_Mode";
                links = null;
                goEdge = null;
                renderer.enqueueEvent(new StopTask(renderer));
                edgesById.clear();
            } else {
                Log.e("CosmosOldHandler", "onIsolated: " + mode);
            }
        }
    }

    /**
     * Not gated by initialized. Both branches store the same stripped name and differ only in what
     * they log.
     */
    @Override
    public void onMyDeviceNameUpdated(String deviceName) {
        Log.d("Main", "onMyDeviceNameUpdated : " + deviceName + ", " + Build.MODEL + ", " + Build.DEVICE + ", " + Build.DEVICE);
        String strippedName = stripPhonePrefix(deviceName);
        if (myDeviceName == null) {
            myDeviceName = strippedName;
            Log.i("CosmosOldHandler", "new myDeviceName(" + myDeviceName + ")!!!!");
        } else if (!myDeviceName.equals(strippedName)) {
            myDeviceName = strippedName;
            Log.i("CosmosOldHandler", "myDeviceName changed");
        }
    }

    /**
     * initialized is set before the mode handlers run, because they all check it. Those handlers
     * act only when moving out of Isolated_Mode, so a repeated report of the current connected
     * mode only logs. An unknown mode string matches no case. If no renderer is attached,
     * initialized stays false and polling goes on.
     */
    @Override
    public void onReceiveAllStateInfo(String uid, String mode, String graph, long lastUp, String hostname, boolean wifiOn) {
        Log.d("Main", "onReceiveAllStateInfo / " + uid + " / " + mode + " / " + graph + " / " + hostname + " / isWifiOn : " + wifiOn);
        if (renderer == null) {
            Log.e("CosmosOldHandler", "Renderer NULL????");
        } else {
            initialized = true;
            ownId = uid;
            switch (mode) {
                case "Isolated_Mode": {
                    onIsolated();
                    break;
                }
                case "AP_Mode":{
                    onHardAPConnected(hostname);
                    break;
                }
                case "Client_Mode":{
                    handleSoftApConnected(graph);
                    break;
                }
            }
            if (!wifiOn) {
                renderer.enqueueEvent(new RefreshTask(renderer));
                wifiState = "wifi_off";
            } else {
                wifiState = "wifi_on";
            }

        }
    }

    /**
     * Only prints the reply; no state changes.
     */
    @Override
    public void onReplyMode(String modeString) {
        System.out.println("onReplyMode : " + modeString);
    }

    @Override
    public void onReplyState(String stateString) {
        System.out.println("onReplyState : " + stateString);
    }

    /**
     * While isolated, the first sighting of an id selects a marker, and later sightings keep that
     * first marker. The raw name is recorded in every case.
     */
    @Override
    public void onScanFound(String deviceName, String id) {
        Log.d("CosmosOldHandler", "scan found " + deviceName);
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                if (renderer != null) {
                    if (edgesById.get(id) == null) {
                        SelectGraphTask sgtask = new SelectGraphTask(renderer);
                        LabelMarker head = sgtask.selectGraph(stripPhonePrefix(deviceName));
                        renderer.enqueueEvent(sgtask);
                        edgesById.put(id, head);
                    }
                }
            }
        }
        scanNames.put(id, deviceName);
    }

    /**
     * At each new scan, markers left from the last scan get a DrawGraphTask and are forgotten.
     * While a connection attempt is in progress they are kept instead.
     */
    @Override
    public void onScanStart() {
        Log.d("CosmosOldHandler", "scan start");
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                if (goEdge == null) {
                    Iterator it = edgesById.values().iterator();
                    while (it.hasNext()) {
                        LabelMarker edge = (LabelMarker) it.next();
                        renderer.enqueueEvent(new DrawGraphTask(renderer, edge));
                    }
                    edgesById.clear();
                } else {
                    Log.i("CosmosOldHandler", "ignore edgelist remove");
                }
            }
        }
    }

    /**
     * Acts only when initialized, so another service start before the state reply does not start a
     * second timer.
     */
    @Override
    public void onServiceStart(String label) {
        Log.d("CosmosOldHandler", "onServiceStart(" + label + ")");
        if (initialized) {
            initialized = false;
            startPolling();
        }
    }

    /**
     * Does nothing; in this class Client_Mode is entered through handleSoftApConnected.
     */
    @Override
    public void onSoftAPConnected(long groupId, String leaderAddr, String graph) {
    }

    /**
     * With no attempt in progress, this uses the scanned marker for the id, or selects one from
     * the recorded scan name, and then shows it. With an attempt in progress and a different
     * marker for the id, the view is reset and the new marker is shown. The same marker changes
     * nothing, and an unknown id only logs.
     */
    @Override
    public void onSoftAPConnecting(String id) {
        Log.d("CosmosOldHandler", "onSoftAPConnecting: " + id);
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                LabelMarker marker = edgesById.get(id);
                if (goEdge == null) {
                    if (marker == null) {
                        String scanName = scanNames.get(id);
                        if (scanName != null) {
                            SelectGraphTask sgtask = new SelectGraphTask(renderer);
                            goEdge = sgtask.selectGraph(stripPhonePrefix(scanName));
                            renderer.enqueueEvent(sgtask);
                            edgesById.put(id, goEdge);
                        }
                    }
                    else {
                        goEdge = marker;
                    }
                    if (goEdge != null)
                        renderer.enqueueEvent(new ShowGraphTask(renderer, goEdge));
                } else if (marker != null) {
                    if (!goEdge.equals(marker)) {
                        renderer.enqueueEvent(new ResetTask(renderer));
                        goEdge = marker;
                        renderer.enqueueEvent(new ShowGraphTask(renderer, goEdge));
                    }
                } else {
                    Log.e("CosmosOldHandler", "connecting non null, new null??");
                }
            }
        }
    }

    /**
     * While isolated, a disconnect during an attempt means the attempt failed. goEdge is cleared
     * and the view is reset.
     */
    @Override
    public void onSoftAPDisconnected() {
        Log.d("CosmosOldHandler", "soft ap disconnected");
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                if (goEdge == null) {
                    Log.i("Test", "soft ap disconnected connecting edge null");
                } else {
                    Log.i("CosmosOldHandler", "soft ap connect fail");
                    goEdge = null;
                    renderer.enqueueEvent(new ResetTask(renderer));
                }
            }
        }
    }

    /**
     * Any value other than "wifi_on" counts as off. For example, going from "wifi_on" to
     * "wifi_off" in AP_Mode runs onIsolated, which enqueues a stop, and then enqueues a refresh.
     * Going from off to "wifi_on" clears the view.
     */
    @Override
    public void onWiFiOnOff(String stateString) {
        Log.d("CosmosOldHandler", "onWiFiOnOff : " + stateString + "(prev : " + wifiState + ")");
        if (!initialized) {
            Log.e("CosmosOldHandler", "but not initialized");
        } else {
            if (wifiState.equals("wifi_on")) {
                if (!stateString.equals("wifi_on")) {
                    if (!mode.equals("Isolated_Mode"))
                        onIsolated();
                    renderer.enqueueEvent(new RefreshTask(renderer));
                }
            } else {
                if (stateString.equals("wifi_on")) {
                    renderer.enqueueEvent(new ClearTask(renderer));
                }
            }
            wifiState = stateString;
        }
    }

}

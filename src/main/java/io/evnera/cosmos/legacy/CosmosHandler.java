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
    private String ownId = null;
    private String wifiState;
    private String mode;
    private String myDeviceName;
    private HashMap<String, LabelMarker> edgesByName = new HashMap<>();
    private LabelMarker goEdge;
    private HashSet<Link> links;
    private boolean initialized;
    private RenderingView renderer;
    private HashMap<String, String> scanNames = new HashMap<>();
    /**
     * Built by parseLinks. idTwo and nameTwo hold the two endpoint uids. nameOne is the client
     * name paired with idTwo, and idOne is the client name paired with nameTwo.
     */
    private class Link {
        private String nameOne = null;
        private String idOne = null;
        private String idTwo = null;
        private String nameTwo = null;
        private LabelMarker edge = null;

        public Link() {

        }

        public String getNameOne() {
            return nameOne;
        }

        public void setEdge(LabelMarker edge) {
            this.edge = edge;
        }

        public void setNameOne(String nameOne) {
            this.nameOne = nameOne;
        }

        public String getIdOne() {
            return idOne;
        }

        public void setIdOne(String idOne) {
            this.idOne = idOne;
        }

        public String getIdTwo() {
            return idTwo;
        }

        public void setIdTwo(String idTwo) {
            this.idTwo = idTwo;
        }

        public String getNameTwo() {
            return nameTwo;
        }

        public void setNameTwo(String nameTwo) {
            this.nameTwo = nameTwo;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Link))
                return false;
            // Two links are equal when they join the same pair of uids, in either order. The
            // client names are ignored.
            return (getIdTwo().equals(((Link) o).getIdTwo()) && getNameTwo().equals(((Link) o).getNameTwo())) || (getIdTwo().equals(((Link) o).getNameTwo()) && getNameTwo().equals(((Link) o).getIdTwo()));
        }

        /**
         * The hash uses only the lengths of the two uids, summed so that either order hashes
         * alike, as equals needs.
         */
        @Override
        public int hashCode() {
            long result = 1;
            result = 31L * result + getIdTwo().length() + getNameTwo().length();
            return (int) result;
        }

        @Override
        public String toString() {
            return "{(" + nameOne + "/" + idTwo + "," + idOne + "/" + nameTwo + ")}";
        }
    }

    public void attachView(RenderingView view) {
        resetState();
        attachRenderer(view);
    }


    /**
     * Needs ownId. In Client_Mode it archives only links that do not touch this device. In AP_Mode
     * it archives every link given.
     */
    private void undrawLinks(HashSet<Link> oldLinks) {
        Log.d("CosmosOldHandler", "undrawGOClients: " + oldLinks.toString());
        String id = ownId;
        if (id != null) {
            for (Link l : oldLinks) {
                if (mode.equals("Client_Mode")) { // client
                    if (!l.getIdTwo().equals(id) && !l.getNameTwo().equals(id)) {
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
     * Asks for the full state now, then again every 1000 ms until onReceiveAllStateInfo sets
     * initialized. Each call starts its own timer.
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
     * In Client_Mode the hub is the GO uid taken from links. In AP_Mode it is ownId. Only links
     * that touch the hub get a marker, keyed by the far end's client name.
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
                String name = null;
                String idtmp = null;
                // name becomes the far end's uid and idtmp that end's client name. A link that
                // misses the hub leaves both null and is skipped.
                if (l.getIdTwo().equals(id)) {
                    name = l.getNameTwo();
                    idtmp = l.getIdOne();
                } else if (l.getNameTwo().equals(id)) {
                    name = l.getIdTwo();
                    idtmp = l.getNameOne();
                }
                if (mode.equals("Client_Mode")) {
                    // Skips the link whose far end is this device itself.
                    if (name != null && !name.equals(ownId)) {
                        GraphLoadTask gltask = new GraphLoadTask(renderer);
                        // The marker is stored on the link before the task is queued, so
                        // undrawLinks can archive it later.
                        l.setEdge(gltask.loadCached(stripPhonePrefix(idtmp)));
                        renderer.enqueueEvent(gltask);
                    }
                } else if(mode.equals("AP_Mode")) {
                    if(idtmp != null) {
                        GraphLoadTask gltask = new GraphLoadTask(renderer);
                        l.setEdge(gltask.loadLatest(stripPhonePrefix(idtmp)));
                        renderer.enqueueEvent(gltask);
                    }
                }
            }
        }
    }

    /**
     * Splits on "_+_". For example, "A[@]5-=-B[@]3" gives nameOne=A, idTwo=5, idOne=B, nameTwo=3.
     * An entry without exactly two sides of two parts is dropped, so "" yields an empty set.
     */
    private HashSet<Link> parseLinks(String allLink) {
        HashSet<Link> links = new HashSet<>();
        for (String s : allLink.split("_\\+_")) {
            // client[@]uid-=-client[@]uid
            String l[] = s.split("-=-");
            if (l.length == 2) {
                String one[] = l[0].split("\\[@\\]");
                String two[] = l[1].split("\\[@\\]");
                if (one.length == 2 && two.length == 2) {
                    Link link = new Link();
                    // Puts the lexically larger uid into idTwo. The comparison is by string, so
                    // "9" sorts above "10".
                    if (one[1].compareTo(two[1]) > 0) {
                        link.setNameOne(one[0]);
                        link.setIdTwo(one[1]);
                        link.setIdOne(two[0]);
                        link.setNameTwo(two[1]);
                    } else {
                        link.setNameOne(two[0]);
                        link.setIdTwo(two[1]);
                        link.setIdOne(one[0]);
                        link.setNameTwo(one[1]);
                    }
                    links.add(link);
                }
            }
        }
        return links;
    }


    /**
     * Does not touch initialized or ownId. Only the per-connection state is reset.
     */
    private void resetState() {
        edgesByName.clear();
        scanNames.clear();
        goEdge = null;
        links = null;
        mode = "Isolated_Mode";
        wifiState = "wifi_off";
    }

    /**
     * Returns the other end of a link that contains ownId. If several match, the last one in set
     * order wins. Returns null if none match. links must not be null.
     */
    private String getGoUid() {
        Log.d("CosmosOldHandler", "getGOUid");
        String res = null;
        for (Link l : links) {
            if (l.getIdTwo().equals(ownId)) {
                res = l.getNameTwo();
            } else if (l.getNameTwo().equals(ownId)) {
                res = l.getIdTwo();
            }
        }
        return res;
    }

    /**
     * Strips one or more leading "[Phone]" tags with their trailing spaces: "[Phone] [Phone]Pixel"
     * becomes "Pixel". A bare "[Phone]" has nothing after it and is returned unchanged.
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
     * Same search as getGoUid, but returns the far end's client name instead of its uid.
     */
    private String getGoDeviceName() {
        Log.d("CosmosOldHandler", "getGODeviceName");
        String res = null;
        for (Link l : links) {
            if (l.getIdTwo().equals(ownId)) {
                res = l.getIdOne();
            } else if (l.getNameTwo().equals(ownId)) {
                res = l.getNameOne();
            }
        }
        return res;
    }

    public String getMyDeviceName() {
        return myDeviceName;
    }

    /**
     * Acts only on the Isolated_Mode to Client_Mode transition. Later calls while already in
     * Client_Mode are ignored.
     */
    public void handleSoftApConnected(String string) {
        Log.d("CosmosOldHandler", "onSoftAPConnected: " + string);
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                mode = "Client_Mode";
                links = parseLinks(string);
                String name = getGoDeviceName();
                // If no marker was picked while connecting, one is chosen from the GO name in the
                // new links.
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
                    edgesByName.clear();
                    // An empty or missing GO name falls back to the mode string, so OpenTask
                    // always gets a name.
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
     * In a connected mode, the first update draws everything. After that, only the difference is
     * undrawn or drawn. The difference relies on Link.equals and hashCode.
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
                    // Works on copies so this.links keeps its drawn edges until both diffs are
                    // queued. The retained entries are the ones that carry markers.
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
                // Recorded without drawing.
                this.links = parseLinks(links);
            }
        }
    }

    public void startAnimation2(String string) {
        Log.d("CosmosOldHandler", "startAnimation(" + string + ")");
        if (string == null) {
            Log.e("CosmosOldHandler", "DeviceName is null & can not start animation");
        } else {
            renderer.setMessage(string);
            renderer.enqueueEvent(new ClearTask(renderer));
            startPolling();
        }
    }

    public void attachRenderer(RenderingView v) {
        Log.d("CosmosOldHandler", "attachRenderer");
        renderer = v;
    }

    /**
     * Acts only on the Isolated_Mode to AP_Mode transition. Scanned markers are redrawn before the
     * device name loads.
     */
    @Override
    public void onHardAPConnected(String deviceName) {
        Log.d("CosmosOldHandler", "onHardAPConnected: " + deviceName + "/");
        if (initialized) {
            Log.e("CosmosOldHandler", "prev state : " + mode);
            if (mode.equals("Isolated_Mode")) {
                mode = "AP_Mode";
                Iterator it = edgesByName.values().iterator();
                while (it.hasNext()) {
                    LabelMarker edge = (LabelMarker) it.next();
                    renderer.enqueueEvent(new DrawGraphTask(renderer, edge));
                }
                renderer.enqueueEvent(new LoadNameTask(renderer, deviceName));
                // An empty set rather than null, so the next onGraphUpdated takes the diff branch.
                links = parseLinks("");
                edgesByName.clear();
                drawLinks(links);
            } else {
                Log.e("CosmosOldHandler", "onHardAPConnected: " + mode);
            }
        }
    }

    @Override
    public void onIsolated() {
        Log.d("CosmosOldHandler", "onIsolated");
        if (initialized) {
            if (!mode.equals("Isolated_Mode")) {
                mode = "Isolated_Mode";
                // null makes the next graph update in a connected mode draw every link from
                // scratch.
                links = null;
                goEdge = null;
                renderer.enqueueEvent(new StopTask(renderer));
                edgesByName.clear();
            } else {
                Log.e("CosmosOldHandler", "onIsolated: " + mode);
            }
        }
    }

    @Override
    public void onMyDeviceNameUpdated(String deviceName) {
        Log.d("Main", "onMyDeviceNameUpdated : " + deviceName + ", " + Build.MODEL + ", " + Build.DEVICE + ", " + Build.DEVICE);
        String dn = stripPhonePrefix(deviceName);
        if (myDeviceName == null) {
            myDeviceName = dn;
            Log.i("CosmosOldHandler", "new myDeviceName(" + myDeviceName + ")!!!!");
        } else if (!myDeviceName.equals(dn)) {
            myDeviceName = dn;
            Log.i("CosmosOldHandler", "myDeviceName changed");
        }
    }

    /**
     * Dropped until a renderer is attached. Setting initialized here also stops the polling task.
     */
    @Override
    public void onReceiveAllStateInfo(String uid, String mode, String graph, long lastUp, String hostname, boolean wifiOn) {
        Log.d("Main", "onReceiveAllStateInfo / " + uid + " / " + mode + " / " + graph + " / " + hostname + " / isWifiOn : " + wifiOn);
        if (renderer == null) {
            Log.e("CosmosOldHandler", "Renderer NULL????");
        } else {
            initialized = true;
            ownId = uid;
            // This switch uses the mode parameter, which shadows the field. An unrecognised mode
            // matches no case and leaves the current mode unchanged.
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
            // Any report with Wi-Fi off queues a refresh, whatever the mode.
            if (!wifiOn) {
                renderer.enqueueEvent(new RefreshTask(renderer));
                wifiState = "wifi_off";
            } else {
                wifiState = "wifi_on";
            }

        }
    }

    @Override
    public void onReplyMode(String modeString) {
        System.out.println("onReplyMode : " + modeString);
    }

    @Override
    public void onReplyState(String stateString) {
        System.out.println("onReplyState : " + stateString);
    }

    /**
     * Creates at most one marker per id, and only while Isolated_Mode is active.
     */
    @Override
    public void onScanFound(String deviceName, String id) {
        Log.d("CosmosOldHandler", "scan found " + deviceName);
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                if (renderer != null) {
                    if (edgesByName.get(id) == null) {
                        SelectGraphTask sgtask = new SelectGraphTask(renderer);
                        LabelMarker head = sgtask.selectGraph(stripPhonePrefix(deviceName));
                        renderer.enqueueEvent(sgtask);
                        edgesByName.put(id, head);
                    }
                }
            }
        }
        // Recorded even before initialization, so onSoftAPConnecting can later name a device it
        // never drew.
        scanNames.put(id, deviceName);
    }

    @Override
    public void onScanStart() {
        Log.d("CosmosOldHandler", "scan start");
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                // While a connection is pending, the list is kept so the connecting marker stays
                // valid.
                if (goEdge == null) {
                    Iterator it = edgesByName.values().iterator();
                    while (it.hasNext()) {
                        LabelMarker edge = (LabelMarker) it.next();
                        renderer.enqueueEvent(new DrawGraphTask(renderer, edge));
                    }
                    edgesByName.clear();
                } else {
                    Log.i("CosmosOldHandler", "ignore edgelist remove");
                }
            }
        }
    }

    @Override
    public void onServiceStart(String string) {
        Log.d("CosmosOldHandler", "onServiceStart(" + string + ")");
        // Repolls only after a prior initialization. Otherwise polling is assumed to be running
        // already.
        if (initialized) {
            initialized = false;
            startPolling();
        }
    }

    @Override
    public void onSoftAPConnected(long l, String name, String idtest) {
    }

    /**
     * Reuses the scanned marker for id, or builds one from scanNames. An id found in neither
     * leaves goEdge null and shows nothing.
     */
    @Override
    public void onSoftAPConnecting(String id) {
        Log.d("CosmosOldHandler", "onSoftAPConnecting: " + id);
        if (initialized) {
            if (mode.equals("Isolated_Mode")) {
                LabelMarker e = edgesByName.get(id);
                if (goEdge == null) {
                    if (e == null) {
                        String n = scanNames.get(id);
                        if (n != null) {
                            SelectGraphTask sgtask = new SelectGraphTask(renderer);
                            goEdge = sgtask.selectGraph(stripPhonePrefix(n));
                            renderer.enqueueEvent(sgtask);
                            edgesByName.put(id, goEdge);
                        }
                    }
                    else {
                        goEdge = e;
                    }
                    if (goEdge != null)
                        renderer.enqueueEvent(new ShowGraphTask(renderer, goEdge));
                } else if (e != null) {
                    if (!goEdge.equals(e)) {
                        renderer.enqueueEvent(new ResetTask(renderer));
                        goEdge = e;
                        renderer.enqueueEvent(new ShowGraphTask(renderer, goEdge));
                    }
                } else {
                    Log.e("CosmosOldHandler", "connecting non null, new null??");
                }
            }
        }
    }

    /**
     * A pending goEdge at disconnect means the connection attempt failed.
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

    @Override
    public void onWiFiOnOff(String stateString) {
        Log.d("CosmosOldHandler", "onWiFiOnOff : " + stateString + "(prev : " + wifiState + ")");
        if (!initialized) {
            Log.e("CosmosOldHandler", "but not initialized");
        } else {
            // Any string other than "wifi_on" counts as off. An on-to-off change leaves a
            // connected mode first, then refreshes. Off-to-on clears.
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

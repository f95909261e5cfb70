/*
 * Runs Wi-Fi connect and disconnect requests as a state machine driven by Wi-Fi state updates. It
 * keeps one current request and at most one queued request: request() queues them,
 * processCurrentRequest starts the current one, and wifiListener's onNext moves it forward on each
 * state change. Each request ends in completeRequest or fail, and both promote the queued request.
 * Progress goes into one shared ConnectorStateParcel that is pushed through a BehaviorSubject
 * holder. After a connection a speed test may run, and its result fills speed or secure before the
 * request completes.
 */
package io.evnera.absolut.wificontroller.connector;

import android.content.Context;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.util.Log;

import io.evnera.absolut.reactive.Reactive.Request;
import io.evnera.absolut.reactive.Reactive.RequestSubscription;
import io.evnera.absolut.reactive.Reactive.SubjectHolder;
import io.evnera.absolut.reactive.Reactive.BaseSubscriber;
import io.evnera.absolut.util.ObjectUtils;
import io.evnera.absolut.network.WifiUtils;
import io.evnera.absolut.wificontroller.connector.ConnectRequests.ConnectRequest;
import io.evnera.absolut.wificontroller.connector.ConnectRequests.DisconnectRequest;
import io.evnera.absolut.wificontroller.connector.ConnectRequests.RequestBase;
import io.evnera.absolut.wificontroller.connector.SpeedTests.SpeedResult;
import io.evnera.absolut.wificontroller.connector.SpeedTests.SpeedTestTask;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState.WifiState;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState.WifiStateMonitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class Connector extends Request<ConnectRequests.RequestBase, Object> {



    /**
     * Returns the fixed host name that goes into the ping request's Host header and is passed as
     * the first argument to every SpeedTestTask.
     */
    public static String getPingHost(){
        if ("release".equals("debug")) {
        }

        return "ping.service.example";
    }

    /**
     * Evaluated once, when the class is loaded.
     */
    private static final String pingHost = getPingHost();
    /** Setting: the speed-test server's port. */
    public static Integer pingPort = 80;
    /**
     * Setting: the speed-test server's address (runs point it at 127.0.0.1). Static and not final.
     * Every finished speed test overwrites it with the address from its result, and all Connector
     * instances share that value.
     */
    public static String speedTestHost = "203.0.113.10";

    /**
     * Built once from pingHost. The port in the Host header is the literal "80", so changing
     * pingPort does not change this text.
     */
    private static final String pingRequest = "GET /ping/ping.png HTTP/1.1\r\n" +
                                              "Host: " + pingHost+ ":" + "80" + "\r\n" +
                                              "\r\n";

    /**
     * Buffer size of 65536 bytes (64 KiB), passed to every SpeedTestTask.
     */
    private static final Integer bufferSize = 65536;

    /**
     * Statuses published in the parcel. WAIT is set when a connect request becomes current,
     * CONNECT after a connect or reconnect call goes out, and CONNECTING while the supplicant
     * works. CONNECTED or COMPLETE is set when a request completes. Every ERR_ value reaches the
     * parcel only through fail().
     */
    public enum ConnectStatus {
        WAIT,

        DISPATCHED,

        CONNECT,

        CONNECTING,

        CONNECTED,

        COMPLETE,

        ERR_CONNECT,

        ERR_DISCONNECT,

        ERR_AUTHENTICATE,

        ERR_AUTHENTICATE_CONFIG,

        ERR_REQUEST,

        ERR_TIMEOUT,

        ERR_SPEED_TEST_BAD_RES,

        ERR_SPEED_TEST_EXCEPTION,

        ERR_SPEED_TEST_TIMEOUT,
    }

    /**
     * One instance that is mutated in place and re-emitted, so subscribers receive the same object
     * each time.
     */
    private ConnectorState.ConnectorStateParcel parcel = null;

    /**
     * Wraps a BehaviorSubject, so a new subscriber first receives the last emitted parcel.
     */
    private SubjectHolder<ConnectorState.ConnectorStateParcel> stateSubject = null;

    /**
     * Subscribed to in onStart and unsubscribed in onEnd.
     */
    private WifiStateMonitor wifiStatus;

    private Context context = null;

    /**
     * Guards the request slots and the snapshot fields in wifiListener, request() and the
     * speed-test callbacks.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Null means connect and connectWithoutSsid arm no timeout timer.
     */
    private Integer timeoutMs = null;

    /**
     * Used when a request's speedTest is null, and for connections that appear while no request is
     * current.
     */
    private Boolean speedTestDefault = false;

    private RequestBase currentRequest = null;

    /**
     * The single queue slot. A newer request replaces it, and the replaced request receives an
     * error.
     */
    private RequestBase nextRequest = null;

    /**
     * SSIDs that had no saved configuration when connect() ran for them. They are removed from the
     * system again on disconnect, timeout or a result code of 3.
     */
    private HashSet<String> dispatchedSsids = new HashSet<>();

    /**
     * Receives every Wi-Fi state snapshot and turns it into request progress, parcel updates and
     * cleanup of added networks.
     */
    private BaseSubscriber<WifiStateMonitor> wifiListener = new BaseSubscriber<WifiStateMonitor>() {

        @Override
        public void onCompleted() {
            Log.v("Connector", "");

        }

        @Override
        public void onError(Throwable e) {
            Log.e("Connector", null != e && null != e.getMessage()
                                             ? e.getMessage() : "null");
        }

        @Override
        public void onNext(WifiStateMonitor status) {
            if (null != status) {
                lock.lock();
                try {
                    wifiState = status.getState();
                    ssid = status.getSsid();
                    bssid = status.getBssid();
                    network = status.getNetwork();
                    reason = status.getSupplicantError();
                    if (null != currentRequest) {
                        if (currentRequest instanceof ConnectRequest) {
                            ConnectRequest r = (ConnectRequest) currentRequest;

                            // isConnected() is true once connect, connectWithoutSsid or disconnect
                            // has dispatched the request. This branch tracks progress, and the
                            // else branch decides whether to dispatch.
                            if (r.isConnected()) {
                                // Acts only when the state differs from the one last recorded on
                                // the request, so a repeated state is ignored.
                                if (ObjectUtils.notEqual(wifiState, r.getWifiState())) {
                                    if (wifiState == WifiState.CONNECTED) {
                                        // A request with a null SSID accepts whatever network
                                        // connects.
                                        if (r.getSsid() == null || ObjectUtils.equal(ssid, r.getSsid())) {
                                            r.setWifiState(wifiState);
                                            if(shouldRunSpeedTest(r.getSpeedTest())) {
                                                startSpeedTest(false);
                                            }
                                            else {
                                                completeRequest();
                                            }

                                        } else {


                                            // The request is connected to a different SSID. It
                                            // fails only after the attempt has started (busy), and
                                            // the supplicant reason picks the status. Before that
                                            // the state is only recorded. A busy request with any
                                            // other reason stays open.
                                            if(r.isBusy()) {
                                                if (reason == WifiManager.ERROR_AUTHENTICATING) {
                                                    // connect() sets autoReconnect to false when
                                                    // connectToNetwork returns 2, so such requests get
                                                    // ERR_AUTHENTICATE instead of the CONFIG variant.
                                                    if (null != r.getAutoReconnect() && r.getAutoReconnect()) {
                                                        fail(ConnectStatus.ERR_AUTHENTICATE_CONFIG);
                                                    }else {
                                                        fail(ConnectStatus.ERR_AUTHENTICATE);
                                                    }
                                                } else if (reason == 0) {
                                                    fail(ConnectStatus.ERR_REQUEST);
                                                }

                                            }else{
                                                r.setWifiState(wifiState);
                                            }
                                        }
                                    } else if (wifiState == WifiState.WAIT_NETWORK) {
                                        if (r.getSsid() == null || ObjectUtils.equal(ssid, r.getSsid())) {
                                            // updateAll also passes null for speed and secure, so
                                            // any earlier speed-test result is cleared once a new
                                            // attempt is seen.
                                            if (parcel.updateAll(ssid, bssid, ConnectStatus.CONNECTING, null, null)) {
                                                stateSubject.onNext(parcel);
                                            }
                                            r.setWifiState(wifiState);
                                        } else {
                                            fail(ConnectStatus.ERR_REQUEST);
                                        }

                                    } else if (wifiState == WifiState.READY) {
                                        // Publishes the SSID and BSSID of the request, not the
                                        // ones observed, because the observed values may still
                                        // belong to the previous network.
                                        if (parcel.updateAll(r.getSsid(), r.getBssid(), ConnectStatus.CONNECTING, null, null)) {
                                            stateSubject.onNext(parcel);
                                        }
                                        r.setWifiState(wifiState);

                                    } else if (wifiState == WifiState.CONNECTING) {
                                        if (parcel.updateAll(r.getSsid(), r.getBssid(), ConnectStatus.CONNECTING, null, null)) {
                                            stateSubject.onNext(parcel);
                                        }
                                        r.setWifiState(wifiState);
                                        // Busy marks that the attempt has begun. From then on,
                                        // CONNECTED to another SSID or DISCONNECTED counts as a
                                        // failure.
                                        if(!r.isBusy()){
                                            r.setBusy(true);
                                        }

                                    } else if (wifiState == WifiState.DISCONNECTED) {
                                        // With a null SSID, every DISCONNECTED after dispatch
                                        // fails the request. Example: reason ERROR_AUTHENTICATING
                                        // with autoReconnect null gives ERR_AUTHENTICATE, reason 0
                                        // gives ERR_REQUEST, and any other reason gives
                                        // ERR_TIMEOUT.
                                        if (null == r.getSsid()) {
                                            if (reason == WifiManager.ERROR_AUTHENTICATING) {
                                                if (null != r.getAutoReconnect() && r.getAutoReconnect()) {
                                                    fail(ConnectStatus.ERR_AUTHENTICATE_CONFIG);
                                                } else {
                                                    fail(ConnectStatus.ERR_AUTHENTICATE);
                                                }
                                            } else if (reason == 0) {
                                                fail(ConnectStatus.ERR_REQUEST);
                                            } else

                                                fail(ConnectStatus.ERR_TIMEOUT);
                                        } else {
                                            // For a named SSID, the first DISCONNECTED is taken as
                                            // the old network dropping, so it starts the attempt
                                            // instead of failing it.
                                            if (!r.isBusy()) {
                                                if (parcel.updateAll(r.getSsid(), r.getBssid(), ConnectStatus.CONNECTING, null, null)) {
                                                    stateSubject.onNext(parcel);
                                                }
                                                r.setWifiState(wifiState);
                                                r.setBusy(true);

                                            } else {
                                                if (reason == WifiManager.ERROR_AUTHENTICATING) {
                                                    if (null != r.getAutoReconnect() && r.getAutoReconnect()) {
                                                        fail(ConnectStatus.ERR_AUTHENTICATE_CONFIG);
                                                    } else {
                                                        fail(ConnectStatus.ERR_AUTHENTICATE);
                                                    }
                                                } else if (reason == 0) {
                                                    fail(ConnectStatus.ERR_REQUEST);
                                                }

                                            }
                                        }
                                    }

                                }
                            } else {

                                // The request has not been dispatched yet. This happens when
                                // processCurrentRequest found READY or WAIT_NETWORK and waited, so
                                // the next state change decides here.
                                if (ObjectUtils.notEqual(currentRequest.getWifiState(), wifiState)) {
                                    if (wifiState == WifiState.CONNECTED) {
                                        if (r.getSsid() == null) {
                                            completeRequest();
                                        } else {
                                            if (ssid.equals(r.getSsid())) {
                                                // A hidden network is always connected to again,
                                                // even when the SSID already matches.
                                                if (r.getHidden().equals(Boolean.FALSE)) {
                                                    r.setWifiState(wifiState);
                                                    if(shouldRunSpeedTest(r.getSpeedTest())) {
                                                        startSpeedTest(false);
                                                    }
                                                    else {
                                                        completeRequest();
                                                    }
                                                } else {
                                                    connect(r);
                                                }
                                            } else {
                                                connect(r);
                                                r.setWifiState(wifiState);
                                            }
                                        }
                                    } else {

                                        // A null-SSID request reconnects only from DISCONNECTED.
                                        // Any other state means there is nothing to do, so it
                                        // completes.
                                        if (r.getSsid() == null) {
                                            if (wifiState == WifiState.DISCONNECTED) {
                                                connectWithoutSsid();


                                            } else {
                                                completeRequest();
                                            }
                                        } else {
                                            connect(r);
                                            r.setWifiState(wifiState);
                                        }
                                    }
                                }
                            }
                        } else if (currentRequest instanceof DisconnectRequest) {
                            if (currentRequest.isConnected()) {
                                if (ObjectUtils.notEqual(currentRequest.getWifiState(), wifiState)) {

                                    // A disconnect request completes as soon as the state is no
                                    // longer an active connection.
                                    if (!SimpleWifiState.WifiStateMonitor.isConnectionActive(wifiState)) {
                                        completeRequest();
                                    } else {
                                        currentRequest.setWifiState(wifiState);

                                    }
                                }
                            }
                        }
                    } else {

                        // With no request, a connection made elsewhere updates the parcel without
                        // emitting it. Subscribers see the change with the next emission. The
                        // speed test here follows speedTestDefault alone.
                        if (wifiState == WifiState.CONNECTED) {
                            parcel.updateAll(ssid, bssid, ConnectStatus.CONNECTED, null, null);

                            if(shouldRunSpeedTest(null)) {
                                startSpeedTest(false);
                            }
                        }
                    }

                    // On disconnect, removes every network this Connector added, except the SSID
                    // the current connect request targets. The loop runs over a copy because the
                    // set is changed inside it. An SSID stays in the set if removeNetwork returns
                    // false, so it is tried again on the next DISCONNECTED.
                    if (wifiState == WifiState.DISCONNECTED) {
                        List<String> clone = new ArrayList<String>(dispatchedSsids);
                        if (null != clone) {
                            for (String ssid : clone) {
                                if (null != ssid) {
                                    if (null == currentRequest
                                            || !(currentRequest instanceof ConnectRequest)
                                            || null == ((ConnectRequest) currentRequest).getSsid()
                                            || !ssid.equals(((ConnectRequest) currentRequest).getSsid())) {


                                        if (WifiUtils.removeNetwork(context, ssid)) {
                                            dispatchedSsids.remove(ssid);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    };



    /**
     * Mirror of the latest monitor snapshot. onNext writes it under the lock, and the request and
     * speed-test methods read it.
     */
    private WifiState wifiState;
    private String ssid;
    private String bssid;
    private Network network;
    private Integer reason;


    /**
     * At most one speed test exists at a time, and these two fields are set and cleared together.
     */
    private Subscription speedTestSubscription = null;

    private SpeedTestTask speedTest = null;


    /**
     * Seeds the mirror fields from the monitor before subscribing, so a request made before the
     * first update still sees a state. The 101 passed to super is used as it stands.
     */
    public Connector(Context context, WifiStateMonitor stateMonitor) {
        super (101);

        parcel = new ConnectorState.ConnectorStateParcel();
        stateSubject = new SubjectHolder<ConnectorState.ConnectorStateParcel>(rx.subjects.BehaviorSubject.create()) { };

        this.context = context;
        this.wifiStatus = stateMonitor;
        this.wifiState = stateMonitor.getState();
        this.ssid = stateMonitor.getSsid();
        this.bssid = stateMonitor.getBssid();
        this.network = stateMonitor.getNetwork();
        this.reason = stateMonitor.getSupplicantError();
        this.onStart();

    }

    /**
     * Sends the error to the current request and publishes the status, then promotes and starts
     * the queued one, and only then unsubscribes the failed one.
     */
    private void fail(Connector.ConnectStatus status) {
        // Snapshot of the failed request, kept because currentRequest is reassigned below.
        if (null != currentRequest) {
            RequestBase req = currentRequest;
            currentRequest.onError(new Throwable(null != status ? status.name() : "Unknown"));

            // The failure status is published before the queued request starts, so the queued
            // request's own updates come after it.
            if (req instanceof ConnectRequest) {
                ConnectRequest r = (ConnectRequest)req;
                // A null-SSID request publishes the observed network rather than its own empty
                // target.
                if (null == r.getSsid()) {
                    if (parcel.updateIfChanged(ssid, bssid, status)) {
                        stateSubject.onNext(parcel);
                    }
                }
                else {
                    if (parcel.updateIfChanged(r.getSsid(), r.getBssid(), status)) {
                        stateSubject.onNext(parcel);
                    }
                }
            }
            else if (req instanceof DisconnectRequest) {
                if (parcel.updateIfChanged(null, null, status)) {
                    stateSubject.onNext(parcel);
                }
            }

            currentRequest = nextRequest;
            nextRequest = null;
            processCurrentRequest();

            // Unsubscribes only after the queued request has started.
            req.unsubscribe();
        }
        else if ((status == ConnectStatus.ERR_SPEED_TEST_TIMEOUT)
                 || (status == ConnectStatus.ERR_SPEED_TEST_BAD_RES)
                 || (status == ConnectStatus.ERR_SPEED_TEST_EXCEPTION)) {
            if (parcel.updateIfChanged(ssid, bssid, status)) {
                stateSubject.onNext(parcel);
            }
        }
    }

    /**
     * Dispatches a connect to a named SSID. It marks the request dispatched, calls
     * connectToNetwork and reacts to the result code. Codes 1 and 3 fail the request, and 3 also
     * removes a network this Connector added. Any other code publishes CONNECT and arms the
     * optional timeout.
     */
    private void connect(ConnectRequest req) {
        // Checked before connectToNetwork runs, so the set holds only SSIDs that had no
        // configuration beforehand.
        if (!WifiUtils.isNetworkConfigured(context, req.getSsid())) {
            dispatchedSsids.add(req.getSsid());
        }

        currentRequest.setConnected(true);
        currentRequest.setWifiState(wifiState);
        int result = WifiUtils.connectToNetwork(context, req.getSsid(), req.getCapabilities(), req.getPassphrase());
        if ((result == 1) || (result == 3)) {
            // fail() has already promoted the queued request here. The cleanup below uses req, so
            // it still targets the failed SSID.
            fail(ConnectStatus.ERR_CONNECT);
            if (result == 3) {
                if (dispatchedSsids.contains(req.getSsid())) {
                    if (WifiUtils.removeNetwork(context, req.getSsid())) {
                        dispatchedSsids.remove(req.getSsid());
                    }
                }
            }
        }
        else {
            if (parcel.updateIfChanged(req.getSsid(), req.getBssid(), ConnectStatus.CONNECT)) {
                stateSubject.onNext(parcel);
            }
            if (result == 2) {
                req.setAutoReconnect(false);
            }

            // Single-shot timer on the main thread, stored on the request with setSubscription.
            // When it completes, the request fails with ERR_TIMEOUT if it is still current, has
            // the same SSID and has not reached CONNECTED. In that case the network is also
            // disconnected and removed.
            if (null != timeoutMs) {
                final String requestSsid = ((ConnectRequest)currentRequest).getSsid();
                currentRequest.setSubscription(Observable.timer(timeoutMs, TimeUnit.MILLISECONDS)
                                                         .observeOn(AndroidSchedulers.mainThread())
                                                         .subscribe(new BaseSubscriber<Long>() {
                                                                        @Override
                                                                        public void onCompleted() {
                                                                            // The SSID check stops a timer left from an earlier
                                                                            // request from failing a later request for a
                                                                            // different network.
                                                                            if (null !=  currentRequest && (currentRequest instanceof ConnectRequest)
                                                                                && ((ConnectRequest)currentRequest).getSsid().equals(requestSsid)
                                                                                && ((ConnectRequest)currentRequest).getWifiState() != WifiState.CONNECTED) {
                                                                                WifiUtils.disconnectFromNetwork(context, ((ConnectRequest) currentRequest).getSsid());
                                                                                if (dispatchedSsids.contains(requestSsid)) {
                                                                                    if (WifiUtils.removeNetwork(context, requestSsid)) {
                                                                                        dispatchedSsids.remove(requestSsid);
                                                                                    }
                                                                                }

                                                                                fail(ConnectStatus.ERR_TIMEOUT);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onError(Throwable e) {
                                                                            Log.e("Connector", null != e && null != e.getMessage()
                                                                                                             ? e.getMessage() : "null");

                                                                            if (null != currentRequest) {
                                                                                // Unlike onCompleted, this path compares with the
                                                                                // observed ssid field rather than requestSsid.
                                                                                if (currentRequest instanceof ConnectRequest && ((ConnectRequest)currentRequest).getSsid().equals(ssid)) {
                                                                                    WifiUtils.disconnectFromNetwork(context, ((ConnectRequest) currentRequest).getSsid());
                                                                                }
                                                                                if (dispatchedSsids.contains(ssid)) {
                                                                                    if (WifiUtils.removeNetwork(context, ssid)) {
                                                                                        dispatchedSsids.remove(ssid);
                                                                                    }
                                                                                }

                                                                                fail(ConnectStatus.ERR_TIMEOUT);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onNext(Long aLong) {
                                                                        }
                                                                    }));
            }
        }
    }

    /**
     * Dispatches a disconnect. After a successful call the request stays open until wifiListener
     * sees an inactive state.
     */
    private void disconnect(DisconnectRequest req) {
        if (!WifiUtils.disconnectFromNetwork(context, null)) {
            fail(ConnectStatus.ERR_DISCONNECT);
        }
        else {
            currentRequest.setConnected(true);
            currentRequest.setWifiState(wifiState);
        }
    }

    /**
     * Starts a speed test for the observed network. A test already running for the same SSID and
     * BSSID is kept. One for another network is cancelled and replaced. With no test running and
     * force false, a known speed of 0 or less in the parcel skips the test. For example, speed 0.0
     * returns at once. Every call in this class passes false.
     */
    private void startSpeedTest(boolean force) {
        if (null != speedTest) {
            if (speedTest.getBssid().equals(bssid) && speedTest.getSsid().equals(ssid)) {
                return;
            }
            speedTestSubscription.unsubscribe();
            speedTest.cancel(true);
            speedTest.close();
            speedTestSubscription = null;
        }
        else if (!force && (parcel.getSpeed() != null) && (parcel.getSpeed() <= 0)) {
            return;
        }

        // Captures network, bssid, ssid and speedTestHost at this moment, so later changes do not
        // affect a running test.
        speedTest = new SpeedTestTask(pingHost,
                pingPort,
                bufferSize,
                network,
                bssid,
                ssid,
                Connector.speedTestHost);

        speedTestSubscription = speedTest.subscribe(pingRequest, new BaseSubscriber<SpeedResult>() {
            // Holds the last value from onNext. The initial SSID and BSSID are taken when the
            // subscriber is created, which is when the test starts.
            private SpeedResult speedResult = null;
            private String initialBssid = null;
            private String initialSsid = null;

            {
                this.initialBssid = bssid;
                this.initialSsid = ssid;
            }

            @Override
            public void onCompleted() {
                // The result counts only if Wi-Fi is still CONNECTED and the result's BSSID matches
                // the current bssid. Otherwise the request stays open.
                lock.lock();
                try {
                    if (wifiState == WifiState.CONNECTED) {
                        if (null != speedResult) {
                            if (ObjectUtils.equal(bssid,speedResult.getBssid())) {
                                // A complete result sets secure to true and clears speed.
                                // Otherwise secure becomes false and the measured speed is stored.
                                // completeRequest then publishes COMPLETE when speed is non-null
                                // and CONNECTED otherwise. Example: incomplete result with speed
                                // 12.5 gives COMPLETE, and a complete result gives CONNECTED.
                                // Neither update emits on its own.
                                if (speedResult.isComplete()) {
                                    updateSecure(speedResult.isComplete());
                                } else {
                                    updateSecure(false);
                                    updateSpeed(speedResult.getSpeed());
                                }
                                completeRequest();
                            }
                            // The host for later tests comes from this result even when the BSSID did
                            // not match.
                            Connector.speedTestHost = speedResult.getAddress();
                        }
                        else {
                            fail(ConnectStatus.ERR_SPEED_TEST_BAD_RES);
                        }
                    }
                    // Cleanup runs whether or not Wi-Fi is still connected, which frees the slot
                    // for the next startSpeedTest.
                    if (null != speedTest) {
                        speedTest.close();
                    }

                    speedTest = null;
                    speedTestSubscription = null;

                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("ReactiveX.Subscriber", null != e && null != e.getMessage() ? e.getMessage() : "null");
                if (null != e) {
                    e.printStackTrace();
                }

                lock.lock();
                try {
                    if (null != speedTest) {
                        speedTest.close();
                    }
                    speedTest = null;
                    speedTestSubscription = null;
                    // Errors are reported only while Wi-Fi is still connected to the same SSID and
                    // BSSID as when the test began. Otherwise they are dropped. The status comes
                    // from the message text. Example: a message containing "Speed Test Timeout"
                    // gives ERR_SPEED_TEST_TIMEOUT, and a null message gives
                    // ERR_SPEED_TEST_BAD_RES.
                    if (wifiState == WifiState.CONNECTED){
                        if (ObjectUtils.equal(initialBssid, bssid)
                                && ObjectUtils.equal(initialSsid, ssid)) {
                            if ((null == e) || (null == e.getMessage())) {
                                fail(ConnectStatus.ERR_SPEED_TEST_BAD_RES);
                            }
                            else if (e.getMessage().contains("Speed Test Bad Status")
                                || e.getMessage().contains("Speed Test Invalid Content")) {
                                fail(ConnectStatus.ERR_SPEED_TEST_BAD_RES);
                            }
                            else if (e.getMessage().contains("Speed Test Timeout")) {
                                fail(ConnectStatus.ERR_SPEED_TEST_TIMEOUT);
                            }
                            else {
                                fail(ConnectStatus.ERR_SPEED_TEST_EXCEPTION);
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onNext(SpeedResult speedResult) {
                this.speedResult = speedResult;
            }
        });
    }

    /**
     * The request's own flag wins. Example: null falls back to speedTestDefault, and false skips
     * the test even when the default is true.
     */
    private boolean shouldRunSpeedTest(Boolean requestValue) {
        if (null != requestValue) {
            return requestValue;
        }
        return speedTestDefault;
    }

    /**
     * Completes the current request, publishes CONNECTED, or COMPLETE when a speed is known, and
     * then promotes and starts the queued request.
     */
    private void completeRequest() {
        if (null != currentRequest) {
            RequestBase req = currentRequest;
            currentRequest.onCompleted();
            if (currentRequest instanceof ConnectRequest) {
                if (null != parcel.getSpeed()) {
                    if (parcel.updateIfChanged(ssid, bssid, ConnectStatus.COMPLETE)) {
                        stateSubject.onNext(parcel);
                    }
                }
                else {
                    if (parcel.updateIfChanged(ssid, bssid, ConnectStatus.CONNECTED)) {
                        stateSubject.onNext(parcel);
                    }
                }
            }

            currentRequest = nextRequest;
            nextRequest = null;
            processCurrentRequest();

            req.unsubscribe();
        }
        else {
            // With no request this emits every time, even when nothing changed. That is the only
            // path where speed or secure changes from a request-less test are pushed.
            parcel.updateIfChanged(ssid, bssid, ConnectStatus.COMPLETE);
            stateSubject.onNext(parcel);
        }
    }

    /**
     * Asks the system to reconnect to any network for a null-SSID request. The parcel's SSID and
     * BSSID are cleared while the status goes to CONNECT.
     */
    private void connectWithoutSsid() {
        currentRequest.setConnected(true);
        currentRequest.setWifiState(wifiState);
        if (WifiUtils.reconnectWifi(context)) {
            if (parcel.updateIfChanged(null, null, ConnectStatus.CONNECT)) {
                stateSubject.onNext(parcel);
            }

            // The timer fails the request only if Wi-Fi is still DISCONNECTED when it fires. Any
            // other state is left for wifiListener to resolve.
            if (null != timeoutMs) {
                currentRequest.setSubscription(Observable.timer(timeoutMs, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseSubscriber<Long>() {
                                       @Override
                                       public void onCompleted() {
                                           if (null !=  currentRequest && (currentRequest instanceof ConnectRequest)
                                                   && ((ConnectRequest)currentRequest).getSsid() == null)
                                           {

                                               if (wifiState == WifiState.DISCONNECTED) {
                                                   WifiUtils.disconnectFromNetwork(context, null);
                                                   fail(ConnectStatus.ERR_TIMEOUT);
                                               }
                                           }
                                       }

                                       @Override
                                       public void onError(Throwable e) {
                                           Log.e("Connector", null != e && null != e.getMessage()
                                                   ? e.getMessage() : "null");

                                           if (null != currentRequest) {
                                               if (currentRequest instanceof ConnectRequest
                                                   && ((ConnectRequest)currentRequest).getSsid() == null)
                                               {
                                                   if (wifiState == WifiState.DISCONNECTED) {
                                                       WifiUtils.disconnectFromNetwork(context, null);
                                                       fail(ConnectStatus.ERR_TIMEOUT);
                                                   }
                                               }
                                           }
                                       }

                                       @Override
                                       public void onNext(Long aLong) {
                                       }
                                   }));
            }
        }
        else {
            fail(ConnectStatus.ERR_CONNECT);
        }
    }

    /**
     * Starts whatever request is current. A null currentRequest matches neither branch and does
     * nothing.
     */
    private void processCurrentRequest() {
        if (currentRequest instanceof ConnectRequest) {
            ConnectRequest req = (ConnectRequest)currentRequest;
            if (null == req.getSsid()) {
                if (wifiState == WifiState.DISCONNECTED) {
                    connectWithoutSsid();
                }else{
                    completeRequest();
                }
            }
            else {
                if (wifiState == WifiState.CONNECTED) {
                    // A hidden network, or a different observed SSID, causes a new connect.
                    if (req.getHidden().equals(Boolean.FALSE) && ObjectUtils.equal(ssid, req.getSsid())) {
                        // A speed test runs only when no earlier result exists, that is when both
                        // speed and secure are null. Otherwise the request completes at once.
                        if (shouldRunSpeedTest(req.getSpeedTest())
                            && (parcel.getSpeed() == null)
                            && (parcel.getSecure() == null)) {
                            startSpeedTest(false);
                        }
                        else{
                            completeRequest();
                        }
                    } else {
                        connect(req);
                    }
                }
                else if (wifiState == WifiState.READY || wifiState == WifiState.WAIT_NETWORK) {
                    // No dispatch here. wifiListener's not-dispatched branch acts on the next
                    // state change.
                    Log.v("Connector", "currState==SimpleWifiState.State.READY or WAIT_NETWORK");
                } else {
                    connect(req);
                }

            }
        }
        else if (currentRequest instanceof DisconnectRequest) {
            if (SimpleWifiState.WifiStateMonitor.isConnectionActive(wifiState)) {
                disconnect((DisconnectRequest)currentRequest);
            }
            else {
                completeRequest();
            }
        }
    }

    /**
     * Makes the request current if the slot is empty, queues it otherwise, and replaces any queued
     * request. Example: with A current and B queued, C makes B receive an error and be
     * unsubscribed, and C is queued. A request equal to the current or queued one is only logged,
     * and null is returned.
     */
    public Subscription request(RequestBase request) {
        RequestSubscription subscription = null;
        lock.lock();
        try {
            if (null == currentRequest) {
                currentRequest = request;
                subscription = new RequestSubscription(this, request);
                if (currentRequest instanceof ConnectRequest) {
                    ConnectRequest req = (ConnectRequest)currentRequest;
                    if (parcel.updateIfChanged(req.getSsid(), req.getBssid(), ConnectStatus.WAIT)) {
                        stateSubject.onNext(parcel);
                    }
                }

                processCurrentRequest();
            }
            else if (null == nextRequest) {
                if (!ObjectUtils.equal(currentRequest, request)) {
                    nextRequest = request;
                    subscription = new RequestSubscription(this, request);
                }
                else {
                    Log.e("Connector", "current==request");
                }
            }
            else {
                if (!ObjectUtils.equal(nextRequest, request)) {
                    nextRequest.onError(new Throwable("the other request is dispatched."));
                    nextRequest.unsubscribe();

                    nextRequest = request;
                    subscription = new RequestSubscription(this, request);
                }
                else {
                    Log.e("Connector", "next==request");
                }
            }
        } finally {
            lock.unlock();
        }
        return subscription;
    }

    @Override
    public void onStart() {
        wifiStatus.subscribe(wifiListener);
    }

    /**
     * Affects only connect attempts dispatched after this call, because the timer is armed at
     * dispatch.
     */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void onResult(BaseSubscriber subscriber, Throwable error) {
        if ((subscriber instanceof ConnectRequest) || (subscriber instanceof DisconnectRequest)) {
            if (currentRequest == subscriber) {
                if (null != error) {
                    currentRequest.onError(error);
                    currentRequest.unsubscribe();
                }
                currentRequest = nextRequest;
                nextRequest = null;
                processCurrentRequest();
            }
            else if (nextRequest == subscriber) {
                if (null != error) {
                    nextRequest.onError(error);
                }
                nextRequest = null;
            }
            else {
                Log.v("Connector", "(current==subscriber)==false && (next==subscriber)==false");
            }
        }
        else {
            if (null != currentRequest) {
                Log.v("Connector", "(subscriber instanceof Requests.Connect)==false");
            }
        }
    }

    public void setSpeedTestDefault(Boolean value) {
        speedTestDefault = value;
    }

    public boolean updateSpeed(Double speed) {
        // Uses the non-short-circuit | so both setters always run. The result is true if either
        // value changed. Example: speed 3.0 replacing null, with secure already false, returns
        // true.
        return parcel.setSpeed(speed) | parcel.setSecure(false);
    }

    @Override
    public void onEnd() {
        wifiListener.unsubscribe();
    }

    /**
     * Setting secure always clears speed, so the parcel holds one kind of result at a time.
     */
    public boolean updateSecure(Boolean value) {
        return parcel.setSecure(value) | parcel.setSpeed(null);
    }


    public SubjectHolder<ConnectorState.ConnectorStateParcel> getStateSubject() {
        return stateSubject;
    }

}

/*
 * Holds one process-wide controller that turns platform Wi-Fi events into layered observable state
 * and offers thin getters and request methods over it. init builds the instance, whose constructor
 * runs initialize. initialize creates three low-level holders (supplicant, network, wifi) and
 * feeds them into a SimpleWifiState monitor. It then registers a network callback and a broadcast
 * receiver that push platform events into those holders. A Connector and a CompactWifiStateSubject
 * are layered on top, and an internal subscriber caches the compact subject's latest parcel so the
 * getters can answer at once. release tears the chain down again.
 */
package io.evnera.absolut.wificontroller;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.wificontroller.compactWifiState.CompactWifiState;
import io.evnera.absolut.wificontroller.connectivity.ConnectivityRegistrar;
import io.evnera.absolut.wificontroller.connectivity.WifiStateReceiver;
import io.evnera.absolut.wificontroller.connector.Connector;
import io.evnera.absolut.wificontroller.connector.ConnectRequests;
import io.evnera.absolut.wificontroller.simpleWifiState.Network;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;
import io.evnera.absolut.wificontroller.simpleWifiState.Supplicant;
import io.evnera.absolut.wificontroller.simpleWifiState.Wifi;

import java.util.List;

public class WifiController {
    /**
     * Set only by init; each call to init replaces it with a newly wired controller.
     */
    private static WifiController instance = null;

    /**
     * Kept so release unregisters the receiver and callback with the same context they were
     * registered with.
     */
    private Context context;
    private ConnectivityRegistrar connectivity = null;
    private WifiStateReceiver stateReceiver = null;

    /**
     * The receiver writes into all three holders, while the network callback writes only into
     * wifi.
     */
    private Supplicant.SupplicantHolder supplicant = null;
    private Network.NetworkHolder network = null;
    private Wifi.WifiMonitor wifi = null;

    /**
     * Combines the three holders' listener events into one observable state, which feeds both the
     * connector and the compact state.
     */
    private SimpleWifiState.WifiStateMonitor simpleWifi = null;
    private Connector connector = null;
    private CompactWifiState.CompactWifiStateSubject compactState = null;
    /**
     * Stays null until the compact subject first emits, so the getters that read it return null
     * until then.
     */
    private CompactWifiState.CompactWifiStateParcel compactParcel = null;

    /**
     * Because initialize runs here, the controller is fully wired and registered by the time init
     * returns.
     */
    private WifiController(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Initialize with context before calling
     */
    public static WifiController getInstance() {
        // Calling getInstance before init throws IllegalStateException rather than returning null.
        if (instance == null) {
            throw new IllegalStateException("WifiController is not initialized");
        }
        return instance;
    }

    /**
     * Initialize static Factory with context
     */
    public static void init(Context context) {
        instance = new WifiController(context);
    }

    /**
     * Initialize all internal components
     */
    public void initialize() {

        // The holders must exist before the receiver and callback are built, because those objects
        // dispatch straight into them.
        supplicant = new Supplicant.SupplicantHolder();
        network = new Network.NetworkHolder();
        wifi = new Wifi.WifiMonitor();

        // SIMPLE WIFI STATE //
        simpleWifi = new SimpleWifiState.WifiStateMonitor(context);
        // add listeners
        supplicant.setListener(simpleWifi.getSupplicantListener());
        // Listeners are attached before the receiver and callback are registered, so events
        // delivered after registration already reach simpleWifi.
        network.setListener(simpleWifi.getNetworkListener());
        wifi.setListener(simpleWifi.getWifiListener());
        // register Network Callback
        connectivity = new ConnectivityRegistrar(wifi);
        // The callback is limited to unrestricted Wi-Fi networks and only updates wifi.
        connectivity.register(context);
        // register Wifi Broadcast Receiver
        stateReceiver = new WifiStateReceiver(wifi, network, supplicant);
        // The receiver maps Wi-Fi broadcasts onto the wifi, network and supplicant holders.
        stateReceiver.register(context);

        // CONNECTOR with speed verification support
        connector = new Connector(context, simpleWifi);

        // COMPACT WIFI STATE
        compactState = new CompactWifiState.CompactWifiStateSubject(context);
        // The compact subject merges two streams: the simple Wi-Fi state and the connector state
        // parcels.
        simpleWifi.subscribe(compactState.getSimpleWifiObserver());
        connector.getStateSubject().subscribe(compactState.getConnectorObserver());
        // This internal subscriber keeps the latest compact parcel, which backs getEnabled,
        // getSsid, getBssid and getSpeed.
        compactState.subscribe(new Reactive.BaseSubscriber<CompactWifiState.CompactWifiStateSubject>() {
            private String tag = "onCompactStateChanged";

            @Override
            public void onCompleted() {
                Log.e(tag, "COMPLETE");
            }

            @Override
            public void onNext(CompactWifiState.CompactWifiStateSubject subject) {
                // The parcel is read from the subject on each emission because the subject can
                // swap its parcel object, for example when it publishes a connector error.
                compactParcel = subject.getParcel();
            }

            @Override
            public void onError(Throwable throwable) {
                // A null throwable or a missing message is logged as the text "null".
                Log.e(tag, (throwable == null || throwable.getMessage() == null) ? "null" : throwable.getMessage());
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /*
    *
    * Connection status wrapper methods
    *
    * */
    @SuppressWarnings("unused")
    public void observeWifiState(Reactive.BaseSubscriber<Wifi.WifiBoolState> callback) {
        // WifiStateReceiver sets this boolean state from scan-result broadcasts, using the
        // results-updated flag.
        wifi.getWifiBoolState().subscribe(callback);
    }

    @SuppressWarnings("unused")
    public void observeWifiEvents(Reactive.BaseSubscriber<Wifi.WifiIntState> callback) {
        // WifiStateReceiver writes each new RSSI from RSSI broadcasts into this integer state.
        wifi.getWifiIntState().subscribe(callback);
    }

    @SuppressWarnings("deprecation")
    public List<ScanResult> getScanResults() {
        // This queries WifiManager on every call and does not read any of the observed state.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getScanResults();
    }

    @SuppressWarnings("unused")
    public void observeSimpleWifiState(Reactive.BaseSubscriber<SimpleWifiState.WifiStateMonitor> callback) {
        simpleWifi.subscribe(callback);
    }

    @SuppressWarnings("unused")
    public Boolean getEnabled() {
        // Returns null before the first compact emission, and also while the parcel's enabled flag
        // is still unset.
        return compactParcel == null ? null : compactParcel.getEnabled();
    }

    @SuppressWarnings("unused")
    public void observeCompactWifiState(Reactive.BaseSubscriber<CompactWifiState.CompactWifiStateSubject> callback) {
        compactState.subscribe(callback);
    }

    @SuppressWarnings("unused")
    public String getSsid() {
        // This comes from the compact parcel, so it can hold the connector's target SSID and stays
        // frozen while Wi-Fi is disabled.
        return compactParcel == null ? null : compactParcel.getSsid();
    }

    public String getCurrentSsid() {
        // Unlike getSsid, this reads the simple monitor directly and returns null after release.
        return simpleWifi == null ? null : simpleWifi.getSsid();
    }

    @SuppressWarnings("unused")
    public String getBssid() {
        return compactParcel == null ? null : compactParcel.getBssid();
    }

    @SuppressWarnings("unused")
    public SimpleWifiState.WifiState getWifiState() {
        // Returns null once release has cleared simpleWifi.
        return simpleWifi == null ? null : simpleWifi.getState();
    }

    @SuppressWarnings("unused")
    public Double getSpeed() {
        // The compact parcel sets speed from the connector's COMPLETE state and clears it to null
        // on most other transitions.
        return compactParcel == null ? null : compactParcel.getSpeed();
    }

    /**
     * Passes a connect request to the connector
     * @param request the connect request
     */
    @SuppressWarnings("unused")
    public void connect(ConnectRequests.ConnectRequest request) {
        // The connector handles the request and reports progress through its state subject, which
        // the compact state observes.
        connector.request(request);
    }

    /**
     * Passes a disconnect request to the connector
     */
    @SuppressWarnings("unused")
    public void disconnect(ConnectRequests.DisconnectRequest request) {
        connector.request(request);
    }

    /**
     * Passes the given value to the connector's timeout setting
     */
    @SuppressWarnings("unused")
    public void setConnectorTimeout(int timeoutMs) {
        // The value is in milliseconds, as the parameter name shows.
        connector.setTimeout(timeoutMs);
    }

    /**
     * Sets the connector's default speed test mode
     * @param speedTest
     */
    public void setSpeedTestDefault(boolean speedTest) {
        connector.setSpeedTestDefault(speedTest);
    }

    /**
     * Teardown order: the broadcast receiver and the network callback are unregistered first, so
     * no further broadcast or callback reaches a holder that has already been released. Every
     * field is set to null, so calling release twice is harmless.
     */
    public void release() {

        if (stateReceiver != null) {
            stateReceiver.unregister(context);
            stateReceiver = null;
        }

        if (connectivity != null) {
            connectivity.unregister(context);
            connectivity = null;
        }

        if (supplicant != null) {
            supplicant.release();
            supplicant = null;
        }

        if (network != null) {
            network.release();
            network = null;
        }

        if (wifi != null) {
            wifi.release();
            wifi = null;
        }

        // The monitor is released only after all three holders that feed its listeners have been
        // released.
        if (simpleWifi != null) {
            simpleWifi.release();
            simpleWifi = null;
        }

        // The connector is ended last, after the state it was built on has been released.
        if (connector != null) {
            connector.onEnd();
            connector = null;
        }
    }
}

/*
 * Derives one wifi connection state from three inputs: supplicant state reports, wifi enable and
 * identity reports, and the availability of an android.net.Network. WifiStateMonitor reads the
 * current WifiManager state once at construction. After that, its supplicant and wifi subscribers
 * feed updates into a shared SimpleWifiStateParcel while holding the parcel's lock. The parcel's
 * methods perform the transitions and report whether anything changed, and the monitor re-emits
 * itself on its BehaviorSubject only after a change. The state moves from DISCONNECTED through
 * CONNECTING to READY or WAIT_NETWORK, and reaches CONNECTED once a network object is known.
 */
package io.evnera.absolut.wificontroller.simpleWifiState;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.util.ObjectUtils;
import io.evnera.absolut.log.Logger;

public class SimpleWifiState {
//  ///////////////////////////////////////////////////////////////////////////////////////////////
//  CONSTRUCTORS
//  ///////////////////////////////////////////////////////////////////////////////////////////////
    public SimpleWifiState() {}

//  ///////////////////////////////////////////////////////////////////////////////////////////////
//  PRIVATE METHODS
//  ///////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean isIdle(SupplicantState state){
        if(state == SupplicantState.DISCONNECTED
                || state == SupplicantState.INTERFACE_DISABLED
                || state == SupplicantState.INACTIVE
                || state == SupplicantState.SCANNING){
            return true;
        }else {
            return false;
        }

    }

//  ///////////////////////////////////////////////////////////////////////////////////////////////
//  INTERNAL CLASSES
//  ///////////////////////////////////////////////////////////////////////////////////////////////
    public enum WifiState {
        DISCONNECTED,
        CONNECTING,
        READY,
        WAIT_NETWORK,
        CONNECTED
    }


    /**
     * Mutable wifi state shared by the monitor. Apart from setWifiEnabled and setSupplicantError,
     * every mutator returns false without changing anything while wifi is disabled. Each mutator
     * returns true only when it changed a value.
     */
    public static class SimpleWifiStateParcel implements Parcelable {
        @Expose
        private WifiState       state       = WifiState.DISCONNECTED;

        @Expose
        private Boolean         wifiEnabled = null;

        @Expose
        private String          bssid       = null;

        @Expose
        private String          ssid        = null;

        /**
         * 0 means no error. The monitor stores a non-zero code only on its authentication-error
         * path.
         */
        @Expose
        private Integer         supplicantError = null;

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      CONSTRUCTORS
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public SimpleWifiStateParcel() {}

        /**
         * Must read in the order writeToParcel writes. A null wifiEnabled comes back as false, and
         * a null supplicantError as 0.
         */
        public SimpleWifiStateParcel(Parcel in) {
            state           = WifiState.valueOf(in.readString());
            wifiEnabled     = in.readInt() > 0;
            bssid           = in.readString();
            ssid            = in.readString();
            supplicantError = in.readInt();
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      PACKAGE
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public boolean applySupplicantState(SupplicantState supplicantState){
            // Disabled wifi ignores supplicant reports entirely, and a null supplicant state
            // changes nothing.
            if (!wifiEnabled) return false;
            if (supplicantState == null) return false;

            // COMPLETED means the link is up, and whether the identity is known decides between
            // READY and WAIT_NETWORK. Example: SSID set with a null BSSID gives READY, and both
            // set gives WAIT_NETWORK. A CONNECTED state is never moved back by COMPLETED.
            if (supplicantState == SupplicantState.COMPLETED) {
                if (bssid == null || ssid == null) {
                    // Already being READY returns false, so repeated COMPLETED reports do not
                    // cause another emission.
                    if (ObjectUtils.notEqual(state, WifiState.READY)){
                        state = WifiState.READY;
                        supplicantError = 0;
                        return true;
                    }
                } else if (getState() != WifiState.CONNECTED && ObjectUtils.notEqual(state, WifiState.WAIT_NETWORK)){
                    state = WifiState.WAIT_NETWORK;
                    supplicantError = 0;
                    return true;
                }

            } else if (isIdle(supplicantState)){
                if (ObjectUtils.notEqual(state, WifiState.DISCONNECTED)){
                    // Dropping out of WAIT_NETWORK or CONNECTED keeps the last SSID, BSSID and
                    // supplicantError. Any other state clears them.
                    if (state != WifiState.WAIT_NETWORK && state != WifiState.CONNECTED ) {
                        supplicantError = 0;
                        bssid = null;
                        ssid = null;
                    }
                    state = WifiState.DISCONNECTED;
                    return true;
                }
            }else {
                // Covers any other supplicant state, such as ASSOCIATING. From DISCONNECTED it
                // moves to CONNECTING and clears the identity and error. From READY, WAIT_NETWORK
                // or CONNECTED it first falls back to DISCONNECTED, so a second such report is
                // needed to reach CONNECTING.
                if (ObjectUtils.notEqual(state, WifiState.CONNECTING)) {
                    if (state == WifiState.DISCONNECTED) {
                        bssid = null;
                        ssid = null;
                        supplicantError = 0;
                        state = WifiState.CONNECTING;
                        return true;
                    }else {
                        state = WifiState.DISCONNECTED;
                        return true;
                    }
                }
            }

            // Reached when the state already matched its target, including COMPLETED with a known
            // identity while CONNECTED.
            return false;
        }

        /**
         * Ignored while wifi is disabled. Reaching CONNECTED resets supplicantError to 0.
         */
        public boolean setState(WifiState state){
            if (!wifiEnabled) return false;
            if (ObjectUtils.notEqual(this.state, state)){
                this.state = state;
                if (this.state == WifiState.CONNECTED) {
                    supplicantError = 0;
                }
                return true;
            }
            return false;
        }

        /**
         * Disabling forces DISCONNECTED but leaves SSID, BSSID and supplicantError as they were.
         */
        public boolean setWifiEnabled(Boolean wifiEnabled) {
            if (ObjectUtils.notEqual(this.wifiEnabled, wifiEnabled)) {
                this.wifiEnabled = wifiEnabled;
                if (!this.wifiEnabled) {
                    state = WifiState.DISCONNECTED;
                }
                return true;
            }
            return false;
        }


        public boolean setSupplicantError(Integer supplicantError) {
            if (ObjectUtils.notEqual(this.supplicantError, supplicantError)){
                this.supplicantError = supplicantError;
            }
            return false;
        }

        /**
         * Ignored while wifi is disabled. A null argument is accepted and clears the stored BSSID,
         * which is how initState resets it.
         */
        public boolean setBssid(String bssid){
            if (!wifiEnabled) return false;
            if (ObjectUtils.notEqual(this.bssid, bssid)){
                this.bssid = bssid;
                return true;
            }
            return false;
        }

        public boolean setSsid(String ssid){
            if (!wifiEnabled) return false;
            if (ObjectUtils.notEqual(this.ssid, ssid)){
                this.ssid = ssid;
                return true;
            }
            return false;
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      GETTERS & SETTERS
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public Boolean getWifiEnabled(){
            return wifiEnabled;
        }

        public WifiState getState() {
            return state;
        }

        public String getBssid(){
            return bssid;
        }

        public String getSsid(){
            return ssid;
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      IMPLEMENTS INTERFACES
//      ///////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is mirrored by the Parcel constructor. A null state is sent as
            // DISCONNECTED and a null supplicantError as 0.
            dest.writeString(state != null ? state.name() : WifiState.DISCONNECTED.name());
            dest.writeInt(wifiEnabled != null ? (wifiEnabled ? 1 : 0) : 0);
            dest.writeString(bssid);
            dest.writeString(ssid);
            dest.writeInt(supplicantError != null ? supplicantError : 0);
        }

        public static final Creator<SimpleWifiStateParcel> CREATOR = new Creator<SimpleWifiStateParcel>() {
            @Override
            public SimpleWifiStateParcel createFromParcel(Parcel in) {
                return new SimpleWifiStateParcel(in);
            }

            @Override
            public SimpleWifiStateParcel[] newArray(int size) {
                return new SimpleWifiStateParcel[size];
            }
        };

        public Integer getSupplicantError() {
            return supplicantError;
        }

    }

    /**
     * Owns the SimpleWifiStateParcel and publishes itself whenever a listener changes it. The
     * supplicant and wifi listeners each lock the parcel for their whole update, so their
     * multi-step transitions cannot interleave.
     */
    public static class WifiStateMonitor extends Reactive.SubjectHolder<WifiStateMonitor> {
        /**
         * The anonymous listeners below use self, because this inside them refers to the listener,
         * not to the monitor.
         */
        private final WifiStateMonitor self = this;

        @Expose
        private SimpleWifiStateParcel parcel = new SimpleWifiStateParcel();

        /**
         * Mirrors the connected flag last passed to updateNetwork, and starts as false.
         */
        @Expose
        private Boolean networkAvailable = false;

        /**
         * This is android.net.Network, not this package's Network class. A non-null value is what
         * lets WAIT_NETWORK advance to CONNECTED.
         */
        private android.net.Network network = null;

        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        /**
         * True for READY, WAIT_NETWORK and CONNECTED.
         */
        public static boolean isConnectionActive(WifiState state){
            return state != WifiState.DISCONNECTED && state != WifiState.CONNECTING;
        }

        public android.net.Network getNetwork(){
            return this.network;
        }

        /**
         * A different availability or a different network object replaces both fields together.
         * Example: (true, n1) then (true, n2) returns true through the second branch, and
         * repeating (true, n2) returns false. A held network promotes WAIT_NETWORK to CONNECTED
         * whatever the result, so the promotion can also happen on a call that returns false.
         */
        public boolean updateNetwork(Boolean available, android.net.Network newNetwork){
            boolean changed = false;
            if (ObjectUtils.notEqual(networkAvailable, available)){
                networkAvailable = available;
                network = newNetwork;
                changed = true;
            }else if (ObjectUtils.notEqual(network, newNetwork)){
                networkAvailable = available;
                network = newNetwork;
                changed = true;
            }

            if (parcel.getState() == WifiState.WAIT_NETWORK && network != null){
                parcel.setState(WifiState.CONNECTED);
            }
            return changed;
        }

        /**
         * Seeds the parcel from WifiManager once, before any listener runs. Each branch calls
         * setWifiEnabled first, because the other setters depend on that flag being set.
         */
        private void initState(){
            WifiInfo wifiInfo = null;
            if (this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
                this.parcel.setWifiEnabled(true);
                wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        // WifiInfo can report the SSID wrapped in double quotes, and every quote
                        // character is stripped here. For example, "Home" with quotes becomes
                        // Home.
                        this.parcel.setSsid(wifiInfo.getSSID().replaceAll("[\"]", ""));
                        this.parcel.setBssid(wifiInfo.getBSSID());

                        // Empty SSID or BSSID gives READY, otherwise WAIT_NETWORK. CONNECTED only
                        // follows later, once updateNetwork receives a network.
                        if (ObjectUtils.isEmpty(this.parcel.getBssid()) || ObjectUtils.isEmpty(this.parcel.getSsid())) {
                            this.parcel.setState(WifiState.READY);
                        }else {
                            this.parcel.setState(WifiState.WAIT_NETWORK);
                        }
                    }else if (isIdle(wifiInfo.getSupplicantState())){
                        this.parcel.setState(WifiState.DISCONNECTED);
                        this.parcel.setSsid(null);
                        this.parcel.setBssid(null);
                    }else {
                        this.parcel.setState(WifiState.CONNECTING);
                        this.parcel.setSsid(null);
                        this.parcel.setBssid(null);
                    }
                }
            }else {
                // setWifiEnabled(false) already forces DISCONNECTED. The calls after it return
                // without effect, because the parcel now reports wifi as disabled.
                this.parcel.setWifiEnabled(false);
                this.parcel.setState(WifiState.DISCONNECTED);
                this.parcel.setSsid(null);
                this.parcel.setBssid(null);
            }
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      CONSTRUCTORS
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public WifiStateMonitor(Context context) {
            // The BehaviorSubject keeps the latest monitor for late subscribers.
            super(rx.subjects.BehaviorSubject.create());
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Field initializers, the three listeners included, run before this constructor body.
            // So initState and the first emission see a fully built object.
            initState();
            onNext(this);
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      PUBLIC
//      ///////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public void onStart() {
            this.supplicantListener.unsubscribe();
            this.wifiListener.unsubscribe();
            this.networkListener.unsubscribe();
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      GETTERS & SETTERS
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public SimpleWifiStateParcel getParcel() {
            return parcel;
        }

        public WifiState getState() {
            return parcel.getState();
        }

        public String getSsid(){
            return this.parcel.getSsid();
        }

        public String getBssid(){
            return this.parcel.getBssid();
        }

        public Integer getSupplicantError(){
            return parcel.getSupplicantError();
        }

        public Reactive.BaseSubscriber<Supplicant.SupplicantHolder> getSupplicantListener() {
            return supplicantListener;
        }

        public Reactive.BaseSubscriber<Wifi.WifiMonitor>            getWifiListener()       {
            return wifiListener;
        }

        public Reactive.BaseSubscriber<Network.NetworkHolder> getNetworkListener() {
            return networkListener;
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      IMPLEMENTS INTERFACES
//      ///////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public void onNext(WifiStateMonitor data) {
            if (subject != null)   subject.onNext(data);
        }

        /**
         * Handles supplicant reports. An error of null or 0 runs the full transition.
         * ERROR_AUTHENTICATING applies the state and records the error. Any other error code is
         * dropped without an emission.
         */
        private final Reactive.BaseSubscriber<Supplicant.SupplicantHolder> supplicantListener = new Reactive.BaseSubscriber<Supplicant.SupplicantHolder>() {
            @Override
            public void onCompleted() {
                Logger.v("onSupplicant", "");
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("onSupplicant", e != null && e.getMessage() != null ? e.getMessage() : "null");
            }

            @Override
            public void onNext(Supplicant.SupplicantHolder supplicantHolder) {
                if (supplicantHolder != null){
                    // Locks the parcel so a wifi report cannot interleave with this multi-step
                    // transition.
                    synchronized (parcel){
                        // A null or 0 error takes this path, and supplicantError resets to 0. Every
                        // follow-up step runs only when the supplicant state changed the parcel's
                        // state.
                        if (supplicantHolder.getError() == null || supplicantHolder.getError() == 0){
                            parcel.setSupplicantError(0);
                            if(parcel.applySupplicantState(supplicantHolder.getState())) {
                                // With a network held, the result is checked against
                                // ConnectivityManager. A network that is no longer available is
                                // dropped; otherwise the current WifiInfo may refresh the SSID and
                                // BSSID.
                                if (network != null) {
                                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                                    if (networkInfo != null && networkInfo.isAvailable()) {
                                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                        // Skips the placeholder values listed here, so an
                                        // incomplete WifiInfo does not overwrite a known identity.
                                        if (wifiInfo != null && wifiInfo.getBSSID() != null
                                                && wifiInfo.getSSID() != null
                                                && !wifiInfo.getSSID().equals("0x")
                                                && !wifiInfo.getSSID().equals("")
                                                && !wifiInfo.getBSSID().equals("00:00:00:00:00:00")) {
                                            parcel.setBssid(wifiInfo.getBSSID());
                                            parcel.setSsid(wifiInfo.getSSID().replaceAll("[\"]", ""));
                                        }
                                        // Replaces the DISCONNECTED fallback from
                                        // applySupplicantState with CONNECTING when the supplicant
                                        // is still working and the network is not disconnected.
                                        if (parcel.getState() == WifiState.DISCONNECTED && !isIdle(supplicantHolder.getState()) &&  networkInfo.getState() != NetworkInfo.State.DISCONNECTED){
                                            parcel.setState(WifiState.CONNECTING);
                                        }
                                    } else {
                                        // Clearing network also stops the WAIT_NETWORK to
                                        // CONNECTED promotion below.
                                        network = null;
                                        networkAvailable = false;
                                    }
                                }

                                // The two promotions run in this order, so a single report can
                                // carry READY through WAIT_NETWORK to CONNECTED when the identity
                                // and a network are both known.
                                if (parcel.getState() == WifiState.READY && !ObjectUtils.isEmpty(parcel.getBssid()) && !ObjectUtils.isEmpty(parcel.getSsid())){
                                    parcel.setState(WifiState.WAIT_NETWORK);
                                }

                                if (network != null && parcel.getState() == WifiState.WAIT_NETWORK){
                                    parcel.setState(WifiState.CONNECTED);
                                }
                                // Emits once, after all the steps, and only because
                                // applySupplicantState reported a change.
                                self.onNext(self);
                            }
                        }else if (supplicantHolder.getError() == WifiManager.ERROR_AUTHENTICATING){
                            // This path emits whatever these calls return; their change results
                            // are not consulted.
                            parcel.applySupplicantState(supplicantHolder.getState());
                            parcel.setSupplicantError(supplicantHolder.getError());
                            self.onNext(self);
                        }
                    }
                }else {
                    Logger.e("onSupplicant", "supplicant==null");
                }
            }
        };

        /**
         * Handles wifi reports. It always updates the enabled flag, and updates the identity and
         * network only while wifi is enabled and the state is not CONNECTED.
         */
        private final Reactive.BaseSubscriber<Wifi.WifiMonitor>  wifiListener = new Reactive.BaseSubscriber<Wifi.WifiMonitor>() {
            @Override
            public void onCompleted() {
                Logger.v("onWifi", "");
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("onWifi", e != null && e.getMessage() != null ? e.getMessage() : "null");
            }

            @Override
            public void onNext(Wifi.WifiMonitor wifiMonitor) {
                if (wifiMonitor != null){
                    synchronized (parcel){
                        boolean changed = false;
                        // Wifi counts as enabled only when its state is exactly WIFI_STATE_ENABLED.
                        changed = parcel.setWifiEnabled(wifiMonitor.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
                        // Once CONNECTED, the identity and network carried by wifi reports are not
                        // applied here.
                        if (parcel.getWifiEnabled() && parcel.getState() != WifiState.CONNECTED){
                            // The setter sits to the left of ||, so it always runs even when
                            // changed is already true. Swapping the operands would skip the
                            // setter.
                            changed = wifiMonitor.getBssid() != null ? parcel.setBssid(wifiMonitor.getBssid()) || changed : changed;
                            changed = wifiMonitor.getSsid() != null  ? parcel.setSsid(wifiMonitor.getSsid())   || changed : changed;
                            // Only the BSSID is checked here, whereas the supplicant path requires
                            // both BSSID and SSID.
                            if (parcel.getState() == WifiState.READY && !ObjectUtils.isEmpty(parcel.getBssid())){
                                parcel.setState(WifiState.WAIT_NETWORK);
                                changed = true;
                            }
                            // updateNetwork may also promote WAIT_NETWORK to CONNECTED as a side
                            // effect.
                            boolean networkChanged = updateNetwork(wifiMonitor.isConnected(), wifiMonitor.getNetwork());
                            // a network change alone is not reported while disconnected
                            if (!parcel.getState().equals(WifiState.DISCONNECTED)) changed = networkChanged || changed;
                        }
                        // One emission per report, however many fields changed.
                        if (changed) self.onNext(self);
                    }
                }
            }
        };


        private final Reactive.BaseSubscriber<Network.NetworkHolder> networkListener = new Reactive.BaseSubscriber<Network.NetworkHolder>() {
            @Override
            public void onCompleted() {
                Logger.v("onNetwork", "");
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("onNetwork", e != null && e.getMessage() != null ? e.getMessage() : "null");
            }

            @Override
            public void onNext(Network.NetworkHolder networkHolder) {
            }
        };

    }
}

package io.evnera.absolut.wificontroller.compactWifiState;

import android.content.Context;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.util.ObjectUtils;
import io.evnera.absolut.wificontroller.connector.Connector;
import io.evnera.absolut.wificontroller.connector.ConnectorState;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;

/**
 * This class provides an observable CompactWifiState which combines the simple Wi-Fi state
 * with the connector state.
 */
public class CompactWifiState {

    /**
     * ENUM for the main connection statuses
     */
    public enum ConnectionStatus {
        /**
         * When Disconnected
         */
        DISCONNECTED,
        /**
         * While connecting
         */
        CONNECTING,
        /**
         * When connected
         */
        CONNECTED,
        /**
         * On Complete
         */
        COMPLETE
    }

    /**
     * This is main compact wifi state parcel which is annouced to subscribers
     */
    public static class CompactWifiStateParcel implements Parcelable {

        @com.google.gson.annotations.Expose
        private ConnectionStatus status = ConnectionStatus.DISCONNECTED;

        @com.google.gson.annotations.Expose
        private Boolean enabled = null;

        @com.google.gson.annotations.Expose
        private String bssid = null;

        @com.google.gson.annotations.Expose
        private String ssid = null;

        @com.google.gson.annotations.Expose
        private Double speed = null;

        @com.google.gson.annotations.Expose
        private Boolean verified = null;

        @com.google.gson.annotations.Expose
        private Integer errorCode = null;

        public CompactWifiStateParcel() {
        }

        /**
         * Create Compact Wifi State from Parcelable
         *
         * @param parcel array of state
         */
        public CompactWifiStateParcel(Parcel parcel) {
            // Fields are read in exactly the order writeToParcel writes them. valueOf succeeds
            // because writeToParcel always writes a constant's name().
            status = ConnectionStatus.valueOf(parcel.readString());
            // Round trip example: enabled, verified, speed and errorCode written as null come back
            // as false, false, 0.0 and 0. Only bssid and ssid keep null.
            enabled = parcel.readInt() > 0;
            bssid = parcel.readString();
            ssid = parcel.readString();
            speed = parcel.readDouble();
            verified = parcel.readInt() > 0;
            errorCode = parcel.readInt();
        }

        /**
         * This method returns current connection status
         *
         * @return ConnectionStatus DISCONNECTED/CONNECTED/CONNECTING/COMPLETE
         */
        public ConnectionStatus getStatus() {
            return status;
        }

        /**
         * This method updates the status and errorcode of this Compact Wifi State
         *
         * @param newStatus Connection status
         */
        public boolean updateStatus(ConnectionStatus newStatus) {
            // An enabled flag that is not set yet counts as disabled.
            if (Boolean.TRUE.equals(enabled)) {
                if (ObjectUtils.notEqual(status, newStatus)) {
                    status = newStatus;
                    // On CONNECT we clear the errorCode
                    if ((status == ConnectionStatus.CONNECTING)
                            || (status == ConnectionStatus.CONNECTED)) {
                        // Moving into CONNECTING or CONNECTED resets errorCode to 0. Any error
                        // code must therefore be set after the status change.
                        errorCode = 0;
                    }
                    return true;
                }
            }
            // A disabled Wi-Fi is always DISCONNECTED
            else if (ObjectUtils.notEqual(status, ConnectionStatus.DISCONNECTED)) {
                status = ConnectionStatus.DISCONNECTED;
                return true;
            }
            return false;
        }

        /**
         * This method updates the enabled flag
         *
         * @param isEnabled whether the WiFi is enabled
         */
        public boolean updateEnabled(Boolean isEnabled) {
            // Each update method returns true only when the value actually changed. Callers use
            // this to decide whether to publish.
            if (ObjectUtils.notEqual(enabled, isEnabled)) {
                enabled = isEnabled;
                return true;
            }
            return false;
        }

        /**
         * This method updates the current Speed
         *
         * @param newSpeed set the speed obtained from speed test
         */
        public boolean updateSpeed(Double newSpeed) {
            if (ObjectUtils.notEqual(speed, newSpeed)) {
                speed = newSpeed;
                return true;
            }
            return false;
        }

        /**
         * This method update the error code; it always returns false
         *
         * @param newCode error code
         */
        public boolean updateErrorCode(Integer newCode) {
            if (ObjectUtils.notEqual(errorCode, newCode)) {
                errorCode = newCode;
            }
            return false;
        }

        /**
         * This method update the bssid
         *
         * @param newBssid current connected or being connected Access point Bssid
         */
        public boolean updateBssid(String newBssid) {
            // While Wi-Fi is disabled, or the enabled flag is not set yet, the BSSID is frozen.
            if (Boolean.TRUE.equals(enabled) && ObjectUtils.notEqual(bssid, newBssid)) {
                bssid = newBssid;
                return true;
            }
            return false;
        }

        /**
         * This method returns WiFi is on or off
         *
         * @return Boolean true if wifi is on otherwise false
         */
        public Boolean getEnabled() {
            return enabled;
        }

        /**
         * This method updates the verified flag
         *
         * @param newVerified the new verified flag
         */
        public boolean updateVerified(Boolean newVerified) {
            if (ObjectUtils.notEqual(verified, newVerified)) {
                verified = newVerified;
                return true;
            }
            return false;
        }

        /**
         * This method update the ssid
         *
         * @param newSsid current connected or being connected Access point Ssid
         */
        public boolean updateSsid(String newSsid) {
            // While Wi-Fi is disabled, or the enabled flag is not set yet, the SSID is frozen.
            if (Boolean.TRUE.equals(enabled) && ObjectUtils.notEqual(ssid, newSsid)) {
                ssid = newSsid;
                return true;
            }
            return false;
        }

        /**
         * This method returns the current bssid, or null
         *
         * @return the bssid
         */
        public String getBssid() {
            return bssid;
        }

        /**
         * This method returns the current ssid, or null
         *
         * @return the ssid
         */
        public String getSsid() {
            return ssid;
        }

        /**
         * No special contents
         *
         * @return optional flags
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * This method returns optional speed test value
         *
         * @return Double speed test value
         */
        public Double getSpeed() {
            return speed;
        }

        /**
         * This method return if the current connection is verified or not
         *
         * @return Boolean True if the current connection is verfied else false
         */
        public Boolean getVerified() {
            return verified;
        }

        /**
         * This method return if the optional errorcode  value
         *
         * @return Integer variable which specifies the error code
         */
        public Integer getErrorCode() {
            return errorCode;
        }

        /**
         * This method writes states in sequential manner
         *
         * @param parcel  given parcel
         * @param flags flags
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Nulls are flattened to defaults: status becomes DISCONNECTED, flags become 0, speed
            // 0.0 and errorCode 0. The write order must match the Parcel constructor.
            parcel.writeString(status != null ? status.name() : ConnectionStatus.DISCONNECTED.name());
            parcel.writeInt((enabled != null && enabled) ? 1 : 0);
            parcel.writeString(bssid);
            parcel.writeString(ssid);
            parcel.writeDouble(speed != null ? speed : 0);
            parcel.writeInt((verified != null && verified) ? 1 : 0);
            parcel.writeInt(errorCode != null ? errorCode : 0);
        }

        /**
         * Creates parcels from their parcelled form
         */
        public static final Creator<CompactWifiStateParcel> CREATOR = new Creator() {

            public CompactWifiStateParcel[] arrayOf(int argLength) {
                return new CompactWifiStateParcel[argLength];
            }

            public CompactWifiStateParcel fromParcel(Parcel parcel) {
                return new CompactWifiStateParcel(parcel);
            }

            // The Creator is declared raw, so these overrides return Object and delegate to the
            // typed helpers above.
            @Override
            public Object createFromParcel(Parcel parcel) {
                return fromParcel(parcel);
            }

            @Override
            public Object[] newArray(int argLength) {
                return arrayOf(argLength);
            }
        };
    }

    public static class CompactWifiStateSubject extends Reactive.SubjectHolder<CompactWifiStateSubject> {

        /**
         * Inside the anonymous subscribers, this refers to the subscriber. self names the subject
         * that publishes.
         */
        private final CompactWifiStateSubject self = this;

        private SimpleWifiState.SimpleWifiStateParcel simpleWifiState = null;
        private ConnectorState.ConnectorStateParcel connectorState = null;
        private Network network = null;

        @com.google.gson.annotations.Expose
        private CompactWifiStateParcel parcel = new CompactWifiStateParcel();

        public CompactWifiStateSubject(Context context) {
            super(rx.subjects.BehaviorSubject.create());
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        private final Reactive.BaseSubscriber<SimpleWifiState.WifiStateMonitor> simpleWifiObserver = new Reactive.BaseSubscriber<SimpleWifiState.WifiStateMonitor>() {
            @Override
            public void onCompleted() {
                Log.v("onSimpleWifiState", "");
            }

            @Override
            public void onNext(SimpleWifiState.WifiStateMonitor simpleWifiState) {
                // A null monitor or parcel is logged and skipped, and the previous simple state is
                // kept.
                if (simpleWifiState == null || simpleWifiState.getParcel() == null) {
                    Log.e("onSimpleWifiState", "supplicant==null");
                    return;
                }

                CompactWifiStateSubject.this.simpleWifiState = simpleWifiState.getParcel();
                // Subscribers are notified only when the compact parcel actually changed.
                if (updateFromSimpleState()) {
                    self.onNext(self);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("onSimpleWifiState", (e == null || e.getMessage() == null) ? "null" : e.getMessage());
            }
        };

        private final Reactive.BaseSubscriber<ConnectorState.ConnectorStateParcel> connectorObserver = new Reactive.BaseSubscriber<ConnectorState.ConnectorStateParcel>() {
            @Override
            public void onCompleted() {
                Log.v("onConnectorState", "");
            }

            @Override
            public void onNext(ConnectorState.ConnectorStateParcel connectorStateParcel) {
                if (connectorStateParcel == null)
                    return;

                CompactWifiStateSubject.this.connectorState = connectorStateParcel;
                // Publishes when the connector changed the parcel. Otherwise an ERR_CONNECT state,
                // which updateFromConnector never maps, is published separately through
                // publishConnectorError.
                if (updateFromConnector()) {
                    self.onNext(self);
                } else if (connectorState.getState() == Connector.ConnectStatus.ERR_CONNECT) {
                    publishConnectorError();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("onConnectorState", (e == null || e.getMessage() == null) ? "null" : e.getMessage());
            }
        };

        /**
         * Update current simple state and returns if it is updated or not
         *
         * @return true if there is a update
         */
        private boolean updateFromSimpleState() {

            boolean updated = false;

            if (simpleWifiState == null) {
                return updated;
            }

            // Wi-Fi enabled is tracked first, so the status and SSID updates below see the current
            // flag.
            if (ObjectUtils.notEqual(parcel.getEnabled(), simpleWifiState.getWifiEnabled())) {
                parcel.updateEnabled(simpleWifiState.getWifiEnabled());
                updated = true;
            }

            // A disabled adapter or a DISCONNECTED simple state goes to the disconnect branch
            // below.
            if (simpleWifiState.getWifiEnabled() && simpleWifiState.getState() != SimpleWifiState.WifiState.DISCONNECTED) {

                if ((simpleWifiState.getState() == SimpleWifiState.WifiState.CONNECTING) ||
                        (simpleWifiState.getState() == SimpleWifiState.WifiState.READY) ||
                        (simpleWifiState.getState() == SimpleWifiState.WifiState.WAIT_NETWORK)) {

                    // only when the ssid is known
                    if (simpleWifiState.getSsid() != null) {
                        // CONNECTING, READY and WAIT_NETWORK all collapse to CONNECTING. It is
                        // republished only when the status or the access point differs.
                        if (parcel.getStatus() != ConnectionStatus.CONNECTING ||
                                ObjectUtils.notEqual(parcel.getSsid(), simpleWifiState.getSsid()) ||
                                ObjectUtils.notEqual(parcel.getBssid(), simpleWifiState.getBssid())) {

                            parcel.updateStatus(ConnectionStatus.CONNECTING);
                            parcel.updateSsid(simpleWifiState.getSsid());
                            parcel.updateBssid(simpleWifiState.getBssid());
                            // updateErrorCode returns false, so updated is set explicitly.
                            parcel.updateErrorCode(0);
                            parcel.updateSpeed(null);
                            parcel.updateVerified(null);
                            updated = true;
                        }
                    }
                }

                else if (simpleWifiState.getState() == SimpleWifiState.WifiState.CONNECTED) {

                    // A new or changed connection starts with no speed or verified result until
                    // the connector reports one.
                    if (parcel.getStatus() != ConnectionStatus.CONNECTED ||
                            ObjectUtils.notEqual(parcel.getSsid(), simpleWifiState.getSsid()) ||
                            ObjectUtils.notEqual(parcel.getBssid(), simpleWifiState.getBssid())) {

                        parcel.updateStatus(ConnectionStatus.CONNECTED);

                        parcel.updateSsid(simpleWifiState.getSsid());
                        parcel.updateBssid(simpleWifiState.getBssid());
                        parcel.updateSpeed(null);
                        parcel.updateVerified(null);
                        updated = true;
                    }
                }
            } else if (parcel.getStatus() != ConnectionStatus.DISCONNECTED) {
                // While the connector reports CONNECT or CONNECTING, a simple-state disconnect is
                // ignored. This keeps the parcel in its connecting state.
                if (connectorState != null) {
                    if (connectorState.getState() == Connector.ConnectStatus.CONNECT || connectorState.getState() == Connector.ConnectStatus.CONNECTING) {
                        // nothing to do while the connector is still connecting
                    } else {
                        parcel.updateSpeed(null);
                        parcel.updateVerified(null);
                        // A disconnect after an authentication error is reported as error code 3.
                        // Any other supplicant error clears the code.
                        if (simpleWifiState.getSupplicantError() == WifiManager.ERROR_AUTHENTICATING) {
                            parcel.updateErrorCode(3);
                        } else {
                            parcel.updateErrorCode(0);
                        }
                        parcel.updateStatus(ConnectionStatus.DISCONNECTED);
                        updated = true;
                    }
                } else {
                    parcel.updateSpeed(null);
                    parcel.updateVerified(null);
                    if (simpleWifiState.getSupplicantError() == WifiManager.ERROR_AUTHENTICATING) {
                        parcel.updateErrorCode(3);
                    } else {
                        parcel.updateErrorCode(0);
                    }
                    parcel.updateStatus(ConnectionStatus.DISCONNECTED);
                    updated = true;
                }
            }
            return updated;
        }

        /**
         * Update current connector state and returns if it updated or not
         *
         * @return true if there is update
         */
        private boolean updateFromConnector() {

            boolean updated = false;

            // Error codes set by this method: 2 authenticate, 3 authenticate config, 4 request, 5
            // timeout, 6 bad speed response, 7 speed-test exception, 8 speed-test timeout.
            if (connectorState == null)
                return updated;

            // we got to find what the connector was trying to connect to..
            if (connectorState.getState() == Connector.ConnectStatus.CONNECT || connectorState.getState() == Connector.ConnectStatus.CONNECTING) {

                // A connect request is reflected only once the connector names an access point.
                if (connectorState.getSsid() != null) {
                    if (parcel.getStatus() != ConnectionStatus.CONNECTING ||
                            ObjectUtils.notEqual(parcel.getSsid(), connectorState.getSsid()) ||
                            ObjectUtils.notEqual(parcel.getBssid(), connectorState.getBssid())) {

                        // Leaving an established connection, subscribers first get a DISCONNECTED
                        // state for the old network and then CONNECTING for the new one.
                        if (parcel.getStatus() == ConnectionStatus.CONNECTED ||
                                parcel.getStatus() == ConnectionStatus.COMPLETE) {
                            parcel.updateStatus(ConnectionStatus.DISCONNECTED);
                            self.onNext(self);
                        }

                        parcel.updateStatus(ConnectionStatus.CONNECTING);
                        parcel.updateSsid(connectorState.getSsid());
                        parcel.updateBssid(connectorState.getBssid());
                        parcel.updateSpeed(null);
                        parcel.updateVerified(null);
                        updated = true;
                    }
                }
            }

            // we are here connected and either the connection is COMPLETE or some ERROR occurred
            else if (connectorState.getState() == Connector.ConnectStatus.COMPLETE) {
                // COMPLETE is republished when the speed or verified result changes, even if the
                // status is already COMPLETE.
                if (parcel.getStatus() != ConnectionStatus.COMPLETE ||
                        ObjectUtils.notEqual(parcel.getSpeed(), connectorState.getSpeed()) ||
                        ObjectUtils.notEqual(parcel.getVerified(), connectorState.getSecure())) {
                    parcel.updateStatus(ConnectionStatus.COMPLETE);
                    parcel.updateSsid(connectorState.getSsid());
                    parcel.updateBssid(connectorState.getBssid());
                    parcel.updateSpeed(connectorState.getSpeed());
                    parcel.updateVerified(connectorState.getSecure());
                    updated = true;
                }
            } else if (connectorState.getState() == Connector.ConnectStatus.ERR_SPEED_TEST_TIMEOUT) {
                // The link stays CONNECTED. Only the speed test failed.
                parcel.updateStatus(ConnectionStatus.CONNECTED);
                // This must follow updateStatus: a change to CONNECTED resets errorCode to 0.
                parcel.updateErrorCode(8);
                // o we are here because we cloud not do a speed test!
                updated = true;
            } else if (connectorState.getState() == Connector.ConnectStatus.ERR_SPEED_TEST_BAD_RES) {
                // we successfully connected but we did not get a good response
                parcel.updateStatus(ConnectionStatus.CONNECTED);
                parcel.updateErrorCode(6);
                updated = true;

            } else if (connectorState.getState() == Connector.ConnectStatus.ERR_SPEED_TEST_EXCEPTION) {
                // o we are here because we cloud not do a speed test!
                parcel.updateStatus(ConnectionStatus.CONNECTED);
                parcel.updateErrorCode(7);
                updated = true;
            } else {
                // if we manage to get here we really did not manage to connect and no connection could be done
                if (connectorState.getState() == Connector.ConnectStatus.ERR_AUTHENTICATE) {
                    // Only these four connector states set updated. Any other state, such as
                    // ERR_CONNECT, leaves the parcel untouched and returns false.
                    parcel.updateErrorCode(2);
                    updated = true;
                } else if (connectorState.getState() == Connector.ConnectStatus.ERR_AUTHENTICATE_CONFIG) {
                    parcel.updateErrorCode(3);
                    updated = true;
                } else if (connectorState.getState() == Connector.ConnectStatus.ERR_REQUEST) {
                    parcel.updateErrorCode(4);
                    updated = true;
                } else if (connectorState.getState() == Connector.ConnectStatus.ERR_TIMEOUT) {
                    parcel.updateErrorCode(5);
                    updated = true;
                }

                // on a connector error we disconnect and keep the error code as the reason
                if (updated) {
                    parcel.updateSpeed(null);
                    parcel.updateVerified(null);
                    // DISCONNECTED is set last because it does not clear errorCode, so the error
                    // reason survives.
                    parcel.updateStatus(ConnectionStatus.DISCONNECTED);
                }
            }
            return updated;
        }

        private void publishConnectorError() {
            // Publishes a one-off error state on a fresh parcel. Status is DISCONNECTED, error
            // code 1, and the connector's access point is filled in.
            CompactWifiStateParcel currentParcel = parcel;
            parcel = new CompactWifiStateParcel();
            // enabled must be true before the SSID and BSSID updates, since those updates ignore
            // the change while Wi-Fi is disabled or the flag is not set.
            parcel.updateEnabled(true);
            parcel.updateSsid(connectorState.getSsid());
            parcel.updateBssid(connectorState.getBssid());
            parcel.updateErrorCode(1);
            self.onNext(self);

            // The previous parcel is restored only if it was not DISCONNECTED. Otherwise the error
            // parcel stays current.
            if (currentParcel.getStatus() != ConnectionStatus.DISCONNECTED) {
                // restore and publish the previous state
                parcel = currentParcel;
                self.onNext(self);
            }
        }

        /**
         * Logs and unsubscribes both observers
         */
        @Override
        public void onStart() {
            Log.v("CompactWifiStateSubj", "");

            // Both internal observers are unsubscribed whenever this subject starts.
            simpleWifiObserver.unsubscribe();
            connectorObserver.unsubscribe();
        }

        /**
         * Passes the compact state on to the subject, if any
         *
         * @param compactState CompactWifiState with connection status along with other stuff.
         */
        @Override
        public void onNext(CompactWifiStateSubject compactState) {
            // Emits through the inherited subject. Nothing is published while it is null.
            if (subject != null)
                subject.onNext(compactState);
        }

        /**
         * This method returns Parcelable CompactWifiStateParcel for current state
         *
         * @return CompactWifiStateParcel current stat of wifi
         */
        public CompactWifiStateParcel getParcel() {
            return parcel;
        }

        /**
         * This method returns current connection status
         *
         * @return ConnectionStatus
         */
        public ConnectionStatus getStatus() {
            return parcel.getStatus();
        }

        /**
         * This method returns if wifi turned on or off
         *
         * @return true/false
         */
        public Boolean getEnabled() {
            return parcel.getEnabled();
        }

        /**
         * This method returns current connected/connecting ssid
         *
         * @return String ssid
         */
        public String getSsid() {
            return parcel.getSsid();
        }

        /**
         * This method returns optional error code
         *
         * @return Integer error code
         */
        public Integer getErrorCode() {
            return parcel.getErrorCode();
        }

        /**
         * This method returns the observer of the simple wifi state
         *
         * @return Reactive.BaseSubscriber<SimpleWifiState.WifiStateMonitor> to observe and update wifi state
         */
        public Reactive.BaseSubscriber<SimpleWifiState.WifiStateMonitor> getSimpleWifiObserver() {
            return this.simpleWifiObserver;
        }

        /**
         * This method returns the observer of the connector state
         *
         * @return Reactive.BaseSubscriber<ConnectorState.ConnectorStateParcel> to observe and update connector state
         */
        public Reactive.BaseSubscriber<ConnectorState.ConnectorStateParcel> getConnectorObserver() {
            return connectorObserver;
        }
    }
}

/*
 * Requests that turn the end of a connect or disconnect operation into a listener callback.
 * RequestBase holds the listener, the current subscription and the connected, busy and Wi-Fi state
 * fields that callers set; the terminal handlers never read these status fields. ConnectRequest
 * adds the network parameters, and DisconnectRequest adds none. On completion or error, both
 * subclasses first unsubscribe the held subscription, log on error, then call onSuccess or
 * onFailure if a listener is set. A listener set after the terminal event is never called for it.
 */
package io.evnera.absolut.wificontroller.connector;

import android.util.Log;

import com.google.gson.annotations.Expose;

import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;

import rx.Subscription;

public class ConnectRequests {


    /**
     * Subclasses below override onCompleted and onError with the same unsubscribe-then-notify
     * order.
     */
    public static class RequestBase extends Reactive.RequestSubscriber<Object> {

        /**
         * Each terminal event produces one of these two calls; with no listener set, a terminal
         * event only releases the subscription and, on error, logs.
         */
        public interface Listener {
            void onSuccess();
            void onFailure(Throwable error);
        }

        protected Listener listener = null;

        @Expose
        protected boolean connected = false;

        @Expose
        protected SimpleWifiState.WifiState wifiState = null;

        @Expose
        protected boolean busy = false;

        /**
         * Subscription to the running operation, owned by this request: replaced through
         * setSubscription and released when the operation ends.
         */
        protected Subscription subscription = null;


        public void setListener(Listener listener) {
            this.listener = listener;
        }

        public void setWifiState(SimpleWifiState.WifiState state) {
            this.wifiState = state;
        }

        /**
         * A still-active previous subscription is unsubscribed before the new one is stored, so a
         * request never keeps two operations alive; passing null just releases the old one.
         */
        public void setSubscription(Subscription subscription) {
            if (this.subscription != null && !this.subscription.isUnsubscribed()) {
                this.subscription.unsubscribe();
            }
            this.subscription = subscription;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        public void setBusy(boolean busy) {
            this.busy = busy;
        }

        public boolean isConnected() {
            return this.connected;
        }

        public SimpleWifiState.WifiState getWifiState() {
            return this.wifiState;
        }

        public boolean isBusy() {
            return busy;
        }
    }

    public static class ConnectRequest extends RequestBase {

        @Expose
        private String ssid = null;

        @Expose
        private String bssid = null;

        @Expose
        private String capabilities = null;

        @Expose
        private String passphrase = null;

        /**
         * Defaults apply to the no-arg constructor. The full constructor may set hidden and
         * speedTest to null, and it always leaves autoReconnect true.
         */
        @Expose
        private Boolean hidden = false;

        @Expose
        private Boolean autoReconnect = true;

        @Expose
        private Boolean speedTest = null;


        public ConnectRequest() {
        }

        public ConnectRequest(String ssid, String bssid, String capabilities, String passphrase, Boolean hidden, Boolean speedTest) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.capabilities = capabilities;
            this.passphrase = passphrase;
            this.hidden = hidden;
            this.speedTest = speedTest;
        }


        /**
         * Success is reported when the connector completes the request. The held subscription
         * is released first, so the listener never runs while it is still active.
         */
        @Override
        public void onCompleted() {
            if (this.subscription != null && !this.subscription.isUnsubscribed()) {
                this.subscription.unsubscribe();
            }

            if (this.listener != null) {
                this.listener.onSuccess();
            }
        }

        /**
         * Works after either constructor; passing null makes getAutoReconnect return null instead
         * of a default.
         */
        public void setAutoReconnect(Boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
        }


        /**
         * Releases the held subscription before notifying, the same order as onCompleted.
         */
        @Override
        public void onError(Throwable t) {

            if (this.subscription != null && !this.subscription.isUnsubscribed()) {
                this.subscription.unsubscribe();
            }

            // A non-null message is followed by a space, otherwise a single space separates the
            // text from the SSID, which prints as null when unset.
            Log.e("Requests.Connect", "= WOW CONNECTED FAIL "+ ((t != null && t.getMessage() != null) ? (t.getMessage() + " ") : " ") + this.getSsid());

            if (this.listener != null) {
                this.listener.onFailure(t);
            }
        }



        public String getBssid() { return bssid; }

        public String getSsid() { return ssid; }

        public String getCapabilities() { return capabilities; }

        public String getPassphrase() { return passphrase; }

        public Boolean getHidden() { return hidden; }

        public Boolean getAutoReconnect() { return autoReconnect; }

        public Boolean getSpeedTest() { return  speedTest; }

        @Override
        public String toString() {
            return super.toString();
        }
    }


    /**
     * Carries no network parameters of its own and mirrors ConnectRequest's terminal handling.
     */
    public static class DisconnectRequest extends RequestBase {

        @Override
        public void onCompleted() {
            if (this.subscription != null && !this.subscription.isUnsubscribed()) {
                this.subscription.unsubscribe();
            }

            if (this.listener != null) {
                this.listener.onSuccess();
            }
        }

        @Override
        public void onError(Throwable t) {

            if (this.subscription != null && !this.subscription.isUnsubscribed()) {
                this.subscription.unsubscribe();
            }

            // Unlike the connect log, no SSID is appended, and a null error or message adds
            // nothing to the text.
            Log.e("Requests.Disconnect", "= WOW DISCONNECTED FAIL "+ ((t != null && t.getMessage() != null) ? (t.getMessage()) : ""));

            if (this.listener != null) {
                this.listener.onFailure(t);
            }
        }
    }

}

/*
 * Holds the connector's published status: state, SSID, BSSID, speed and secure flag. It can cross
 * process boundaries as a Parcelable, and the @Expose marks select its fields for Gson. Every
 * setter returns whether the value changed, which lets Connector emit only on real changes.
 * Grouped updates run every setter and OR the results.
 */
package io.evnera.absolut.wificontroller.connector;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import io.evnera.absolut.util.ObjectUtils;

public class ConnectorState {
    public static class ConnectorStateParcel implements Parcelable {
        @Expose
        private Connector.ConnectStatus state = Connector.ConnectStatus.WAIT;
        @Expose
        private String ssid = null;
        @Expose
        private String bssid = null;
        @Expose
        private Double speed = null;
        @Expose
        private Boolean secure = null;

        public ConnectorStateParcel() {
        }

        public Connector.ConnectStatus getState() {
            return state;
        }

        /**
         * Assigns and reports true only when the new value differs from the old one, as judged by
         * ObjectUtils.notEqual. The other setters follow the same pattern.
         */
        public boolean setState(Connector.ConnectStatus state) {
            boolean isChanged = false;
            if(ObjectUtils.notEqual(this.state, state)){
                this.state = state;
                isChanged = true;
            }
            return isChanged;
        }

        public boolean setSecure(Boolean secure) {
            boolean isChanged = false;
            if(ObjectUtils.notEqual(this.secure, secure)){
                this.secure = secure;
                isChanged = true;
            }
            return isChanged;
        }

        public boolean setSpeed(Double speed) {
            boolean isChanged = false;
            if(ObjectUtils.notEqual(this.speed, speed)) {
                this.speed = speed;
                isChanged = true;
            }
            return isChanged;
        }

        public boolean setSsid(String ssid) {
            boolean isChanged = false;
            if(ObjectUtils.notEqual(this.ssid, ssid)){
                this.ssid = ssid;
                isChanged = true;
            }
            return isChanged;
        }

        /**
         * Leaves speed and secure alone. Each setter result is stored before the OR, so all three
         * fields are always written.
         */
        public boolean updateIfChanged(String ssid, String bssid, Connector.ConnectStatus status) {
            boolean isBssidChanged = setBssid(bssid);
            boolean isSsidChanged = setSsid(ssid);
            boolean isStateChanged = setState(status);
            return isBssidChanged || isSsidChanged || isStateChanged;
        }

        /**
         * Also writes speed and secure, so passing null for them clears an earlier speed-test
         * result.
         */
        public boolean updateAll(String ssid, String bssid, Connector.ConnectStatus status,
                          Double speed, Boolean secure){
            boolean isBssidChanged = setBssid(bssid);
            boolean isSsidChanged = setSsid(ssid);
            boolean isStateChanged = setState(status);
            boolean isSpeedChanged = setSpeed(speed);
            boolean isSecureChanged = setSecure(secure);
            return isBssidChanged || isSsidChanged || isStateChanged
                   || isSpeedChanged || isSecureChanged;
        }

        public String getSsid() {
            return ssid;
        }

        public boolean setBssid(String bssid) {
            boolean isChanged = false;
            if(ObjectUtils.notEqual(this.bssid, bssid)){
                this.bssid = bssid;
                isChanged = true;
            }
            return isChanged;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // A null state is written as WAIT.
            out.writeString(null != state ? state.name() : Connector.ConnectStatus.WAIT.name());
            out.writeString(null != ssid ? ssid : null);
            out.writeString(null != bssid ? bssid : null);
            // NaN marks a speed that was not set
            out.writeDouble(null != speed ? speed : Double.NaN);
            // Null and false are both written as 0, so an unparceled copy has secure false, never
            // null. Example: secure null is written as 0 and read back as false.
            out.writeInt(null != secure && secure ? 1 : 0);

        }

        /**
         * Reads fields in the exact order writeToParcel writes them: state, ssid, bssid, speed,
         * secure. Changing one side requires changing the other.
         */
        public ConnectorStateParcel(Parcel in) {
            state = Connector.ConnectStatus.valueOf(in.readString());
            ssid = in.readString();
            bssid = in.readString();
            double speedValue = in.readDouble();
            // Turns the NaN marker back into null.
            speed = Double.isNaN(speedValue) ? null : speedValue;
            secure = in.readInt() > 0;

        }

        public String getBssid() {
            return bssid;
        }

        public Double getSpeed(){
            return speed;
        }
        public Boolean getSecure(){
            return secure;
        }

        /**
         * The static CREATOR field that Android's Parcelable mechanism uses to rebuild instances
         * and arrays.
         */
        public static final Parcelable.Creator<ConnectorStateParcel> CREATOR
                = new Parcelable.Creator<ConnectorStateParcel>() {
            @Override
            public ConnectorStateParcel createFromParcel(Parcel in) {
                return new ConnectorStateParcel(in);
            }

            @Override
            public ConnectorStateParcel[] newArray(int size) {
                return new ConnectorStateParcel[size];
            }
        };

    }

}

/*
 * Tracks an Android NetworkInfo snapshot and publishes it reactively. NetworkHolder owns one
 * NetworkParcel. updateNetwork copies a NetworkInfo into that parcel field by field, and the
 * holder pushes itself to its BehaviorSubject only when some field differs. Subscribers therefore
 * see the initial empty snapshot and then each distinct snapshot once. NetworkParcel can also be
 * sent as a Parcelable: writeToParcel and the Parcel constructor share one fixed field order and
 * use sentinel values in place of nulls.
 */
package io.evnera.absolut.wificontroller.simpleWifiState;

import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.util.ObjectUtils;

public class Network {
//  ///////////////////////////////////////////////////////////////////////////////////////////////
//  CONSTRUCTORS
//  ///////////////////////////////////////////////////////////////////////////////////////////////
    public Network() {}

//  ///////////////////////////////////////////////////////////////////////////////////////////////
//  INTERNAL CLASSES
//  ///////////////////////////////////////////////////////////////////////////////////////////////


    public static class NetworkHolder extends Reactive.SubjectHolder<NetworkHolder> {
        @Expose
        private NetworkParcel parcel;

        public NetworkHolder () {
            // A BehaviorSubject replays its latest item to new subscribers, so the emission below
            // also reaches anyone who subscribes later.
            super(rx.subjects.BehaviorSubject.create());
            parcel = new NetworkParcel();
            // Publishes the empty parcel right away, so the subject holds a value before any
            // NetworkInfo arrives.
            onNext(this);
        }

        public void updateNetwork(NetworkInfo networkInfo){
            // Emits only when updateFrom reports a change. Passing the same NetworkInfo twice, or
            // passing null to an already empty parcel, publishes nothing.
            if (parcel.updateFrom(networkInfo)){
                onNext(this);
            }
        }

        @Override
        public void onNext(NetworkHolder data) {
            // subject is inherited from the base holder, and the guard turns this into a no-op
            // when it is absent.
            if (subject != null)   subject.onNext(data);
        }
    }

    public static class NetworkParcel implements Parcelable {
        @Expose
        private Integer         networkType         = null;

        @Expose
        private String          networkTypeName     = null;

        @Expose
        private Integer         networkSubtype      = null;

        @Expose
        private String          networkSubtypeName  = null;

        @Expose
        private NetworkInfo.State        state       = null;

        @Expose
        private NetworkInfo.DetailedState detailedState = null;

        @Expose
        private String          extraInfo           = null;

        @Expose
        private String          reason              = null;

        // true while the network is connecting but not yet connected
        @Expose
        private Boolean         connectingOrConnected = null;

        @Expose
        private Boolean         connected           = null;

        @Expose
        private Boolean         failover            = null;

        @Expose
        private Boolean         roaming             = null;

        @Expose
        private Boolean         available           = null;

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      CONSTRUCTORS
//      ///////////////////////////////////////////////////////////////////////////////////////////
        protected NetworkParcel(Parcel in) {
            // -1 marks an absent type or subtype, so it is read back as null.
            int type            = in.readInt();
            networkType         = type != -1 ? type : null;
            networkTypeName     = in.readString();
            int subtype         = in.readInt();
            networkSubtype      = subtype != -1 ? subtype : null;
            networkSubtypeName  = in.readString();
            // Neither enum is read back as null. writeToParcel substitutes UNKNOWN and
            // DISCONNECTED for null, because valueOf cannot take a missing name.
            state               = NetworkInfo.State.valueOf(in.readString());
            detailedState       = NetworkInfo.DetailedState.valueOf(in.readString());
            extraInfo           = in.readString();
            reason              = in.readString();
            // The five flags travel as 0 or 1, and a null flag is written as 0. So a flag that was
            // null comes back as false, not null.
            connectingOrConnected = in.readInt() > 0;
            connected           = in.readInt() > 0;
            failover            = in.readInt() > 0;
            roaming             = in.readInt() > 0;
            available           = in.readInt() > 0;
        }

        public NetworkParcel() {
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      PACKAGE
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public boolean updateFrom(NetworkInfo networkInfo){
            // Each field is compared and replaced on its own, and changed becomes true if any
            // single one differs.
            boolean changed = false;
            // A null NetworkInfo clears every field back to null. If the parcel is already empty,
            // nothing changes and the result is false.
            if (networkInfo == null) {
                if (networkType           != null)    {networkType            = null; changed = true;}
                if (networkTypeName       != null)    {networkTypeName        = null; changed = true;}
                if (networkSubtype        != null)    {networkSubtype         = null; changed = true;}
                if (networkSubtypeName    != null)    {networkSubtypeName     = null; changed = true;}
                if (state                 != null)    {state                  = null; changed = true;}
                if (detailedState         != null)    {detailedState          = null; changed = true;}
                if (extraInfo             != null)    {extraInfo              = null; changed = true;}
                if (reason                != null)    {reason                 = null; changed = true;}
                if (connectingOrConnected != null)    {connectingOrConnected  = null; changed = true;}
                if (connected             != null)    {connected              = null; changed = true;}
                if (failover              != null)    {failover               = null; changed = true;}
                if (roaming               != null)    {roaming                = null; changed = true;}
                if (available             != null)    {available              = null; changed = true;}
            } else {
                // Every row follows one pattern: compare the stored field with the NetworkInfo
                // value, and on a difference store the new value and mark the parcel changed.
                if (ObjectUtils.notEqual(networkType           , networkInfo.getType()))                   { networkType            = networkInfo.getType()             ; changed = true;}
                if (ObjectUtils.notEqual(networkTypeName       , networkInfo.getTypeName()))               { networkTypeName        = networkInfo.getTypeName()         ; changed = true;}
                if (ObjectUtils.notEqual(networkSubtype        , networkInfo.getSubtype()))                { networkSubtype         = networkInfo.getSubtype()          ; changed = true;}
                if (ObjectUtils.notEqual(networkSubtypeName    , networkInfo.getSubtypeName()))            { networkSubtypeName     = networkInfo.getSubtypeName()      ; changed = true;}
                if (ObjectUtils.notEqual(state                 , networkInfo.getState()))                  { state                  = networkInfo.getState()            ; changed = true;}
                if (ObjectUtils.notEqual(detailedState         , networkInfo.getDetailedState()))          { detailedState          = networkInfo.getDetailedState()    ; changed = true;}
                if (ObjectUtils.notEqual(extraInfo             , networkInfo.getExtraInfo()))              { extraInfo              = networkInfo.getExtraInfo()        ; changed = true;}
                if (ObjectUtils.notEqual(reason                , networkInfo.getReason()))                 { reason                 = networkInfo.getReason()           ; changed = true;}
                if (ObjectUtils.notEqual(connected             , networkInfo.isConnected()))               { connected              = networkInfo.isConnected()         ; changed = true;}

                // This reads connected after the step above has refreshed it, so it must stay
                // after that step; earlier it could read a stale or null value. Example:
                // isConnected false with isConnectedOrConnecting true gives true, while a fully
                // connected network gives false.
                boolean connectingOrConnectedNew = !connected && networkInfo.isConnectedOrConnecting();
                if (ObjectUtils.notEqual(connectingOrConnected , connectingOrConnectedNew))                { connectingOrConnected  = connectingOrConnectedNew          ; changed = true;}

                if (ObjectUtils.notEqual(failover              , networkInfo.isFailover()))                { failover               = networkInfo.isFailover()          ; changed = true;}
                if (ObjectUtils.notEqual(roaming               , networkInfo.isRoaming()))                 { roaming                = networkInfo.isRoaming()           ; changed = true;}
                if (ObjectUtils.notEqual(available             , networkInfo.isAvailable()))               { available              = networkInfo.isAvailable()         ; changed = true;}
            }
            // True when at least one field was replaced.
            return changed;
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
            // A null type or subtype is sent as -1, which the Parcel constructor maps back to
            // null. The order of writes here must match that constructor exactly.
            dest.writeInt(networkType != null ? networkType : -1);
            dest.writeString(networkTypeName);
            dest.writeInt(networkSubtype != null ? networkSubtype : -1);
            dest.writeString(networkSubtypeName);
            // Null enums are sent as UNKNOWN and DISCONNECTED, so after a round trip a
            // never-updated parcel reports those values, not null.
            dest.writeString(state != null ? state.name() : NetworkInfo.State.UNKNOWN.name());
            dest.writeString(detailedState != null ? detailedState.name() : NetworkInfo.DetailedState.DISCONNECTED.name());
            dest.writeString(extraInfo);
            dest.writeString(reason);
            dest.writeInt(connectingOrConnected != null ? (connectingOrConnected ? 1 : 0) : 0);
            dest.writeInt(connected != null ? (connected ? 1 : 0) : 0);
            dest.writeInt(failover != null ? (failover ? 1 : 0) : 0);
            dest.writeInt(roaming != null ? (roaming ? 1 : 0) : 0);
            dest.writeInt(available != null ? (available ? 1 : 0) : 0);
        }

        /**
         * Android rebuilds parcels through this creator, and each call goes through the Parcel
         * constructor.
         */
        public static final Creator<NetworkParcel> CREATOR = new Creator<NetworkParcel>() {
            @Override
            public NetworkParcel createFromParcel(Parcel in) {
                return new NetworkParcel(in);
            }

            @Override
            public NetworkParcel[] newArray(int size) {
                return new NetworkParcel[size];
            }
        };

    }

}

/*
 * Holds the wifi supplicant's last reported state and error code and publishes them reactively.
 * SupplicantHolder wraps one SupplicantParcel. update and setReady pass new values to the parcel,
 * and the holder emits itself on its BehaviorSubject only when the parcel reports a change, so
 * identical repeated reports produce no emission. The parcel can also be sent as a Parcelable,
 * with writeToParcel and the Parcel constructor sharing a fixed three-field order.
 */
package io.evnera.absolut.wificontroller.simpleWifiState;

import android.net.wifi.SupplicantState;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.util.ObjectUtils;

public class Supplicant {
//  ///////////////////////////////////////////////////////////////////////////////////////////////
//  CONSTRUCTORS
//  ///////////////////////////////////////////////////////////////////////////////////////////////
    public Supplicant() {
    }

//  ///////////////////////////////////////////////////////////////////////////////////////////////
//  INTERNAL CLASSES
//  ///////////////////////////////////////////////////////////////////////////////////////////////
    public static class SupplicantParcel implements Parcelable {
        @Expose
        private SupplicantState state   = null;

        @Expose
        private Integer         error     = null;

        @Expose
        private Boolean         ready     = null;

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      CONSTRUCTOR
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public SupplicantParcel(){
        }

        /**
         * Reads state, error and ready in the order writeToParcel writes them. Nulls that were
         * written as defaults come back as DISCONNECTED, 0 and false.
         */
        protected SupplicantParcel(Parcel in) {
            state       = SupplicantState.valueOf(in.readString());
            error       = in.readInt();
            ready       = in.readInt() > 0;
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      PACKAGE
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public boolean update(SupplicantState state, Integer error) {
            boolean changed = false;
            // The non-short-circuit | evaluates both comparisons, and either difference alone is
            // enough. State and error are then replaced together. Example: (COMPLETED, 0) followed
            // by (COMPLETED, ERROR_AUTHENTICATING) returns true and stores both values.
            if (ObjectUtils.notEqual(this.state, state) | ObjectUtils.notEqual(this.error, error)){
                this.state = state;
                this.error = error;
                changed = true;
            }
            return changed;
        }

        /**
         * Independent of update, and returns true only when ready differs.
         */
        public boolean setReady(Boolean ready){
            boolean changed = false;
            if (ObjectUtils.notEqual(this.ready, ready)){
                this.ready = ready;
                changed = true;
            }
            return changed;
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      GETTERS & SETTERS
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public SupplicantState getState() {
            return state;
        }

        public Integer getError() {
            return error;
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
            // A null state is sent as DISCONNECTED and a null error as 0. The monitor treats 0
            // and null alike, so the distinction is not needed. A null ready becomes false.
            dest.writeString(state != null ? state.name() : SupplicantState.DISCONNECTED.name());
            dest.writeInt(error != null ? error : 0);
            dest.writeInt(ready != null ? (ready ? 1 : 0) : 0);
        }

        public static final Creator<SupplicantParcel> CREATOR = new Creator<SupplicantParcel>() {
            @Override
            public SupplicantParcel createFromParcel(Parcel in) {
                return new SupplicantParcel(in);
            }

            @Override
            public SupplicantParcel[] newArray(int size) {
                return new SupplicantParcel[size];
            }
        };

    }

    public static class SupplicantHolder extends Reactive.SubjectHolder<SupplicantHolder> {
        @Expose
        private SupplicantParcel parcel;

        /**
         * Emits the empty parcel at construction: state and error are null, which the monitor
         * treats as error 0.
         */
        public SupplicantHolder () {
            // The BehaviorSubject hands the latest holder to each new subscriber.
            super(rx.subjects.BehaviorSubject.create());
            parcel = new SupplicantParcel();
            onNext(this);
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      IMPLEMENTS INTERFACES
//      ///////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public void onNext(SupplicantHolder data) {
            if (subject != null)   subject.onNext(data);
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      PACKAGE
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public void update(SupplicantState state, Integer error){
            // Emits only on a real change, so duplicate supplicant events do not drive the monitor
            // again.
            if (parcel.update(state, error)){
                onNext(this);
            }
        }

        public void setReady(Boolean ready) {
            // Same rule as update: a repeated ready value emits nothing.
            if (this.parcel.setReady(ready)){
                onNext(this);
            }
        }

//      ///////////////////////////////////////////////////////////////////////////////////////////
//      GETTERS & SETTERS
//      ///////////////////////////////////////////////////////////////////////////////////////////
        public SupplicantState getState() {
            return parcel.getState();
        }

        public Integer getError(){
            return parcel.getError();
        }

    }
}

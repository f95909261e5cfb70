/*
 * Tracks Wi-Fi connectivity and pushes snapshots to RxJava subscribers. WifiMonitor combines the
 * current Network, a connected flag and a WifiParcel snapshot of WifiInfo plus the Wi-Fi state.
 * Each of setNetwork, onWifiInfo and onWifiState updates it under the monitor's lock and emits the
 * monitor itself through a BehaviorSubject only when the stored values changed, with delivery on
 * the Android main thread. WifiIntState and WifiBoolState are smaller holders that emit themselves
 * when their value is set. WifiParcel writes itself to a Parcel and reads itself back in the same
 * field order.
 */
package io.evnera.absolut.wificontroller.simpleWifiState;

import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.util.ObjectUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class Wifi {

	public static class WifiIntState extends Reactive.SubjectHolder<WifiIntState> {

		private final WifiIntState self = this;

		@Expose
		private SimpleWifiState.SimpleWifiStateParcel state = null;
		@Expose
		private Integer value = null;

		public WifiIntState() {
			super(rx.subjects.BehaviorSubject.create());
			state = new SimpleWifiState.SimpleWifiStateParcel();
		}

		@Override
		public void onStart() {

		}

		@Override
		public void onNext(WifiIntState state) {
			// setValue emits through this method, which skips the push when no subject is set.
			if (subject != null)
				subject.onNext(state);
		}

		public void setValue(Integer value) {
			// Compared by value, so set(5) followed by set(5) emits once, and null after null
			// emits nothing.
			if (ObjectUtils.notEqual(this.value, value)) {
				this.value = value;
				self.onNext(self);
			}
		}

		public Integer getValue() {
			return value;
		}
	}

	public static class WifiBoolState extends Reactive.SubjectHolder<WifiBoolState> {

		private final WifiBoolState self = this;

		@Expose
		private SimpleWifiState.SimpleWifiStateParcel state = null;
		@Expose
		private Boolean value = null;

		public WifiBoolState() {
			super(rx.subjects.BehaviorSubject.create());
			state = new SimpleWifiState.SimpleWifiStateParcel();
		}

		@Override
		public void onStart() {

		}

		@Override
		public void onNext(WifiBoolState state) {
			if (subject != null)
				subject.onNext(state);
		}

		/**
		 * Unlike WifiIntState, any value is stored but an emission happens only when the new value
		 * is true, and on every such call. Two calls to set(true) emit twice, while set(false) or
		 * set(null) store the value silently.
		 */
		public void setValue(Boolean value) {
			this.value = value;
			if (this.value != null && this.value)
				self.onNext(self);
		}

		public Boolean getValue() {
			return value;
		}
	}

	/**
	 * Snapshot of a WifiInfo. Every field except wifiState starts null until the first updateFrom.
	 */
	public static class WifiParcel implements Parcelable {
		@Expose
		private Integer linkSpeed = null;
		@Expose
		private Integer ipAddress = null;
		@Expose
		private Integer frequency = null;
		@Expose
		private Integer networkId = null;
		@Expose
		private Boolean hiddenSsid = null;
		@Expose
		private String macAddress = null;
		@Expose
		private String bssid = null;
		@Expose
		private String ssid = null;
		@Expose
		private SupplicantState supplicantState = null;
		/**
		 * Default Wi-Fi state. writeToParcel falls back to the same state when wifiState is null.
		 */
		@Expose
		private Integer wifiState = WifiManager.WIFI_STATE_UNKNOWN;

		public WifiParcel() {
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them, so changing one side
		 * without the other shifts every later field. Integers written as -1 come back as -1, not
		 * null.
		 */
		protected WifiParcel(Parcel in) {
			linkSpeed = in.readInt();
			ipAddress = in.readInt();
			frequency = in.readInt();
			networkId = in.readInt();
			// Written as 1 or 0, so any positive int means true.
			hiddenSsid = in.readInt() > 0;
			macAddress = in.readString();
			bssid = in.readString();
			ssid = in.readString();
			// writeToParcel always writes a constant name, falling back to DISCONNECTED, so
			// valueOf receives a non-null name here.
			supplicantState = SupplicantState.valueOf(in.readString());
			wifiState = in.readInt();
		}

		public String getBssid() {
			return bssid;
		}

		/**
		 * Returns true if any field changed, so callers emit only on real changes. A null WifiInfo
		 * clears every field except wifiState.
		 */
		public boolean updateFrom(WifiInfo wifiInfo) {
			boolean update = false;
			if (wifiInfo == null) {
				if (bssid != null) {
					update = true;
					bssid = null;
				}
				if (ssid != null) {
					update = true;
					ssid = null;
				}
				if (linkSpeed != null) {
					update = true;
					linkSpeed = null;
				}
				if (ipAddress != null) {
					update = true;
					ipAddress = null;
				}
				if (frequency != null) {
					update = true;
					frequency = null;
				}
				if (networkId != null) {
					update = true;
					networkId = null;
				}
				if (hiddenSsid != null) {
					update = true;
					hiddenSsid = null;
				}
				if (macAddress != null) {
					update = true;
					macAddress = null;
				}
				if (supplicantState != null) {
					update = true;
					supplicantState = null;
				}
			} else {
				// The int getters are boxed for the comparison. The first call after construction
				// or after a null WifiInfo reports a change, because the stored value is null
				// then.
				if (ObjectUtils.notEqual(linkSpeed, wifiInfo.getLinkSpeed())) {
					update = true;
					linkSpeed = wifiInfo.getLinkSpeed();
				}
				if (ObjectUtils.notEqual(ipAddress, wifiInfo.getIpAddress())) {
					update = true;
					ipAddress = wifiInfo.getIpAddress();
				}
				// Frequency is read only from API 21 (Lollipop) on. On older releases it keeps its
				// previous value, which is null unless the parcel was restored from a Parcel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ObjectUtils.notEqual(frequency, wifiInfo.getFrequency())) {
					update = true;
					frequency = wifiInfo.getFrequency();
				}
				if (ObjectUtils.notEqual(networkId, wifiInfo.getNetworkId())) {
					update = true;
					networkId = wifiInfo.getNetworkId();
				}
				if (ObjectUtils.notEqual(hiddenSsid, wifiInfo.getHiddenSSID())) {
					update = true;
					hiddenSsid = wifiInfo.getHiddenSSID();
				}
				if (ObjectUtils.notEqual(macAddress, wifiInfo.getMacAddress())) {
					update = true;
					macAddress = wifiInfo.getMacAddress();
				}
				if (ObjectUtils.notEqual(bssid, wifiInfo.getBSSID())) {
					update = true;
					bssid = wifiInfo.getBSSID();
				}
				String unquotedSsid = null;
				if (wifiInfo.getSSID() != null) {
					// Removes every double quote, so a reported "Home" is stored as Home; quotes
					// inside the name are removed too.
					unquotedSsid = wifiInfo.getSSID().replaceAll("[\"]", "");
				}
				if (ObjectUtils.notEqual(ssid, unquotedSsid)) {
					update = true;
					ssid = unquotedSsid;
				}
				if (ObjectUtils.notEqual(supplicantState, wifiInfo.getSupplicantState())) {
					update = true;
					supplicantState = wifiInfo.getSupplicantState();
				}
			}
			return update;
		}

		/**
		 * Returns whether the Wi-Fi state changed, so the caller can skip emitting when it did not.
		 */
		public boolean setWifiState(Integer wifiState) {
			// ObjectUtils.notEqual decides, so passing the stored state again returns false and
			// leaves the field alone.
			boolean update = ObjectUtils.notEqual(this.wifiState, wifiState);
			if (update)
				this.wifiState = wifiState;
			return update;
		}

		public String getSsid() {
			return ssid;
		}

		public Integer getWifiState() {
			return wifiState;
		}

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(Parcel dest, int flags) {
			// Each null Integer is written as -1, which keeps the fixed layout of ints that the
			// reader expects.
			dest.writeInt(linkSpeed != null ? linkSpeed : -1);
			dest.writeInt(ipAddress != null ? ipAddress : -1);
			dest.writeInt(frequency != null ? frequency : -1);
			dest.writeInt(networkId != null ? networkId : -1);
			// null and false both become 0.
			dest.writeInt(hiddenSsid != null && hiddenSsid ? 1 : 0);
			dest.writeString(macAddress);
			dest.writeString(bssid);
			dest.writeString(ssid);
			dest.writeString(supplicantState != null ? supplicantState.name() : SupplicantState.DISCONNECTED.name());
			dest.writeInt(wifiState != null ? wifiState : WifiManager.WIFI_STATE_UNKNOWN);
		}

		/**
		 * Android's Parcelable machinery uses this CREATOR to rebuild a WifiParcel through the
		 * Parcel constructor and to make typed arrays.
		 */
		public static final Parcelable.Creator<WifiParcel> CREATOR = new Parcelable.Creator<WifiParcel>() {
			@Override
			public WifiParcel createFromParcel(Parcel in) {
				return new WifiParcel(in);
			}

			@Override
			public WifiParcel[] newArray(int size) {
				return new WifiParcel[size];
			}
		};
	}

	/**
	 * Aggregates network, WifiInfo and Wi-Fi state. Every mutator is synchronized on this and emits
	 * only when something actually changed.
	 */
	public static class WifiMonitor extends Reactive.SubjectHolder<WifiMonitor> {

		/**
		 * Owned by the monitor and changed only through onWifiInfo and onWifiState below.
		 */
		@Expose
		private WifiParcel wifiParcel = null;
		/**
		 * Starts false in the constructor. After that, setNetwork makes it true exactly when the
		 * last network passed in was non-null.
		 */
		@Expose
		private Boolean connected = null;
		private Network network = null;

		private Observable<WifiMonitor> observable = null;

		public WifiMonitor() {
			super(rx.subjects.BehaviorSubject.create());
			wifiParcel = new WifiParcel();
			// Subscribers receive emissions on the Android main thread, whichever thread called
			// the mutator.
			observable = subject.observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread());
			this.connected = false;
			wifiBool = new WifiBoolState();
			wifiInt = new WifiIntState();
			// Seeds the BehaviorSubject, so the first subscriber gets the monitor at once. The two
			// holders are created before this call so that the first emission already carries
			// them.
			onNext(this);
		}

		@Override
		public Subscription subscribe(Subscriber<WifiMonitor> s) {
			// Goes through the main-thread observable built in the constructor instead of the raw
			// subject.
			return observable.subscribe(s);
		}

		private WifiBoolState wifiBool = null;
		private WifiIntState wifiInt = null;

		public void setNetwork(Network network) {
			synchronized (this) {
				// connected is reassigned on every call, but an emission happens only when the
				// network object differs. Passing the same network twice emits once, and passing
				// null after a network clears connected and emits.
				this.connected = network != null;
				if (ObjectUtils.notEqual(this.network, network)) {
					this.network = network;
					onNext(this);
				}
			}
		}

		public void onWifiInfo(WifiInfo wifiInfo) {
			synchronized (this) {
				// updateFrom does the field-by-field comparison, so a WifiInfo identical to the
				// last one emits nothing.
				if (wifiParcel.updateFrom(wifiInfo)) {
					onNext(this);
				}
			}
		}

		@Override
		public void onNext(WifiMonitor state) {
			if (subject != null)
				subject.onNext(state);
		}

		public void onWifiState(Integer wifiState) {
			synchronized (this) {
				// Emits only when setWifiState reports a different value.
				if (wifiParcel.setWifiState(wifiState)) {
					onNext(this);
				}
			}
		}

		public String getBssid() {
			return wifiParcel.getBssid();
		}

		public String getSsid() {
			return wifiParcel.getSsid();
		}

		public Boolean isConnected() {
			return connected;
		}

		public Network getNetwork() {
			return network;
		}

		public Integer getWifiState() {
			return wifiParcel.getWifiState();
		}

		public WifiBoolState getWifiBoolState() {
			return wifiBool;
		}

		public WifiIntState getWifiIntState() {
			return wifiInt;
		}
	}
}

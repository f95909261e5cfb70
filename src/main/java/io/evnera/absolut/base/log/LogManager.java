package io.evnera.absolut.base.log;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.google.gson.Gson;

import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.log.util.Location;
import io.evnera.absolut.p2p.ConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Holds the one open connection log and writes the JSON log records, one line each, to
 * files/log/&lt;name&gt;.log. Read and change connectionLog, requestType, connectStart and connectEnd
 * only while holding LOCK.
 */
public class LogManager {

    public static final Object LOCK = new Object();

    private static LogManager manager = null;

    public Context context;
    public Long deviceId;
    public WifiConnectionLog connectionLog = null;
    public WifiConnectionLog.Connect_Request_Type requestType = null;
    public Long connectStart = null;
    public Long connectEnd = null;
    public final Gson gson = new Gson();

    private LogManager(Context context, Long deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    /**
     * Must run before getInstance.
     */
    public static void init(Context context, Long deviceId) {
        synchronized (LOCK) {
            manager = new LogManager(context, deviceId);
        }
    }

    public static LogManager getInstance() {
        return manager;
    }

    /**
     * Appends one record to the log named name.
     */
    public void writeLog(String name, String json) {
        synchronized (LOCK) {
            File dir = new File(context.getFilesDir(), "log");
            dir.mkdirs();
            try (FileOutputStream output = new FileOutputStream(new File(dir, name + ".log"), true)) {
                output.write((json + "\n").getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Battery level in percent, or -1 if unknown.
     */
    public int getBatteryLevel() {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public boolean isCharging() {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public boolean isScreenOn() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * The hard AP ssid is connected: the open log is closed and written, and an AP log opened.
     */
    public void onApConnect(String ssid, byte quality) {
        synchronized (LOCK) {
            requestType = null;
            if (connectionLog != null) {
                connectionLog.complete(getBatteryLevel());
                writeLog("wificonnection", gson.toJson(connectionLog));
            }
            connectionLog = new WifiConnectionLog(deviceId, WifiConnectionLog.Connection_Type.AP, Location.getCurrentLocation(context), getBatteryLevel(), isCharging(), isScreenOn());
            connectionLog.ssid(ssid);
            connectionLog.quality(quality);
        }
    }

    /**
     * Adds a failure to the open log, as the pending request type (SYSTEM if none), which it
     * consumes.
     */
    public void onConnectFail(String ssid, WifiConnectionLog.Connect_Fail_Type type) {
        synchronized (LOCK) {
            if (connectionLog != null) {
                connectionLog.on_connect_fail(requestType != null ? requestType : WifiConnectionLog.Connect_Request_Type.SYSTEM, type, ssid, Location.getCurrentLocation(context));
            }
            requestType = null;
        }
    }

    /**
     * Records why the open log's connection ends; the log is closed when the connection is gone.
     */
    public void onDisconnect(WifiConnectionLog.Disconnect_Type type) {
        synchronized (LOCK) {
            if (connectionLog != null) {
                connectionLog.disconn_type(type);
            }
        }
    }

    public void onScreenStateChange(boolean screenOn) {
        synchronized (LOCK) {
            if (connectionLog != null) {
                connectionLog.on_screen_state_change(screenOn);
            }
        }
    }

    /**
     * Counts the skip stage of each retry state in the open log.
     */
    public void onConnectSkip(Map<String, ConnectionManager.RetryState> retryStates) {
        synchronized (LOCK) {
            if (connectionLog != null) {
                for (ConnectionManager.RetryState state : retryStates.values()) {
                    connectionLog.connect_skip(state);
                }
            }
        }
    }
}

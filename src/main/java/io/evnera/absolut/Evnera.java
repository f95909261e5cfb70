/*
 * Evnera is the process-wide entry point that checks whether the device can run the mesh service
 * and then starts it. init verifies Wi-Fi Direct and API level, creates or reuses the singleton,
 * reports BOOT_START and starts EvneraBootService. Status broadcasts arrive through
 * InternalSendReceiver and internalCommunicator at a StatusHandler, which passes boot states on to
 * the listener. When the service starts, that handler sends back the running type, fires
 * BOOT_COMPLETE and drops the listener. App-level traffic uses the static communicator, which
 * initEvneraCommunicator creates and ASSendReceiver feeds, while EvneraCommunicator sends requests
 * the other way. onDestroy clears the shared statics so both receivers ignore later broadcasts.
 */
package io.evnera.absolut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.broadcomm.handler.core.StatusHandler;
import io.evnera.absolut.base.broadcomm.handler.ias.IASSendHandler;
import io.evnera.absolut.base.broadcomm.protocol.as.ASReceiveProtocol;
import io.evnera.absolut.base.broadcomm.protocol.as.ASSendProtocol;
import io.evnera.absolut.base.broadcomm.protocol.internal.InternalReceiveProtocol;
import io.evnera.absolut.base.broadcomm.protocol.internal.InternalSendProtocol;
import io.evnera.absolut.base.log.object.ServiceInitLog;
import io.evnera.absolut.base.service.EvneraBootService;
import io.evnera.broadcast.Communicator;

public class Evnera {
    private static final String TAG = "Evnera";

    /**
     * Read when the service reports it has started; false selects the INITIATED running type and
     * true selects REVOKE.
     */
    private static boolean isRevokeEvneraService = false;

    @SuppressLint("StaticFieldLeak")
    private static Evnera instance = null;

    private Context context = null;

    public static final int VPN_SERVICE_REQUEST_CODE = 9281;
    public static final String BROADCAST_VPN_PERMISSION_CHANGED = "VPN_PERMISSION_CHANGED";
    public static final String INTENT_VPN_IS_CONSENTED = "VPN_IS_CONSENTED";

    /**
     * Both communicators are static so the receiver classes can reach them; while either is null,
     * its receiver drops incoming broadcasts.
     */
    private static Communicator communicator;
    private static Communicator internalCommunicator;

    /**
     * Stays -1 until requestVpnService runs, so updateVpnPermission sends "-1" as the request time
     * if no request was made in this process.
     */
    private static Long vpnConsentRequestTime = -1L;

    public interface EvneraEventReceiver extends IASSendHandler {}


    public static abstract class OnEvneraBootListener {

        public void onBootStateChanged(BootState state, int code) {

        }

        public abstract void onEvneraServiceStart();

        public enum BootState {
            /**
             * Start request for evnera service
             */
            BOOT_START,
            /**
             * EvneraBootService onStartCommand
             */
            BOOT_SERVICE_ON_START_COMMAND,
            /**
             * EvneraBootService onCreate
             */
            BOOT_SERVICE_ON_CREATE,
            /**
             * EvneraBootService Scan Start
             */
            BOOT_SERVICE_SCAN_START,
            /**
             * Set time for next scan
             */
            BOOT_SERVICE_SCAN_SET_DELAY,
            /**
             * Scan stop for invoke evnera service
             */
            BOOT_SERVICE_SCAN_STOP,
            /**
             * Evnera service onStartCommand
             */
            EVNERA_SERVICE_ON_START_COMMAND,
            /**
             * Evnera service onCreate
             */
            EVNERA_SERVICE_ON_CREATE,

            /**
             * Boot success
             */
            BOOT_COMPLETE
        }
    }

    /**
     * Cleared after the service-start callback, so BOOT_COMPLETE and onEvneraServiceStart fire at
     * most once per listener; a later init call may install a new one.
     */
    private OnEvneraBootListener onEvneraBootListener;

    /**
     *
     * @param context Context
     * @param onEvneraBootListener listener for the boot state, may be null
     */
    private Evnera(Context context, OnEvneraBootListener onEvneraBootListener) {
        this.context = context.getApplicationContext();
        this.onEvneraBootListener = onEvneraBootListener;

        // The debug check uses the caller's context, and logger depth and instance are set up only
        // for debuggable builds.
        if(isDebuggable(context)) {
            EvneraLog.depth(6);
            EvneraLog.instance( new EvneraLog("app:io.evnera.onehop", this.context));
        }

        // The internal communicator is created once per Evnera instance; if init runs again after
        // onDestroy, a fresh one replaces it.
        initInternalCommunicator(this.context);
    }

    private void initInternalCommunicator(Context context) {
        // dispatch acts only on intents whose action equals the filter string below, and it
        // rebuilds an InternalSendProtocol from the string array extra named by the second
        // argument.
        internalCommunicator =  new Communicator(
                InternalSendProtocol.class,
                "Evnera-Mesh Internal Status Message",
                new StatusHandler() {
            @Override
            public final void onServiceStart() {
                // Reports the running type back over the internal protocol before notifying the
                // listener.
                String runningType = isRevokeEvneraService ? ServiceInitLog.RunningType.REVOKE.name() : ServiceInitLog.RunningType.INITIATED.name();

                Communicator.sendMessage(
                        context,
                        InternalReceiveProtocol.class,
                        InternalReceiveProtocol.InternalReceiveType.SERVICE_RUNNING_TYPE.name(),
                        runningType
                );

                // The listener may be absent or already cleared by an earlier start notification,
                // so repeated starts are ignored here.
                if(Evnera.this.onEvneraBootListener != null) {
                    Evnera.this.onEvneraBootListener.onBootStateChanged(OnEvneraBootListener.BootState.BOOT_COMPLETE, 0);
                    Evnera.this.onEvneraBootListener.onEvneraServiceStart();
                    Evnera.this.onEvneraBootListener = null;
                }
            }

            @Override
            public final void onBootStateChanged(String name, int code) {
                // BootState.valueOf throws IllegalArgumentException if the name sent by the
                // service matches no constant in the enum.
                if(Evnera.this.onEvneraBootListener != null)
                    Evnera.this.onEvneraBootListener.onBootStateChanged(OnEvneraBootListener.BootState.valueOf(name), code);
            }
        },
                "io.evnera.absolut.base.broadcomm.protocol.internal.FILTER_MESH_INTERNAL_SEND"
        );

    }

    public static Evnera init(Context context) {
        return init(context, null);
    }

    public static Evnera init(Context context, OnEvneraBootListener onEvneraBootListener) {
        // check for supportibility
        if (!Evnera.isWifiDirectSupported(context)) {
            // Both support checks come before the instance is created, so an unsupported device
            // throws EvneraUnsupportedException and leaves no singleton behind.
            throw new EvneraUnsupportedException("WifiDirect is not supported on this device.");
        }

        // for os version
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            throw new EvneraUnsupportedException("Unsupported os version '" + Build.VERSION.SDK_INT + "'.");
        }

        if(instance == null) {
            instance = new Evnera(context, onEvneraBootListener);
        } else {
            // A repeat call keeps the existing instance and its context but replaces the listener,
            // possibly with null.
            instance.onEvneraBootListener = onEvneraBootListener;
        }

        EvneraLog.v(TAG, "Start EvneraService");

        if(instance.onEvneraBootListener != null) {
            instance.onEvneraBootListener.onBootStateChanged(OnEvneraBootListener.BootState.BOOT_START, 0);
        }

        // The start request is sent on every init call, even if the service is already running,
        // and it uses the caller's context.
        context.startService(new Intent(context, EvneraBootService.class));

        return instance;
    }

    private boolean isDebuggable(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // Non-zero when the FLAG_DEBUGGABLE bit is set in the flags; a missing package falls
            // through to false.
            return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by fully qualified class name against every running service entry.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVpnConsented(Context context) {
        // VpnService.prepare returns null once the user has granted consent, and returns a consent
        // Intent otherwise.
        return VpnService.prepare(context) == null;
    }

    private static boolean isWifiDirectSupported(Context ctx) {
        FeatureInfo[] fs = ctx.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo f : fs)
            if (f != null && f.name != null && f.name.equalsIgnoreCase("android.hardware.wifi.direct")) return true;
        return false;
    }

    /**
     * Releases the communicators and the instance.
     *
     * @param context Context
     */
    public static void onDestroy(Context context) {
        // Clearing the static communicators affects every caller in the process; the receivers
        // then ignore broadcasts until the communicators are set up again.
        if(internalCommunicator != null) internalCommunicator = null;
        if(communicator != null) communicator = null;
        if(instance != null) instance = null;
    }


    /**
     * Asks the user for the VPN permission if it is not granted yet
     * @param activity
     */
    public static void requestVpnService(Activity activity) {
        Intent intent = VpnService.prepare(activity.getApplicationContext());
        // A null intent means consent was already given, so no dialog is shown, but the request
        // time is still recorded.
        if (intent != null) {
            activity.startActivityForResult(intent, VPN_SERVICE_REQUEST_CODE);
        }
        vpnConsentRequestTime = System.currentTimeMillis();
    }

    /**
     * Must be called from activity onActivityResult
     * @param isVpnConsented
     */
    public void updateVpnPermission(boolean isVpnConsented) {
        EvneraLog.v(TAG, "Update Vpn Permission : " + isVpnConsented);

        // Wall-clock milliseconds, so the receiver can compare it with the request time; for
        // example, a request at 1000 and a result at 4500 gives 3500 ms.
        Long vpnConsentResultTime = System.currentTimeMillis();

        // The arguments go in the order request time, result time, and consent as "true" or
        // "false".
        Communicator.sendMessage(
                context,
                InternalReceiveProtocol.class,
                InternalReceiveProtocol.InternalReceiveType.UPDATE_VPN_PERMISSION.name(),
                vpnConsentRequestTime.toString(),
                vpnConsentResultTime.toString(),
                Boolean.valueOf(isVpnConsented).toString()
        );

        // An implicit broadcast identified only by its action, carrying the consent flag as a
        // boolean extra.
        Intent vpnPermissionChangeIntent = new Intent();
        vpnPermissionChangeIntent.setAction(BROADCAST_VPN_PERMISSION_CHANGED);
        vpnPermissionChangeIntent.putExtra(INTENT_VPN_IS_CONSENTED, isVpnConsented);
        context.sendBroadcast(vpnPermissionChangeIntent);
    }

    /**
     * Forwards received broadcasts to the app-level communicator; the communicator itself checks
     * the action filter.
     */
    public static class ASSendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(communicator != null) communicator.dispatch(context, intent);
        }
    }

    /**
     * Forwards received broadcasts to the internal status communicator created by the Evnera
     * constructor.
     */
    public static class InternalSendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(internalCommunicator != null) internalCommunicator.dispatch(context, intent);
        }

    }

    public static EvneraCommunicator initEvneraCommunicator(Context context, EvneraEventReceiver receiver) {
        // Only the first receiver is kept; later calls log and reuse it. Each call returns a new
        // EvneraCommunicator, which holds no state.
        if(communicator == null) {
            communicator = new Communicator(
                    ASSendProtocol.class,
                    "Evnera-Mesh Message",
                    receiver,
                    "io.evnera.absolut.base.broadcomm.protocol.as.FILTER_MESH_SEND"
            );
        } else {
            EvneraLog.v("Evnera.java", "communicator != null");
        }
        return new EvneraCommunicator();
    }

    /**
     * Each method broadcasts an ASReceiveProtocol message whose type is the enum name; only
     * reqStopService adds an argument.
     */
    public static class EvneraCommunicator {

        public void askP2pDeviceName(Context context) {
            Communicator.sendMessage(
                    context,
                    ASReceiveProtocol.class,
                    ASReceiveProtocol.MeshReceiveType.ASK_DEVICE_NAME.name()
            );
        }

        public void askAllState(Context context) {
            Communicator.sendMessage(
                    context,
                    ASReceiveProtocol.class,
                    ASReceiveProtocol.MeshReceiveType.ASK_ALL_STATE.name()
            );
        }

        public void askState(Context context) {
            Communicator.sendMessage(
                    context,
                    ASReceiveProtocol.class,
                    ASReceiveProtocol.MeshReceiveType.ASK_STATE.name()
            );
        }

        public void askMode(Context context) {
            Communicator.sendMessage(
                    context,
                    ASReceiveProtocol.class,
                    ASReceiveProtocol.MeshReceiveType.ASK_MODE.name()
            );
        }

        public void reqStopService(Context context) {
            // The caller's package name is sent as the only argument of the stop request.
            Communicator.sendMessage(
                    context,
                    ASReceiveProtocol.class,
                    ASReceiveProtocol.MeshReceiveType.REQ_STOP_SERVICE.name(),
                    context.getApplicationContext().getPackageName()
            );
        }
    }
}

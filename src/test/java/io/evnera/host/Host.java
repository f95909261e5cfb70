package io.evnera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.wificontroller.connector.Connector;
import io.evnera.speedtest.SpeedTestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android that Robolectric leaves to the test, and no more: it creates the
 * services asked for with startService (a running one only gets onStartCommand again), destroys
 * those that stopped themselves, keeps ActivityManager's list of running services, has the
 * android.hardware.wifi.direct feature and answers VpnService.prepare. A System.exit of the
 * program is recorded in {@link #exitStatus} and ends all its services, as the killed process would.
 *
 * Use: {@code Host.device(true)} in @Before, {@code Host.runUntil(...)} or {@code Host.idle()}
 * to let the program run, {@code Host.service(EvneraService.class)} for the running instance,
 * {@code Host.tearDown()} in @After.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static int startId = 0;
    /** The device's Settings.Secure.ANDROID_ID (hex), from which the service takes its node id. */
    public static final String ANDROID_ID = "1f2e3d4c5b6a7980";
    /** The status the program called System.exit with, or null. */
    public static volatile Integer exitStatus = null;
    private static SpeedTestServer speedTest;
    private static String speedTestHost;
    private static Integer pingPort;

    private Host() {
    }

    /** The device: Wi-Fi Direct feature, an ANDROID_ID, and VPN consent given or not. */
    public static Application device(boolean vpnConsented) {
        Application app = RuntimeEnvironment.getApplication();
        FeatureInfo wifiDirect = new FeatureInfo();
        wifiDirect.name = PackageManager.FEATURE_WIFI_DIRECT;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(wifiDirect);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        vpnConsent(vpnConsented);
        ShadowP2pRadio.clear();
        exitStatus = null;
        // (Java 18 and later need -Djava.security.manager=allow for this)
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        return app;
    }

    /** VpnService.prepare answers null (consented) or the consent dialog's intent. */
    public static void vpnConsent(boolean consented) {
        ShadowVpnService.setPrepareResult(consented ? null : new Intent("android.net.vpn.PREPARE"));
    }

    /**
     * Delivers what is due on the main looper, starts the services asked for and destroys the
     * stopped ones, until nothing is left to do.
     */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = true;
        while (busy) {
            busy = false;
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (SecurityException e) {
                if (exitStatus == null) throw e;
            }
            if (exitStatus != null && !running.isEmpty()) {
                // The process is gone; its services get no onDestroy from Android, but the JVM
                // lives on, so their threads are ended here.
                for (ServiceController<? extends Service> c : new ArrayList<>(running.values())) {
                    destroy(c);
                }
                busy = true;
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (exitStatus == null) start(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = running.get(intent.getComponent().getClassName());
                if (c != null) destroy(c);
                busy = true;
            }
            for (ServiceController<? extends Service> c : new ArrayList<>(running.values())) {
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    destroy(c);
                    busy = true;
                }
            }
        }
    }

    /** A handler of the interface that records each call in events as "method [args]". */
    public static <T> T recorder(Class<T> type, final List<String> events) {
        return type.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            events.add(method.getName() + " " + Arrays.toString(args));
            return null;
        }));
    }

    /**
     * What an app does to start the SDK: its event receiver (a recorder) and Evnera.init with a boot
     * listener that records "onBootStateChanged [state, code]" and "onEvneraServiceStart []" in events too.
     */
    public static Evnera bootSdk(Application app, final List<String> events) {
        Evnera.initEvneraCommunicator(app, recorder(Evnera.EvneraEventReceiver.class, events));
        return Evnera.init(app, new Evnera.OnEvneraBootListener() {
            @Override
            public void onBootStateChanged(BootState state, int code) {
                events.add("onBootStateChanged [" + state + ", " + code + "]");
            }

            @Override
            public void onEvneraServiceStart() {
                events.add("onEvneraServiceStart []");
            }
        });
    }

    /** The speed-test server on this machine, which Connector is pointed at until {@link #tearDown}. */
    public static SpeedTestServer speedTestServer() throws IOException {
        speedTest = new SpeedTestServer(0);
        speedTestHost = Connector.speedTestHost;
        pingPort = Connector.pingPort;
        Connector.speedTestHost = "127.0.0.1";
        Connector.pingPort = speedTest.getPort();
        return speedTest;
    }

    /** Lets the program run until the condition holds; false when the deadline passed first. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        return poll(() -> {
            idle();
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /** Checks the condition every 10 ms until it holds (true) or the deadline passed (false). */
    public static boolean poll(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The view drawn as the display would draw it now (view animations read the frame's time). */
    public static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Object attachInfo = ReflectionHelpers.getField(v, "mAttachInfo");
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        v.draw(new Canvas(b));
        return b;
    }

    /** The running instance of the service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = running.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** Android destroys the running service (to free memory, say), as it may at any time. */
    public static void kill(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = running.get(cls.getName());
        if (c != null) destroy(c);
    }

    /** Destroys the running services (Android stopping them), releasing their threads; ends the speed-test server. */
    public static void tearDown() {
        List<ServiceController<? extends Service>> all = new ArrayList<>(running.values());
        for (int i = all.size() - 1; i >= 0; i--) destroy(all.get(i));
        System.setSecurityManager(null);
        if (speedTest != null) {
            Connector.speedTestHost = speedTestHost;
            Connector.pingPort = pingPort;
            try {
                speedTest.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            speedTest = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = running.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, c);
            publish();
            c.create();
        }
        if (running.get(name) == c) c.withIntent(intent).startCommand(0, ++startId);
    }

    private static void destroy(ServiceController<? extends Service> c) {
        running.values().remove(c);
        publish();
        try {
            c.destroy();
        } catch (SecurityException e) {
            if (exitStatus == null) throw e;
        }
    }

    /** ActivityManager.getRunningServices lists the running services. */
    private static void publish() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            list.add(info);
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(list);
    }
}

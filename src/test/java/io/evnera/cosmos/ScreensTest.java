package io.evnera.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.base.broadcomm.protocol.as.ASSendProtocol;
import io.evnera.absolut.base.broadcomm.protocol.as.MeshProtocol;
import io.evnera.broadcast.Communicator;
import io.evnera.cosmos.legacy.OldCosmosActivity;
import io.evnera.cosmos.legacy.panels.TutorialView;
import io.evnera.cosmos.view.CircularProgressBar;
import io.evnera.customview.util.DensityUtils;
import io.evnera.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's screens driven as a user and the SDK would: touches and clicks on the views, the SDK's
 * events as ASSendProtocol broadcasts through Evnera$ASSendReceiver, frames drawn as the display
 * would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endProcess() {
        Host.tearDown();
        // The SDK keeps its communicators in statics, which a new process would not have.
        Evnera.onDestroy(app);
    }

    /** Draws n frames of 16 ms, as the display would. */
    private static void frames(Activity a, int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Host.draw(a.getWindow().getDecorView());
        }
    }

    /** Draws frames until the condition holds; timers and animations run on real time. */
    private static void await(Activity a, BooleanSupplier done) {
        assertTrue(Host.poll(() -> {
            frames(a, 1);
            return done.getAsBoolean();
        }, 10000));
    }

    private static boolean opened(ShadowActivity shadow, Class<?> cls) {
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The SDK's event, as the service broadcasts it. */
    private void send(String type, String... fields) {
        Communicator.sendMessage(app, ASSendProtocol.class, type, fields);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().windowFocusChanged(true).get();
    }

    private static void touch(View v, int action, float x, float y, long t) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void swipeLeft(View v) {
        int w = v.getWidth(), y = v.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, w * 0.9f, y, t);
        for (int i = 1; i <= 8; i++) {
            touch(v, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, t + i * 10);
        }
        touch(v, MotionEvent.ACTION_UP, w * 0.1f, y, t + 90);
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.txt_title)).getText().toString();
    }

    /** The rows' names; every row but the first also shows the row it is connected to. */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.item_text_1)).getText().toString());
            assertEquals(list.getChildAdapterPosition(row) == 0 ? View.GONE : View.VISIBLE, row.findViewById(R.id.item_text_2).getVisibility());
        }
        return names;
    }

    /** The tutorial's frame, drawn at each of the pager's positions in turn. */
    private static Bitmap tutorialAt(View renderer, float... positions) {
        TutorialView tutorial = new TutorialView(renderer.getContext(), renderer, null);
        Bitmap frame = null;
        for (float p : positions) {
            tutorial.setProgress(p);
            frame = Bitmap.createBitmap(renderer.getWidth(), renderer.getHeight(), Bitmap.Config.ARGB_8888);
            tutorial.draw(new Canvas(frame));
        }
        return frame;
    }

    /** Page 4's button: centred, its bottom 21 dp above the screen's bottom. */
    private static Rect startButton(Bitmap button, View pager) {
        int left = (pager.getWidth() - button.getWidth()) / 2;
        int top = pager.getHeight() - DensityUtils.dpToPx(21) - button.getHeight();
        return new Rect(left, top, left + button.getWidth(), top + button.getHeight());
    }

    private static void tap(View v, Rect r) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), t);
        touch(v, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), t + 50);
    }

    @Test
    public void splashBootsTheSdkStoresTheDeviceNameAndOpensTheNextScreen() throws Exception {
        Host.device(false);
        // The radio's name for this device, which Android broadcasts sticky once P2P is on.
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceName = "[Phone] Nova";
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true);
        SplashActivity a = splash.get();
        CircularProgressBar bar = a.findViewById(R.id.circularProgress);
        assertEquals(0.05f, (float) ReflectionHelpers.getField(bar, "progress"), 0.01f);
        List<Float> progress = new ArrayList<>();
        boolean[] tutorial = {false};
        // The splash's timer thread opens the next screen, then finishes.
        assertTrue(Host.runUntil(() -> {
            progress.add(ReflectionHelpers.getField(bar, "progress"));
            return (tutorial[0] |= opened(shadowOf(a), TutorialActivity.class)) && a.isFinishing();
        }, 15000));
        // The service's election holds the bar at the scan-delay stage, then boot completes.
        assertTrue(progress.stream().anyMatch(p -> p >= 0.7f && p < 0.8f));
        assertTrue(progress.get(progress.size() - 1) >= 1f);
        assertEquals("Nova", App.getDeviceName());
        // Android destroys the finished splash; its bar stops counting.
        splash.destroy();
        float left = ReflectionHelpers.getField(bar, "progress");
        Thread.sleep(200);
        assertEquals(left, (float) ReflectionHelpers.getField(bar, "progress"), 0f);

        // Opened again once the VPN is consented, the service still running: the main screen.
        Host.vpnConsent(true);
        SplashActivity again = launch(SplashActivity.class);
        assertTrue(Host.runUntil(() -> opened(shadowOf(again), CosmosActivity.class), 15000));
    }

    @Test
    public void tutorialSwipesToTheLastPageAndAsksForVpnConsent() throws Exception {
        // The splash has booted the SDK, and the VPN is not consented yet.
        Host.device(false);
        ((App) app).initEvnera(null);
        TutorialActivity a = launch(TutorialActivity.class);
        ShadowActivity shadow = shadowOf(a);
        View pager = a.findViewById(R.id.pager);
        // A fast swipe passing page 2 between two frames draws what stopping there first draws.
        View renderer = a.findViewById(R.id.renderer);
        assertTrue(tutorialAt(renderer, 0f, 1.5f).sameAs(tutorialAt(renderer, 0f, 1f, 1.5f)));
        for (int page = 1; page < 4; page++) {
            swipeLeft(pager);
            final int scrollX = page * pager.getWidth();
            await(a, () -> pager.getScrollX() == scrollX);
        }
        frames(a, 1);
        // The renderer followed the pager to page 4, the only one that draws the button.
        Bitmap button = BitmapFactory.decodeResource(a.getResources(), R.drawable.btn_tuto4);
        Rect start = startButton(button, pager);
        assertEquals(button.getPixel(button.getWidth() / 8, button.getHeight() / 2),
                Host.draw(a.getWindow().getDecorView()).getPixel(start.left + button.getWidth() / 8, start.top + button.getHeight() / 2));

        tap(pager, start);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Evnera.VPN_SERVICE_REQUEST_CODE, request.requestCode);
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        tap(pager, start);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog problem = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.vpn_req_problem_dialog_title), title(problem));
        problem.findViewById(R.id.btn1).performClick();
        assertFalse(problem.isShowing());

        tap(pager, start);
        request = shadow.getNextStartedActivityForResult();
        assertEquals(Evnera.VPN_SERVICE_REQUEST_CODE, request.requestCode);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        boolean consented = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Evnera.BROADCAST_VPN_PERMISSION_CHANGED.equals(i.getAction())) {
                consented = i.getBooleanExtra(Evnera.INTENT_VPN_IS_CONSENTED, false);
            }
        }
        assertTrue(consented);
        await(a, () -> opened(shadow, CosmosActivity.class));
        assertTrue(a.isFinishing());
    }

    /** This device Me (3) joined B's group; B's owner Leader (1) is on the Wi-Fi AP-SSID. */
    private static final String GRAPH = "Leader[@]1-=-B[@]2_+_B[@]2-=-Me[@]3_+_B[@]2-=-C[@]4_+_Me[@]3-=-D[@]5";

    @Test
    public void cosmosShowsTheMeshTreeAndFollowsItsUpdates() throws Exception {
        Host.device(true);
        App.setDeviceName("Me");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("AP-SSID".getBytes()).build());
        CosmosActivity a = launch(CosmosActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        assertTrue(((TextView) a.findViewById(R.id.bottom_text)).getText().toString().startsWith("Searching"));
        boolean asked = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            asked |= MeshProtocol.FILTER_MESH_RECEIVE.equals(i.getAction());
        }
        assertTrue(asked);

        send("ALL_STATE_INFORMATION", "3", "Client_Mode", GRAPH, "1", "AP-SSID", "true");
        RecyclerView list = a.findViewById(R.id.recyclerView);
        await(a, () -> list.getVisibility() == View.VISIBLE);
        frames(a, 20);
        assertEquals(Arrays.asList("AP-SSID", "Leader", "B", "Me"), rows(list));
        list.getChildAt(2).performClick();
        frames(a, 2);
        assertEquals(Arrays.asList("AP-SSID", "Leader", "B", "C", "Me"), rows(list));

        // E joins under B; C leaves B; B loses Me, whose row is a root row.
        send("ON_GRAPH_UPDATED", "1E[@]6-=-B[@]2_@_0C[@]4-=-B[@]2_@_0B[@]2-=-Me[@]3");
        frames(a, 2);
        assertEquals(Arrays.asList("AP-SSID", "Leader", "B", "E"), rows(list));
        list.getChildAt(2).performClick();
        frames(a, 2);
        assertEquals(Arrays.asList("AP-SSID", "Leader", "B"), rows(list));
        // Twelve join under Leader, more rows than the list shows; scrolled down, the rows reuse
        // the holders of those above, the first row's too.
        StringBuilder joined = new StringBuilder();
        for (int id = 7; id < 19; id++) joined.append("_@_1N").append(id).append("[@]").append(id).append("-=-Leader[@]1");
        send("ON_GRAPH_UPDATED", joined.substring(3));
        list.getChildAt(1).performClick();
        frames(a, 2);
        list.scrollBy(0, 10000);
        frames(a, 2);
        List<String> shown = rows(list);
        assertEquals("B", shown.get(shown.size() - 1));

        // The AP node is gone: searching again.
        send("STATE_ISOLATED");
        assertTrue(((TextView) a.findViewById(R.id.bottom_text)).getText().toString().startsWith("Searching"));
        assertEquals(View.GONE, list.getVisibility());

        // A dot of the searching cycle that is already posted leaves the next state's text alone.
        Thread.sleep(900);
        a.showWifiOff();
        frames(a, 2);
        assertEquals("Disconnected", ((TextView) a.findViewById(R.id.bottom_text)).getText().toString());
    }

    @Test
    public void cosmosDialogsAndButtonsDoWhatTheySay() throws Exception {
        Host.device(true);
        // A Samsung phone with Knox 2.6, mobile data and the Wi-Fi watchdog on.
        ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "samsung");
        PackageInfo knox = new PackageInfo();
        knox.packageName = "com.sec.knox.foldercontainer";
        knox.versionName = "2.6.1";
        shadowOf(app.getPackageManager()).installPackage(knox);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        Settings.Global.putInt(app.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 1);
        CosmosActivity a = launch(CosmosActivity.class);
        ShadowActivity shadow = shadowOf(a);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(a.getString(R.string.cosmos_guide_dialog_title), title(shown.get(0)));
        frames(a, 2);
        shown.get(0).findViewById(R.id.btn1).performClick();
        Dialog smart = shown.get(1);
        assertEquals(a.getString(R.string.smart_network_switch_dialog_title), title(smart));
        smart.findViewById(R.id.btn1).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.getNextStartedActivityForResult().intent.getAction());

        a.findViewById(R.id.ib_view_change).performClick();
        assertEquals("Unsupported feature", title(ShadowDialog.getLatestDialog()));
        a.findViewById(R.id.btn_email).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // The service reports Wi-Fi off: a dialog that only its button closes, turning Wi-Fi on.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        send("ALL_STATE_INFORMATION", "3", "Isolated_Mode", "", "0", "", "false");
        Dialog wifiOff = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.wifi_disconnect_dialog_title), title(wifiOff));
        assertFalse(shadowOf(wifiOff).isCancelable());
        wifiOff.findViewById(R.id.btn1).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(View.VISIBLE, wifiOff.findViewById(R.id.circleProgress).getVisibility());
        assertTrue(wifiOff.isShowing());
    }

    @Test
    public void oldCosmosIsDeclaredAndBouncesToTheSplash() throws Exception {
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, OldCosmosActivity.class), 0));
        // Nothing under App sets up the legacy handler, so its onCreate opens the splash and
        // finishes; Android then destroys it without resuming it.
        ActivityController<OldCosmosActivity> c = Robolectric.buildActivity(OldCosmosActivity.class).create();
        assertTrue(c.get().isFinishing());
        assertTrue(opened(shadowOf(c.get()), SplashActivity.class));
        c.destroy();
    }
}

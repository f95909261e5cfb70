package io.evnera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.wificontroller.connector.Connector;
import io.evnera.cosmos.App;
import io.evnera.cosmos.R;
import io.evnera.cosmos.SplashActivity;
import io.evnera.cosmos.TutorialActivity;
import io.evnera.speedtest.SpeedTestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Starts the app as Android would, in Robolectric: the manifest's MAIN/LAUNCHER activity, then the
 * activities, services and broadcasts the program starts; the runner does the host's part and no
 * more (Host, the radios ShadowWifiRadio and ShadowP2pRadio, the tun ShadowVpnBuilder), lets the
 * main looper's clock follow the wall clock, draws each frame as the display would, and prints what
 * each screen shows, saving a PNG of each under target/run/.
 *
 * <pre>
 * mvn -B test -Dtest=StartApp [-Dconsented=true]   one phone; VPN consent given or not (Tutorial)
 * mvn -B test -Dtest=StartApp -Dnodes=2            phone A (a verified hard AP) and phone B, a child JVM
 * </pre>
 * Its name is no test's (*Test), so a plain {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = {ShadowWifiRadio.class, ShadowVpnBuilder.class})
public class StartApp {
    private static final String NODE = System.getProperty("node", "A");
    private static final boolean TWO = "2".equals(System.getProperty("nodes"));
    private static final File OUT = new File("target/run");
    private static final int PHONE = 0x0A000001, SERVER = 0x7F000001; // 10.0.0.1 (the tun), 127.0.0.1

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> screen;
    private Process b;
    private String shown = "", pngKey = "", name = "", inRange = "";
    private long clock = System.currentTimeMillis();
    private int pngs = 0;
    private long pngAt = 0, drawn = 0;
    private volatile boolean trafficDone = false;

    private static void print(String line) {
        System.out.println("[" + NODE + "] " + line);
    }

    @After
    public void end() {
        if (b != null) b.destroy();
        Host.tearDown();
        Evnera.onDestroy(app);
    }

    @Test
    public void start() throws Exception {
        Host.device(TWO || Boolean.getBoolean("consented"));
        if (NODE.equals("B")) Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "2f2e3d4c5b6a7980");
        OUT.mkdirs();
        // The radios as Android reports them at start: Wi-Fi on, Wi-Fi Direct on, this phone's P2P name.
        ShadowWifiRadio.clear();
        ShadowWifiRadio.turnOn();
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceName = "[Phone] Node " + NODE;
        self.deviceAddress = ShadowP2pRadio.ADDRESS;
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        ServerSocket tcp = null;
        DatagramSocket udp = null;
        SpeedTestServer speedTest = null;
        if (TWO) {
            MeshHost.pointAtThisMachine();
            ShadowP2pRadio.airDir = new File("target/air");
            if (NODE.equals("A")) {
                ShadowP2pRadio.airDir.mkdirs();
                for (File f : ShadowP2pRadio.airDir.listFiles()) f.delete(); // records of an earlier run
                speedTest = new SpeedTestServer(0);
                Connector.speedTestHost = "127.0.0.1";
                Connector.pingPort = speedTest.getPort();
                tcp = tcpServer();
                udp = udpServer();
                b = startB(tcp.getLocalPort(), udp.getLocalPort());
            }
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print("launcher (MAIN/LAUNCHER): " + launcher.getComponent().getClassName());
        open(launcher);
        assertTrue("no next screen", run(() -> !(screen.get() instanceof SplashActivity), 30000));
        if (screen.get() instanceof TutorialActivity) {
            run(() -> false, 2000);
            return; // the user gives VPN consent on its last page
        }
        if (!TWO) {
            run(() -> false, 5000);
            return;
        }
        if (NODE.equals("A")) {
            // The phone's saved hard AP comes in range; the speed-test stand-in answers.
            ShadowWifiRadio.save("HomeAP");
            ShadowWifiRadio.scan(ShadowWifiRadio.accessPoint("HomeAP", "0a:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50));
            assertTrue("B did not link (target/run/B.log)", run(() -> trafficDone || !b.isAlive(), 240000) && trafficDone);
            tap("Node A"); // its row holds the nodes linked to it
            assertTrue("no two-node tree", run(() -> shown.contains("Node B"), 10000));
            run(() -> false, 1500);
            print("the app stops its service (Evnera reqStopService)");
            App.getCommunicator().reqStopService(app);
            run(() -> Host.exitStatus != null, 10000);
            print("stopped, System.exit(" + Host.exitStatus + ")");
            screen = null;
            assertTrue("B did not end", b.waitFor(120, TimeUnit.SECONDS));
            assertEquals("B's exit status", 0, b.exitValue());
            speedTest.close();
            tcp.close();
            udp.close();
        } else {
            assertTrue("no two-node tree", run(() -> shown.contains("Node A") && shown.contains("Node B") && ShadowVpnBuilder.tun != null, 240000));
            // an app's TCP request and UDP request, as the kernel writes them into the tun
            int port = Integer.getInteger("tcp"), udpPort = Integer.getInteger("udp");
            byte[] synAck = tun(Ip.tcp(PHONE, SERVER, 40000, port, 1000, 0, Ip.SYN, new byte[0], new byte[0]),
                    p -> Ip.proto(p) == 6 && Ip.flags(p) == (Ip.SYN | Ip.ACK));
            ShadowVpnBuilder.write(Ip.tcp(PHONE, SERVER, 40000, port, 1001, Ip.seq(synAck) + 1, Ip.ACK, new byte[0], new byte[0]));
            byte[] answer = tun(Ip.tcp(PHONE, SERVER, 40000, port, 1001, Ip.seq(synAck) + 1, Ip.PSH | Ip.ACK, new byte[0], "GET /\n".getBytes()),
                    p -> Ip.proto(p) == 6 && Ip.data(p).length > 0);
            print("tun: TCP 10.0.0.1:40000 -> 127.0.0.1:" + port + " \"GET /\", answer \"" + new String(Ip.data(answer)).trim() + "\"");
            answer = tun(Ip.udp(PHONE, SERVER, 40001, udpPort, "query".getBytes()), p -> Ip.proto(p) == 17);
            print("tun: UDP 10.0.0.1:40001 -> 127.0.0.1:" + udpPort + " \"query\", answer \"" + new String(Ip.data(answer)) + "\"");
            print("traffic done; waiting for A to stop");
            assertTrue("not searching again", run(() -> shown.startsWith("Cosmos: Searching"), 60000));
            run(() -> false, 1500);
        }
    }

    /** Writes the packet into the tun, then lets the program run until the tun gives a packet that fits. */
    private byte[] tun(byte[] packet, Predicate<byte[]> wanted) throws Exception {
        ShadowVpnBuilder.write(packet);
        byte[][] got = {null};
        assertTrue("no answer in the tun", run(() -> {
            try {
                byte[] p = ShadowVpnBuilder.read(20);
                if (p != null && wanted.test(p)) got[0] = p;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return got[0] != null;
        }, 30000));
        return got[0];
    }

    /** Node B: this program in a child JVM with the same class path, its output kept in target/run/B.log. */
    private Process startB(int tcpPort, int udpPort) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElse("java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-Dnode=B", "-Dnodes=2", "-Dtcp=" + tcpPort, "-Dudp=" + udpPort,
                "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", StartApp.class.getName()));
        Process b = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread relay = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(b.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter log = new PrintWriter(new File(OUT, "B.log"), StandardCharsets.UTF_8)) {
                for (String line; (line = in.readLine()) != null; log.flush()) {
                    log.println(line);
                    if (line.startsWith("[B] ")) System.out.println(line);
                    trafficDone |= line.startsWith("[B] traffic done");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        relay.setDaemon(true);
        relay.start();
        return b;
    }

    /** The Internet behind A: a TCP server on 127.0.0.1 that answers a line. */
    private static ServerSocket tcpServer() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write(("answer to " + line + "\n").getBytes());
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** A UDP server on 127.0.0.1 that answers each datagram. */
    private static DatagramSocket udpServer() throws Exception {
        DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            byte[] b = new byte[1500];
            while (!server.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    server.receive(p);
                    byte[] answer = ("answer to " + new String(b, 0, p.getLength())).getBytes();
                    server.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** Android starts the activity the intent names. */
    private void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(cls, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(R.id.txt_title);
            print(screen.get().getClass().getSimpleName().replace("Activity", "") + ": dialog \"" + title.getText() + "\"; the user taps its button");
            dialog.findViewById(R.id.btn1).performClick();
        }
        screen.windowFocusChanged(true);
    }

    /**
     * Lets the program run until the condition holds: the main looper's clock follows the wall
     * clock, the host starts what the program asks for, the display draws a frame.
     */
    private boolean run(BooleanSupplier done, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            long now = System.currentTimeMillis();
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            } catch (SecurityException e) {
                if (Host.exitStatus == null) throw e;
            }
            clock = now;
            Host.idle();
            if (Host.exitStatus != null) return done.getAsBoolean();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    if (screen.get().isFinishing()) screen.pause().stop().destroy();
                    open(next);
                }
            }
            if (TWO && NODE.equals("B")) radio();
            if (now - drawn >= 50) {
                drawn = now;
                report();
            }
            if (done.getAsBoolean()) return true;
            if (now > deadline) return false;
            Thread.sleep(2);
        }
    }

    /** The user taps the tree row of that name. */
    private void tap(String row) {
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_text_1)).getText().toString().equals(row)) {
                print("the user taps \"" + row + "\"");
                list.getChildAt(i).performClick();
            }
        }
    }

    /** B's radio scans and finds the soft APs that are on the air. */
    private void radio() {
        List<ScanResult> found = new ArrayList<>();
        for (Map.Entry<Map<String, String>, WifiP2pDevice> heard : ShadowP2pRadio.heard()) {
            found.add(ShadowWifiRadio.accessPoint("DIRECT-" + heard.getKey().get("s"), heard.getValue().deviceAddress, "[WPA2-PSK-CCMP][WPS][ESS]", -50));
        }
        if (!found.toString().equals(inRange)) {
            inRange = found.toString();
            ShadowWifiRadio.scan(found.toArray(new ScanResult[0]));
        }
    }

    /** Draws a frame of the screen, prints what it shows when that changes, with a PNG of each new state. */
    private void report() throws Exception {
        Activity a = screen.get();
        View root = a.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(frame));
        String what = a.getClass().getSimpleName().replace("Activity", ""), state;
        if (a instanceof SplashActivity) {
            state = "progress " + 10 * Math.round(10 * (float) ReflectionHelpers.getField(a.findViewById(R.id.circularProgress), "progress")) + "%";
        } else if (a instanceof TutorialActivity) {
            state = "page " + (((ViewPager) a.findViewById(R.id.pager)).getCurrentItem() + 1) + " of 4";
        } else {
            state = ((TextView) a.findViewById(R.id.bottom_text)).getText().toString().replaceAll("\\.+$", "");
            RecyclerView list = a.findViewById(R.id.recyclerView);
            List<String> rows = new ArrayList<>();
            for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
                rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_text_1)).getText().toString());
            }
            if (!rows.isEmpty()) state += ", tree " + rows;
        }
        if (!App.getDeviceName().equals(name)) {
            name = App.getDeviceName();
            print("device name: " + name);
        }
        String line = what + ": " + state;
        if (!line.equals(shown)) print(shown = line);
        // the PNG of a new state once it has been on the screen for a second
        String key = a instanceof SplashActivity ? what : line;
        if (!key.equals(pngKey)) {
            pngKey = key;
            pngAt = System.currentTimeMillis() + 1000;
        } else if (pngAt > 0 && System.currentTimeMillis() >= pngAt) {
            pngAt = 0;
            File png = new File(OUT, String.format("%s-%02d-%s.png", NODE, ++pngs, what.toLowerCase()));
            try (FileOutputStream out = new FileOutputStream(png)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("  " + png.getPath());
        }
    }
}

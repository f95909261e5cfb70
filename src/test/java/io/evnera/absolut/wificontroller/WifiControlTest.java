/*
 * Robolectric tests for the Wi-Fi controller, run against a simulated radio, a local speed-test
 * server and an SDK booted fresh for each test. Tests drive the radio by saving networks, scanning
 * access points and setting the signal level. They then read the outcome from the SDK's event
 * strings, DeviceState quality and the latest values of the controller's reactive states. Connect
 * requests are checked for timing out or succeeding and for the order in which failures are
 * published. A listener that throws must not leave the connector's lock held. Other tests cover a
 * keep-alive HTTP answer and removal of the network callback on release.
 */
package io.evnera.absolut.wificontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.p2p.DeviceState;
import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.wificontroller.compactWifiState.CompactWifiState;
import io.evnera.absolut.wificontroller.connectivity.callback.ConnectivityCallback;
import io.evnera.absolut.wificontroller.connector.ConnectRequests;
import io.evnera.absolut.wificontroller.connector.Connector;
import io.evnera.absolut.wificontroller.connector.ConnectorState;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;
import io.evnera.host.Host;
import io.evnera.host.ShadowWifiRadio;
import io.evnera.speedtest.SpeedTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Wi-Fi control (job 7): the state pipeline, connect requests, the speed test, carrier Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowWifiRadio.class)
public class WifiControlTest {
    private Application app;
    private SpeedTestServer server;
    /**
     * Filled by the SDK booted in setUp, one string per callback in the form "name [args]"; tests
     * poll it with Host.runUntil and print it when an assertion fails.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Used only to ask the SDK for its full state, which comes back as an onReceiveAllStateInfo
     * event.
     */
    private final Evnera.EvneraCommunicator communicator = new Evnera.EvneraCommunicator();

    @Before
    public void setUp() throws Exception {
        app = Host.device(true);
        Evnera.onDestroy(app); // a fresh process: no SDK state of an earlier test
        // The radio is reset and switched on before the SDK boots, so the SDK starts with Wi-Fi
        // on.
        ShadowWifiRadio.clear();
        ShadowWifiRadio.turnOn();
        server = Host.speedTestServer();
        Host.bootSdk(app, events);
        // Boot runs asynchronously; no test may start before the service-start event, with empty
        // arguments, has arrived within 10 seconds.
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onEvneraServiceStart []"), 10000));
    }

    @After
    public void tearDown() {
        Host.tearDown();
        Evnera.onDestroy(app);
    }

    /**
     * The BSSID's last byte is 10 plus the name's length: "HomeAP" and "CafeAP" both get
     * 0a:00:00:00:00:16, and "T wifi zone" gets 0a:00:00:00:00:21.
     */
    private static ScanResult ap(String ssid, int level) {
        return ShadowWifiRadio.accessPoint(ssid, "0a:00:00:00:00:" + (10 + ssid.length()), "[WPA2-PSK-CCMP][ESS]", level);
    }

    /** The user's saved network comes in range: the node joins it and runs the speed test. */
    private void joinSaved(String ssid, int level) {
        // The network is saved before it is scanned, so the SDK joins it by itself once it is in
        // range; 20 seconds covers the join and the speed test.
        ShadowWifiRadio.save(ssid);
        ShadowWifiRadio.scan(ap(ssid, level));
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onHardAPConnected [" + ssid + "]"), 20000));
    }

    /** The value a subscriber gets last from observe (a behavior subject gives its current one). */
    private static <T> T latest(Consumer<Reactive.BaseSubscriber<T>> observe) {
        // This relies on the subscription delivering the current value at once, on this thread. If
        // nothing arrives, seen stays empty and the get below throws IndexOutOfBoundsException.
        final List<T> seen = new ArrayList<>();
        observe.accept(new Reactive.BaseSubscriber<T>() {
            @Override
            public void onNext(T value) {
                seen.add(value);
            }
        });
        return seen.get(seen.size() - 1);
    }

    private CompactWifiState.CompactWifiStateParcel compact() {
        return latest(WifiController.getInstance()::observeCompactWifiState).getParcel();
    }

    private static ConnectRequests.ConnectRequest request(String ssid) {
        // "[ESS]" carries no security tag, so the request is for an open network.
        return new ConnectRequests.ConnectRequest(ssid, null, "[ESS]", null, false, false);
    }

    /** A listener that throws on success, as an app's listener may. */
    private static <R extends ConnectRequests.RequestBase> R throwingOnSuccess(R request, final boolean[] thrown) {
        request.setListener(new ConnectRequests.RequestBase.Listener() {
            @Override
            public void onSuccess() {
                // The flag is set before the throw so the test can see the listener ran even
                // though its exception escapes.
                thrown[0] = true;
                throw new IllegalStateException("listener failed");
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        return request;
    }

    /** A request from another thread, as the retry timer's, returns: the connector's lock is free. */
    private static void assertConnectorFree() throws InterruptedException {
        Thread other = new Thread(() -> WifiController.getInstance().disconnect(new ConnectRequests.DisconnectRequest()));
        other.start();
        // join returns after 3 seconds even if the thread is still blocked on the lock, which the
        // assertion then reports.
        other.join(3000);
        assertFalse("the connector's lock is still held", other.isAlive());
    }

    @Test
    public void verifiedHardApPutsTheNodeInApMode() {
        joinSaved("HomeAP", -50);
        assertEquals(1, DeviceState.getQuality());
        assertEquals(CompactWifiState.ConnectionStatus.COMPLETE, compact().getStatus());
        assertTrue(compact().getSpeed() != null);
        // the simple state and the connector's state name the network and its access point apart
        WifiController wifi = WifiController.getInstance();
        SimpleWifiState.WifiStateMonitor simple = latest(wifi::observeSimpleWifiState);
        // The connector is a private field of the controller, so it is read by reflection to reach
        // its own state subject.
        Connector connector = ReflectionHelpers.getField(wifi, "connector");
        ConnectorState.ConnectorStateParcel state = latest(connector.getStateSubject()::subscribe);
        // The order is the controller's SSID, then the simple state's SSID and BSSID, then the
        // connector state's SSID and BSSID; both BSSIDs come from ap() for the six-letter
        // "HomeAP".
        assertEquals("[HomeAP, HomeAP, 0a:00:00:00:00:16, HomeAP, 0a:00:00:00:00:16]", Arrays.toString(new String[]{
                wifi.getCurrentSsid(), simple.getSsid(), simple.getBssid(), state.getSsid(), state.getBssid()}));
        // what the app's main screen reads: own id, mode, graph, connected (here own) id, leader label, Wi-Fi
        communicator.askAllState(app);
        // The device id is hexadecimal; longValue keeps its low 64 bits, the same signed number
        // the SDK prints.
        long uid = new BigInteger(Host.ANDROID_ID, 16).longValue();
        // Expected fields: own uid, AP_Mode, an empty graph, the own uid as the connected id,
        // HomeAP as the leader label, and true for Wi-Fi.
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onReceiveAllStateInfo [" + uid + ", AP_Mode, , " + uid + ", HomeAP, true]"), 3000));
    }

    @Test
    public void captivePortalAnswerMarksTheHardApFailed() {
        // The speed-test server is told to answer with a portal address before the join, so the
        // speed test runs against that answer.
        server.setPortal("http://portal.example/login");
        joinSaved("HomeAP", -50);
        assertEquals(-2, DeviceState.getQuality());
        assertEquals(Boolean.TRUE, compact().getVerified());
    }

    @Test
    public void connectRequestTimesOutOrReportsSuccess() {
        final String[] result = {null};
        ConnectRequests.RequestBase.Listener listener = new ConnectRequests.RequestBase.Listener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onFailure(Throwable error) {
                result[0] = error.getMessage();
            }
        };
        WifiController wifi = WifiController.getInstance();
        // Only CafeAP is in the scan, so the FarAP request can only end by this short timeout.
        wifi.setConnectorTimeout(300);
        ShadowWifiRadio.scan(ap("CafeAP", -60));

        ConnectRequests.ConnectRequest far = new ConnectRequests.ConnectRequest("FarAP", null, "[ESS]", null, false, false);
        far.setListener(listener);
        wifi.connect(far);
        assertTrue(events.toString(), Host.runUntil(() -> result[0] != null, 5000));
        assertEquals("ERR_TIMEOUT", result[0]);
        // Error code 5 is the timeout's code in the compact state; the same code is checked per
        // SSID in a later test.
        assertEquals(5, (int) compact().getErrorCode());

        // The shared listener is reused, so the slot is cleared for runUntil to wait on the second
        // outcome.
        result[0] = null;
        ConnectRequests.ConnectRequest cafe = new ConnectRequests.ConnectRequest("CafeAP", null, "[ESS]", null, false, false);
        cafe.setListener(listener);
        wifi.connect(cafe);
        assertTrue(events.toString(), Host.runUntil(() -> result[0] != null, 5000));
        assertEquals("success", result[0]);
        assertEquals("CafeAP", ShadowWifiRadio.joined());
        assertEquals(CompactWifiState.ConnectionStatus.CONNECTED, compact().getStatus());
    }

    @Test
    public void weakCarrierWifiIsLeftAfterTwoReadings() {
        joinSaved("T wifi zone", -70);
        // The first reading below the threshold alone must not leave the network: after idling the
        // radio is still joined.
        ShadowWifiRadio.rssi(-80);
        Host.idle();
        assertEquals("T wifi zone", ShadowWifiRadio.joined());
        // -79 is stronger than -80, so it is the second weak reading in a row, not a lower value,
        // that makes the node leave.
        ShadowWifiRadio.rssi(-79);
        assertTrue(events.toString(), Host.runUntil(() -> ShadowWifiRadio.joined() == null, 3000));
    }

    @Test
    public void keepAliveSpeedTestServerAnsweringInOnePieceCompletesTheTest() throws IOException {
        // Port 0 picks a free port; the server listens only on the loopback address and queues at
        // most one connection.
        try (ServerSocket keepAlive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serve = new Thread(() -> {
                try (Socket client = keepAlive.accept()) {
                    // The request is read once, up to 1024 bytes, and not parsed.
                    client.getInputStream().read(new byte[1024]);
                    // The status line, headers and 4-byte body go out in one write, and the socket
                    // stays open, so the client must finish from Content-Length rather than wait
                    // for the connection to close.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nPNG!".getBytes(StandardCharsets.ISO_8859_1));
                    client.getInputStream().read(); // the connection stays open until the client ends it
                } catch (IOException e) {
                    // the client went away
                }
            });
            // As a daemon thread, the server blocked in read does not keep the JVM alive.
            serve.setDaemon(true);
            serve.start();
            // The static port is set before the join, so the speed test connects to this server.
            Connector.pingPort = keepAlive.getLocalPort();
            joinSaved("HomeAP", -50);
            assertEquals(CompactWifiState.ConnectionStatus.COMPLETE, compact().getStatus());
        }
    }

    @Test
    public void aFailureIsPublishedBeforeTheQueuedRequestStarts() {
        WifiController wifi = WifiController.getInstance();
        wifi.setConnectorTimeout(300);
        ShadowWifiRadio.scan(ap("CafeAP", -60));
        final List<String> seen = new ArrayList<>();
        // Every published state is recorded as "ssid status errorCode", so the order of updates
        // can be checked afterwards.
        wifi.observeCompactWifiState(new Reactive.BaseSubscriber<CompactWifiState.CompactWifiStateSubject>() {
            @Override
            public void onNext(CompactWifiState.CompactWifiStateSubject s) {
                seen.add(s.getSsid() + " " + s.getStatus() + " " + s.getErrorCode());
            }
        });
        // The two requests are issued back to back, so CafeAP's has to wait until FarAP's has
        // timed out.
        wifi.connect(request("FarAP"));
        wifi.connect(request("CafeAP"));
        assertTrue(seen.toString(), Host.runUntil(() -> seen.contains("CafeAP CONNECTED 0"), 5000));
        // FarAP's timeout (error 5) is shown for FarAP, never for CafeAP, whose request then runs
        assertTrue(seen.toString(), seen.contains("FarAP DISCONNECTED 5"));
        assertFalse(seen.toString(), seen.contains("CafeAP DISCONNECTED 5"));
    }

    @Test
    public void aListenerFailingInsideARequestLeavesTheConnectorFree() throws InterruptedException {
        final boolean[] thrown = {false};
        // Wi-Fi is not joined, so the disconnect request completes inside request(), on this thread
        Thread first = new Thread(() -> {
            try {
                // With no network joined, the disconnect completes inside this call, so the
                // listener's exception comes out here and is caught to keep the thread from dying
                // with it.
                WifiController.getInstance().disconnect(throwingOnSuccess(new ConnectRequests.DisconnectRequest(), thrown));
            } catch (IllegalStateException expected) {
                // the listener's own failure
            }
        });
        first.start();
        // join with no timeout waits until the listener has run and its exception has been caught.
        first.join();
        assertTrue(thrown[0]);
        assertConnectorFree();
    }

    @Test
    public void aListenerFailingOnAWifiUpdateLeavesTheConnectorFree() throws InterruptedException {
        final boolean[] thrown = {false};
        ShadowWifiRadio.scan(ap("CafeAP", -60));
        // Here the success arrives later, on a Wi-Fi update, so the listener's exception is raised
        // on the controller's own path rather than in this call.
        WifiController.getInstance().connect(throwingOnSuccess(request("CafeAP"), thrown));
        assertTrue(events.toString(), Host.runUntil(() -> thrown[0], 5000));
        assertConnectorFree();
    }

    @Test
    public void releaseUnregistersTheNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only ConnectivityCallback registrations are counted, so any other callbacks registered
        // on the manager do not affect the count: exactly one after boot, none after release.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().stream().filter(c -> c instanceof ConnectivityCallback).count());
        WifiController.getInstance().release();
        assertEquals(0, shadowOf(manager).getNetworkCallbacks().stream().filter(c -> c instanceof ConnectivityCallback).count());
    }
}

package io.evnera.absolut.wificontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.p2p.DeviceState;
import io.evnera.absolut.wificontroller.compactWifiState.CompactWifiState;
import io.evnera.absolut.wificontroller.connector.ConnectRequests;
import io.evnera.host.Host;
import io.evnera.host.ShadowWifiRadio;
import io.evnera.speedtest.SpeedTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Wi-Fi control (job 7): the state pipeline, connect requests, the speed test, carrier Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowWifiRadio.class)
public class WifiControlTest {
    private Application app;
    private SpeedTestServer server;
    private final List<String> events = new ArrayList<>();
    private final Evnera.EvneraCommunicator communicator = new Evnera.EvneraCommunicator();

    @Before
    public void setUp() throws Exception {
        app = Host.device(true);
        Evnera.onDestroy(app); // a fresh process: no SDK state of an earlier test
        ShadowWifiRadio.clear();
        ShadowWifiRadio.turnOn();
        server = Host.speedTestServer();
        Host.bootSdk(app, events);
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onEvneraServiceStart []"), 10000));
    }

    @After
    public void tearDown() {
        Host.tearDown();
        Evnera.onDestroy(app);
    }

    private static ScanResult ap(String ssid, int level) {
        return ShadowWifiRadio.accessPoint(ssid, "0a:00:00:00:00:" + (10 + ssid.length()), "[WPA2-PSK-CCMP][ESS]", level);
    }

    /** The user's saved network comes in range: the node joins it and runs the speed test. */
    private void joinSaved(String ssid, int level) {
        ShadowWifiRadio.save(ssid);
        ShadowWifiRadio.scan(ap(ssid, level));
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onHardAPConnected [" + ssid + "]"), 20000));
    }

    private CompactWifiState.CompactWifiStateParcel compact() {
        final CompactWifiState.CompactWifiStateParcel[] last = {null};
        WifiController.getInstance().observeCompactWifiState(new io.evnera.absolut.reactive.Reactive.BaseSubscriber<CompactWifiState.CompactWifiStateSubject>() {
            @Override
            public void onNext(CompactWifiState.CompactWifiStateSubject s) {
                last[0] = s.getParcel();
            }
        });
        return last[0];
    }

    @Test
    public void verifiedHardApPutsTheNodeInApMode() {
        joinSaved("HomeAP", -50);
        assertEquals(1, DeviceState.getLastMode());
        assertEquals(CompactWifiState.ConnectionStatus.COMPLETE, compact().getStatus());
        assertTrue(compact().getSpeed() != null);
        // what the app's main screen reads: own id, mode, graph, connected (here own) id, leader label, Wi-Fi
        communicator.askAllState(app);
        long uid = new BigInteger(Host.ANDROID_ID, 16).longValue();
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onReceiveAllStateInfo [" + uid + ", AP_Mode, , " + uid + ", HomeAP, true]"), 3000));
    }

    @Test
    public void captivePortalAnswerMarksTheHardApFailed() {
        server.setPortal("http://portal.example/login");
        joinSaved("HomeAP", -50);
        assertEquals(-2, DeviceState.getLastMode());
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
        wifi.setConnectorMode(300);
        ShadowWifiRadio.scan(ap("CafeAP", -60));

        ConnectRequests.ConnectRequest far = new ConnectRequests.ConnectRequest("FarAP", null, "[ESS]", null, false, false);
        far.setListener(listener);
        wifi.connect(far);
        assertTrue(events.toString(), Host.runUntil(() -> result[0] != null, 5000));
        assertEquals("ERR_TIMEOUT", result[0]);
        assertEquals(5, (int) compact().getErrorCode());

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
        ShadowWifiRadio.rssi(-80);
        Host.idle();
        assertEquals("T wifi zone", ShadowWifiRadio.joined());
        ShadowWifiRadio.rssi(-79);
        assertTrue(events.toString(), Host.runUntil(() -> ShadowWifiRadio.joined() == null, 3000));
    }
}

package io.evnera.absolut.wificontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.EvneraConfig;
import io.evnera.absolut.network.WifiUtils;
import io.evnera.absolut.p2p.DeviceState;
import io.evnera.absolut.wificontroller.compactWifiState.CompactWifiState;
import io.evnera.absolut.wificontroller.connector.ConnectRequests;
import io.evnera.absolut.wificontroller.connector.Connector;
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
import java.util.Arrays;
import java.util.List;

/** Wi-Fi control (job 7): the state pipeline, connect requests, the speed test, carrier Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowWifiRadio.class)
public class WifiControlTest {
    private Application app;
    private SpeedTestServer server;
    private final List<String> events = new ArrayList<>();
    private Evnera.EvneraCommunicator communicator;
    private final String host = Connector.speedTestHost;
    private final Integer port = Connector.pingPort;

    @Before
    public void setUp() throws Exception {
        app = Host.device(true);
        Evnera.onDestroy(app); // a fresh process: no SDK state of an earlier test
        ShadowWifiRadio.clear();
        ShadowWifiRadio.turnOn();
        server = new SpeedTestServer(0);
        Connector.speedTestHost = "127.0.0.1";
        Connector.pingPort = server.getPort();
    }

    private void boot() {
        communicator = Evnera.initEvneraCommunicator(app, Host.recorder(events));
        final boolean[] started = {false};
        Evnera.init(app, new Evnera.OnEvneraBootListener() {
            @Override
            public void onEvneraServiceStart() {
                started[0] = true;
            }
        });
        assertTrue(events.toString(), Host.runUntil(() -> started[0], 10000));
    }

    @After
    public void tearDown() throws Exception {
        Host.tearDown();
        Evnera.onDestroy(app);
        server.close();
        Connector.speedTestHost = host;
        Connector.pingPort = port;
    }

    private static ScanResult ap(String ssid, int level) {
        return ShadowWifiRadio.accessPoint(ssid, "0a:00:00:00:00:" + (10 + ssid.length()), "[WPA2-PSK-CCMP][ESS]", level);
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
        boot();
        ShadowWifiRadio.save("HomeAP");
        ShadowWifiRadio.scan(ap("HomeAP", -50));
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onHardAPConnected [HomeAP]"), 20000));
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
        boot();
        server.setPortal("http://portal.example/login");
        ShadowWifiRadio.save("HomeAP");
        ShadowWifiRadio.scan(ap("HomeAP", -50));
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onHardAPConnected [HomeAP]"), 20000));
        assertEquals(-2, DeviceState.getLastMode());
        assertEquals(Boolean.TRUE, compact().getVerified());
    }

    @Test
    public void connectRequestTimesOutOrReportsSuccess() {
        boot();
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
    public void scanFiltersKeepTheStrongestSavedNetworks() {
        ShadowWifiRadio.save("HomeAP");
        ShadowWifiRadio.save("WeakAP");
        ShadowWifiRadio.save("DIRECT-b2-peer");
        ScanResult home = ap("HomeAP", -50);
        List<ScanResult> scan = Arrays.asList(ap("HomeAP", -70), home, ap("WeakAP", EvneraConfig.minRssi - 1), ap("Other", -40),
                ap("DIRECT-b2-peer", -100));
        List<ScanResult> saved = WifiUtils.getConfiguredScanResults(app, WifiUtils.filterBySsid(scan, null, false), EvneraConfig.minRssi);
        assertEquals(Arrays.asList(home), WifiUtils.removeDuplicateResults(saved));
        List<ScanResult> direct = WifiUtils.getConfiguredScanResults(app, WifiUtils.filterBySsid(scan, null, true), -127);
        assertEquals("DIRECT-b2-peer", direct.get(0).SSID);
        direct.add(home); // callers add to the lists
    }

    @Test
    public void weakCarrierWifiIsLeftAfterTwoReadings() {
        boot();
        ShadowWifiRadio.save("T wifi zone");
        ShadowWifiRadio.scan(ap("T wifi zone", -70));
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onHardAPConnected [T wifi zone]"), 20000));
        ShadowWifiRadio.rssi(-80);
        Host.idle();
        assertEquals("T wifi zone", ShadowWifiRadio.joined());
        ShadowWifiRadio.rssi(-79);
        assertTrue(events.toString(), Host.runUntil(() -> ShadowWifiRadio.joined() == null, 3000));
    }
}

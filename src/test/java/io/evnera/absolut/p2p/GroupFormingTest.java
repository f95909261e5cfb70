/*
 * Exercises Wi-Fi Direct group forming under Robolectric, with ShadowWifiRadio and ShadowP2pRadio
 * as the radios. A node whose saved network is in range should advertise a SoftApInfo TXT record
 * with its mesh port and quality, and withdraw it when settings make that network unusable. A node
 * without one should pick the best advertised peer, join its group and connect to its mesh port,
 * and a group owner should retry an advertising that failed. setUp gives each test a fresh device
 * with P2P enabled, a local speed-test server and the group owner address pointed at loopback;
 * tearDown restores the address, and tests that need the running SDK call boot() first.
 */
package io.evnera.absolut.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.EvneraConfig;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.util.EscapeDecoder;
import io.evnera.host.Host;
import io.evnera.host.ShadowP2pRadio;
import io.evnera.host.ShadowWifiRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Wi-Fi Direct group forming (job 8): the group owner's advertising, a client joining it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowWifiRadio.class)
public class GroupFormingTest {
    private Application app;
    private final List<String> events = new ArrayList<>();
    private final Evnera.EvneraCommunicator communicator = new Evnera.EvneraCommunicator();
    /**
     * Kept so that tearDown can restore the static setting.
     */
    private final String owner = EvneraConfig.groupOwnerAddress;

    @Before
    public void setUp() throws Exception {
        app = Host.device(true);
        Evnera.onDestroy(app); // a fresh process: no SDK state of an earlier test
        ShadowWifiRadio.clear();
        ShadowWifiRadio.turnOn();
        Intent p2p = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        p2p.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // Sticky, so receivers registered later still learn that P2P is enabled.
        app.sendStickyBroadcast(p2p);
        Host.speedTestServer();
        // The mesh connection to a group owner then goes to loopback, where the tests' server
        // sockets listen.
        EvneraConfig.groupOwnerAddress = "127.0.0.1";
    }

    private void boot() {
        Host.bootSdk(app, events);
        // Waits up to 10 s for the service start event.
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onEvneraServiceStart []"), 10000));
    }

    @After
    public void tearDown() {
        Host.tearDown();
        Evnera.onDestroy(app);
        EvneraConfig.groupOwnerAddress = owner;
    }

    private static WifiP2pDevice device(String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        return device;
    }

    /** The TXT record a peer advertises, built as P2pConnector builds it. */
    private static Map<String, String> record(String ssid, String passphrase, int port, int quality, String timestamp) {
        SoftApInfo info = new SoftApInfo(ssid, passphrase, port, (byte) quality);
        Map<String, String> record = new HashMap<>();
        // The SSID goes without its first 7 characters, the DIRECT- prefix: DIRECT-b2-near becomes
        // b2-near.
        record.put("s", ssid.substring(7));
        // Passphrase, port and timestamp are encoded through the same SoftApInfo; quality goes as
        // plain digits, and v is the record version.
        record.put("p", info.encode(passphrase));
        record.put("o", info.encode(Integer.toString(port)));
        record.put("q", Integer.toString(quality));
        record.put("t", info.encode(timestamp));
        record.put("v", "3");
        return record;
    }

    @Test
    public void nodeWithVerifiedHardApAdvertisesItsGroupWhileUsable() throws Exception {
        boot();
        ShadowWifiRadio.save("HomeAP");
        // HomeAP is saved and then heard at -50 dBm.
        ShadowWifiRadio.scan(ShadowWifiRadio.accessPoint("HomeAP", "0a:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50));
        // Up to 20 s for a local service to be registered.
        assertTrue(events.toString(), Host.runUntil(() -> !ShadowP2pRadio.localServices.isEmpty(), 20000));
        // Parses the advertised record back.
        SoftApInfo advertised = new SoftApInfo(ShadowP2pRadio.txtRecord(ShadowP2pRadio.localServices.get(0)), device("02:00:00:00:00:aa"));
        assertEquals("DIRECT-a1-evnera", advertised.ssid);
        assertEquals("pass1234", advertised.passphrase);
        // The advertised port is the dispatcher's listening port.
        assertEquals(NioDispatcher.getLocalPort(), advertised.port);
        // Quality 1 for a node with its own network; the join test checks that a node joining such
        // a peer gets 2.
        assertEquals(1, advertised.quality);
        communicator.askMode(app);
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onReplyMode [Advertising]"), 3000));
        // the user turns on mobile data with the watchdog on: the system would leave a Wi-Fi
        // network without Internet, so the group is no longer offered
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        Settings.Global.putInt(app.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 1);
        assertTrue(events.toString(), Host.runUntil(ShadowP2pRadio.localServices::isEmpty, 3000));
    }

    @Test
    public void groupNameDecodesEscapedAndPlainNonAsciiText() {
        String name = "DIRECT-a1-\uCE74\uD398";
        // The \x-escaped bytes and the same name in plain text decode to one string, and text
        // without escapes is left as it is.
        assertEquals(name, EscapeDecoder.decodeEscaped("DIRECT-a1-\\xec\\xb9\\xb4\\xed\\x8e\\x98", "\\x", "UTF-8"));
        assertEquals(name, EscapeDecoder.decodeEscaped(name, "\\x", "UTF-8"));
    }

    @Test
    public void nodeWithoutApJoinsTheBestPeerAndOpensTheMeshSocket() throws Exception {
        boot();
        // Two group owner ports on loopback: near's, and far's, which weak shares.
        try (ServerSocket near = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             ServerSocket far = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String now = SoftApInfo.currentTimestamp();
            // quality is the peer's distance from a hard AP: the lowest is the best, unless heard too weakly
            ShadowP2pRadio.air.add(new AbstractMap.SimpleEntry<>(record("DIRECT-c3-far", "farpass1", far.getLocalPort(), 2, now), device("02:00:00:00:00:c3")));
            ShadowP2pRadio.air.add(new AbstractMap.SimpleEntry<>(record("DIRECT-b2-near", "nearpass", near.getLocalPort(), 1, now), device("02:00:00:00:00:b2")));
            // weak has the lowest quality, 0, but is heard 10 below minRssi, so near with 1 beats
            // far with 2.
            ShadowP2pRadio.air.add(new AbstractMap.SimpleEntry<>(record("DIRECT-d4-weak", "weakpass", far.getLocalPort(), 0, now), device("02:00:00:00:00:d4")));
            // One scan entry for each advertised SSID, with the same address as its record's
            // device.
            ShadowWifiRadio.scan(ShadowWifiRadio.accessPoint("DIRECT-c3-far", "02:00:00:00:00:c3", "[WPA2-PSK-CCMP][ESS]", -60),
                    ShadowWifiRadio.accessPoint("DIRECT-b2-near", "02:00:00:00:00:b2", "[WPA2-PSK-CCMP][ESS]", -60),
                    ShadowWifiRadio.accessPoint("DIRECT-d4-weak", "02:00:00:00:00:d4", "[WPA2-PSK-CCMP][ESS]", EvneraConfig.minRssi - 10));
            communicator.askMode(app);
            // The node reports Discovery before any join.
            assertTrue(events.toString(), Host.runUntil(() -> events.contains("onReplyMode [Discovery]"), 3000));
            // the first discovery round: its delay and its listening window pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            // the group owner's mesh port; the program runs on while it waits
            CompletableFuture<Socket> mesh = CompletableFuture.supplyAsync(() -> {
                try {
                    return near.accept();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertTrue(events.toString(), Host.runUntil(mesh::isDone, 10000));
            // The group joined is near's.
            assertEquals("DIRECT-b2-near", ShadowWifiRadio.joined());
            // The mesh connection came over loopback, because setUp set groupOwnerAddress.
            assertEquals(InetAddress.getLoopbackAddress(), mesh.get().getInetAddress());
            mesh.get().close();
            // Own quality is near's 1 plus one.
            assertEquals(2, DeviceState.getQuality());
        }
    }

    /** The radio, busy at the first addLocalService. */
    @Implements(WifiP2pManager.class)
    public static class BusyP2pRadio extends ShadowP2pRadio {
        /**
         * Number of addLocalService calls still to fail; it is static, so each test sets it.
         */
        static int busy = 1;

        @Implementation
        protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
            // busy-- reads the count before decrementing it: at 1 the first call fails and leaves
            // 0, and every later call goes to the real shadow.
            if (busy-- > 0) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(WifiP2pManager.BUSY));
            else super.addLocalService(c, info, listener);
        }
    }

    @Test
    @Config(shadows = BusyP2pRadio.class)
    public void groupOwnerRetriesAFailedAdvertising() throws Exception {
        ShadowP2pRadio.clear();
        // Both are static and are reset, so no services or count carry over from an earlier test.
        BusyP2pRadio.busy = 1;
        // The connector alone, without an SDK boot, with an owner's group set by hand.
        P2pConnector connector = new P2pConnector(app, null);
        connector.groupInfo = new WifiP2pGroup();
        connector.groupInfo.setNetworkName("DIRECT-a1-evnera");
        connector.groupInfo.setPassphrase("pass1234");
        connector.groupInfo.setIsGroupOwner(true);
        List<Object> results = new ArrayList<>();
        // arg1 4000 is the port that ends up in the advertised record; the callback collects each
        // ActionStatus.
        Message advertise = connector.handler.obtainMessage(1, 4000, 1, new P2pConnector.ActionCallback() {
            @Override
            public void onResult(ActionStatus status) {
                results.add(status);
            }
        });
        connector.handler.sendMessage(advertise);
        // idle runs only what is due now: the first attempt and its BUSY failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[FAIL]", results.toString());
        // the retry, 3 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("[FAIL, SUCCESS]", results.toString());
        // The retried record still carries port 4000.
        assertEquals(4000, new SoftApInfo(ShadowP2pRadio.txtRecord(ShadowP2pRadio.localServices.get(0)), device("02:00:00:00:00:aa")).port);
    }

    @Test
    public void softApRecordMustBeVersion3AndFresh() throws Exception {
        Map<String, String> fresh = record("DIRECT-b2-near", "nearpass", 4000, 1, SoftApInfo.currentTimestamp());
        // A fresh version-3 record is accepted.
        assertEquals(4000, new SoftApInfo(fresh, device("02:00:00:00:00:b2")).port);
        Map<String, String> old = record("DIRECT-b2-near", "nearpass", 4000, 1,
                String.valueOf(System.currentTimeMillis() - 16 * 60 * 1000).substring(3));
        Map<String, String> newer = new HashMap<>(fresh);
        // Only the version differs.
        newer.put("v", "4");
        for (Map<String, String> r : new Map[]{old, newer}) {
            try {
                new SoftApInfo(r, device("02:00:00:00:00:b2"));
                throw new AssertionError("accepted " + r);
            } catch (SoftApInfo.NotMeshException | SoftApInfo.IncompatibleException expected) {
            }
        }
        // a version, time, port or quality that is no number (or a quality above 127) is malformed
        for (String[] bad : new String[][]{{"v", "3a"}, {"t", "x9"}, {"o", "port"}, {"q", "200"}}) {
            Map<String, String> r = new HashMap<>(fresh);
            // t and o are encoded the way record() does it, through a throwaway SoftApInfo; v and
            // q go as plain text.
            r.put(bad[0], bad[0].equals("t") || bad[0].equals("o") ? new SoftApInfo("", "", 0, (byte) 0).encode(bad[1]) : bad[1]);
            try {
                new SoftApInfo(r, device("02:00:00:00:00:b2"));
                throw new AssertionError("accepted " + r);
            } catch (SoftApInfo.MalformedException expected) {
            }
        }
    }
}

/*
 * Tests the SDK's query, stop and consent protocol against a simulated device from the Host
 * helpers. setUp clears earlier SDK state, boots the SDK so that callbacks are recorded in events
 * as strings such as "onEvneraServiceStart []", and waits up to ten seconds for that start event.
 * Each test then sends a request through the communicator, the SDK object or a system broadcast,
 * and reads the reply out of events with answer(). tearDown stops the host and clears SDK state
 * again, so no test sees another's service.
 */
package io.evnera.absolut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import io.evnera.absolut.base.service.EvneraBootService;
import io.evnera.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK API and the app<->service protocol (job 5), through the encrypted broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {
    private Application app;
    /**
     * Callback strings in arrival order; a test clears this list before its queries so that
     * answer() finds only their replies.
     */
    private final List<String> events = new ArrayList<>();
    private Evnera evnera;
    private final Evnera.EvneraCommunicator communicator = new Evnera.EvneraCommunicator();

    @Before
    public void setUp() {
        app = Host.device(true);
        Evnera.onDestroy(app); // a fresh process: no SDK state of an earlier test
        evnera = Host.bootSdk(app, events);
        // The message is events.toString(), so a failed wait shows which callbacks did arrive.
        assertTrue(events.toString(), Host.runUntil(() -> events.contains("onEvneraServiceStart []"), 10000));
    }

    @After
    public void tearDown() {
        Host.tearDown();
        Evnera.onDestroy(app);
    }

    /**
     * Waits up to 3 s for an event that starts with method and a space, then returns the rest of
     * the first such event, e.g. "onReplyState [Isolated_Mode]" gives "[Isolated_Mode]"; if none
     * came, the wait's false result is ignored and null is returned.
     */
    private String answer(String method) {
        Host.runUntil(() -> events.stream().anyMatch(e -> e.startsWith(method + " ")), 3000);
        for (String e : events) if (e.startsWith(method + " ")) return e.substring(method.length() + 1);
        return null;
    }

    @Test
    public void initBootsTheServiceThroughTheBootStates() throws Exception {
        assertTrue(Host.service(EvneraService.class) != null);
        List<String> bootStates = new ArrayList<>();
        // substring(20) skips the 20 characters of "onBootStateChanged [" and stops at the first
        // comma, so "onBootStateChanged [BOOT_START, …]" yields "BOOT_START".
        for (String e : events) if (e.startsWith("onBootStateChanged [")) bootStates.add(e.substring(20, e.indexOf(',')));
        assertEquals("BOOT_START", bootStates.get(0));
        // containsAll checks only that each middle state occurred; only the first and last states
        // are pinned to a position.
        assertTrue(bootStates.containsAll(Arrays.asList("BOOT_SERVICE_ON_CREATE", "BOOT_SERVICE_ON_START_COMMAND",
                "BOOT_SERVICE_SCAN_START", "BOOT_SERVICE_SCAN_SET_DELAY", "BOOT_SERVICE_SCAN_STOP", "EVNERA_SERVICE_ON_CREATE")));
        assertEquals("BOOT_COMPLETE", bootStates.get(bootStates.size() - 1));
        // the completed boot is logged (job 11)
        File log = new File(app.getFilesDir(), "log/serviceinit.log");
        assertTrue(Host.runUntil(log::exists, 3000));
        // Only the log's first line is read, and it must hold both JSON fields.
        String line = Files.readAllLines(log.toPath()).get(0);
        assertTrue(line, line.contains("\"running_type\":\"INITIATED\"") && line.contains("\"vpn_consented\":true"));
    }

    @Test
    public void eachQueryIsAnsweredWithTheServiceState() {
        EvneraService service = Host.service(EvneraService.class);
        Intent p2p = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceName = "Phone-A";
        p2p.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self);
        // The this-device-changed broadcast carries the device name Phone-A; Host.idle lets the
        // service take it in before events is cleared.
        app.sendBroadcast(p2p);
        Host.idle();
        events.clear();

        communicator.askP2pDeviceName(app);
        assertEquals("onMyDeviceNameUpdated [Phone-A]", "onMyDeviceNameUpdated " + answer("onMyDeviceNameUpdated"));
        communicator.askAllState(app);
        // The expected reply is built from the service's own localUid and
        // wifiController.getEnabled(), so only the other fields are fixed strings.
        assertEquals("[" + service.core.localUid + ", Isolated_Mode, , 0, , " + service.wifiController.getEnabled() + "]",
                answer("onReceiveAllStateInfo"));
        communicator.askState(app);
        assertEquals("[Isolated_Mode]", answer("onReplyState"));
        communicator.askMode(app);
        assertEquals("[Standby]", answer("onReplyMode"));
    }

    @Test
    public void stopRequestStopsTheServiceForGood() {
        communicator.reqStopService(app);
        // exitStatus becomes non-null once the host sees the process exit; the service must then
        // be gone and the stop flag stored.
        assertTrue(Host.runUntil(() -> Host.exitStatus != null, 3000));
        assertNull(Host.service(EvneraService.class));
        assertTrue(app.getSharedPreferences(EvneraService.PREF_NAME, Context.MODE_PRIVATE).getBoolean(EvneraService.PREF_STOP_KEY, false));

        // Clearing exitStatus stands for a new process; the boot broadcast must then start no boot
        // service, as the stored stop flag remains.
        Host.exitStatus = null; // the phone restarts: a new process
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNull(Host.service(EvneraBootService.class));
    }

    @Test
    public void vpnConsentIsLoggedAndAnnounced() throws Exception {
        evnera.updateVpnPermission(true);
        File log = new File(app.getFilesDir(), "log/vpnconsent.log");
        assertTrue(Host.runUntil(log::exists, 3000));
        String line = Files.readAllLines(log.toPath()).get(0);
        // The consent log line must carry the running service's local uid and consented true.
        assertTrue(line, line.contains("\"uid\":" + Host.service(EvneraService.class).core.localUid) && line.contains("\"consented\":true"));
        Intent sent = null;
        // Keeps the last VPN-permission broadcast sent, whose consent extra must be true.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (Evnera.BROADCAST_VPN_PERMISSION_CHANGED.equals(i.getAction())) sent = i;
        assertTrue(sent.getBooleanExtra(Evnera.INTENT_VPN_IS_CONSENTED, false));
    }
}

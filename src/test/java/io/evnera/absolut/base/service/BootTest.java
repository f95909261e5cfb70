/*
 * Tests how the SDK boots and keeps its service alive, on a simulated device from the Host
 * helpers. Each test starts from cleared SDK state; init() boots the SDK and waits for
 * EvneraBootService. Tests then send system intents, or Communicator messages that play the part
 * of a second SDK app, and check which of EvneraService, EvneraBootService and RestartService Host
 * reports as running. tearDown stops the host and clears SDK state for the next test.
 */
package io.evnera.absolut.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.EvneraService;
import io.evnera.absolut.base.broadcomm.handler.ias.IASControlHandler;
import io.evnera.absolut.base.broadcomm.protocol.as.ASReceiveProtocol;
import io.evnera.absolut.base.broadcomm.protocol.as.MeshProtocol;
import io.evnera.absolut.base.broadcomm.protocol.sc.SCReqProtocol;
import io.evnera.absolut.base.broadcomm.protocol.sc.SCResProtocol;
import io.evnera.broadcast.Communicator;
import io.evnera.host.Host;
import io.evnera.host.MeshHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Boot and keep-alive (job 6): start receivers, the election among SDK apps, restart, foreground notice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BootTest {
    private Application app;
    /**
     * Callback strings recorded by bootSdk, such as "onEvneraServiceStart []".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = Host.device(true);
        Evnera.onDestroy(app); // a fresh process: no SDK state of an earlier test
    }

    @After
    public void tearDown() {
        Host.tearDown();
        Evnera.onDestroy(app);
    }

    private void init() {
        // Boots the SDK and waits up to 3 s for the boot service; the relaunch test calls this
        // twice on a running service.
        Host.bootSdk(app, events);
        assertTrue(Host.runUntil(() -> Host.service(EvneraBootService.class) != null, 3000));
    }

    @Test
    public void bootAndPackageReplaceStartTheBootService() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action));
            // Idling the main looper runs the receiver; getNextStartedService then takes that
            // start request off the list, so each action is checked on its own.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(EvneraBootService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void anotherAppFirstByNameRunsTheOneService() {
        init();
        // the other SDK app's boot service asks too; its name sorts first, both have VPN consent
        Communicator.sendMessage(app, SCReqProtocol.class, SCReqProtocol.BroadcastReqType.SC_REQ.name(), "com.other.app", "10", "true");
        // Even as the loser, this app still gets onEvneraServiceStart, but once the host is idle
        // neither of its services runs.
        assertTrue(Host.runUntil(() -> events.contains("onEvneraServiceStart []"), 10000));
        Host.idle();
        assertNull(Host.service(EvneraService.class));
        assertNull(Host.service(EvneraBootService.class));
    }

    @Test
    public void vpnConsentWinsTheElectionOverTheName() {
        init();
        // A response from the other app; afterwards this app must run EvneraService itself within
        // ten seconds.
        Communicator.sendMessage(app, SCResProtocol.class, SCResProtocol.BroadcastResType.SC_RES.name(), "com.other.app", "10", "false", "true");
        assertTrue(Host.runUntil(() -> Host.service(EvneraService.class) != null, 10000));
        // the loser is asked to stop its service (as its EvneraService reads the request)
        List<String> asked = new ArrayList<>();
        // Decodes each broadcast sent so far as a mesh receive message and records the
        // IASControlHandler calls in asked, as the other app's EvneraService would.
        Communicator reader = new Communicator(ASReceiveProtocol.class, MeshProtocol.INTENT_KEY,
                Host.recorder(IASControlHandler.class, asked), MeshProtocol.FILTER_MESH_RECEIVE);
        for (Intent i : shadowOf(app).getBroadcastIntents()) reader.dispatch(app, i);
        assertTrue(asked.toString(), asked.contains("onStopServiceRequest [com.other.app]"));
    }

    @Test
    public void relaunchWhileTheServiceRunsCompletesTheBoot() {
        init();
        assertTrue(Host.runUntil(() -> Host.service(EvneraService.class) != null, 10000));
        EvneraService running = Host.service(EvneraService.class);
        // Events are cleared so that the second init must produce a new start event.
        events.clear();
        init();
        assertTrue(Host.runUntil(() -> events.contains("onEvneraServiceStart []"), 10000));
        Host.idle();
        // The same instance must still run, so a relaunch completes the boot without creating
        // another service.
        assertEquals(running, Host.service(EvneraService.class));
    }

    @Test
    public void restartServiceStartsTheKilledServiceAgain() throws Exception {
        init();
        assertTrue(Host.runUntil(() -> Host.service(EvneraService.class) != null, 10000));
        Host.kill(EvneraService.class);
        Host.idle();
        // Killing EvneraService must bring up RestartService once the host is idle.
        assertNotNull(Host.service(RestartService.class));
        // Advancing the main looper 15 s runs RestartService's delayed work; EvneraService then
        // runs again and RestartService has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(Host.runUntil(() -> Host.service(EvneraService.class) != null, 10000));
        assertNull(Host.service(RestartService.class));
        // the restarted service's mesh thread runs (the process, and its queue singletons, lived on)
        assertEquals(1, (int) MeshHost.onMeshThread(() -> 1));
    }

    @Test
    public void foregroundNoticeUsesTheAppIcon() {
        init();
        assertTrue(Host.runUntil(() -> Host.service(EvneraService.class) != null, 10000));
        Notification notice = shadowOf(Host.service(EvneraService.class)).getLastForegroundNotification();
        // The icon is pinned both as a raw id and as R.mipmap.ic_launcher, and its resource entry
        // name must be ic_launcher.
        assertEquals(0x7f030000, notice.icon);
        assertEquals(io.evnera.cosmos.R.mipmap.ic_launcher, notice.icon);
        assertEquals("ic_launcher", app.getResources().getResourceEntryName(notice.icon));
    }
}

/*
 * Checks that removeByKey on an unstarted node removes an entry filed under both its ConnectionKey
 * and its SourceKey, and that a second call on the now missing flow changes nothing.
 */
package io.evnera.absolut.mode;

import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.wificontroller.WifiController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModeControllerTest {

    @Test
    public void removingAFlowDropsItFromBothMapsAndAMissingOneChangesNothing() {
        WifiController.init(RuntimeEnvironment.getApplication());
        LogManager.init(RuntimeEnvironment.getApplication(), 1L);
        ModeController node = new ModeController(RuntimeEnvironment.getApplication(), 1L);
        // The node is never stopped, so its timer is cancelled here.
        node.proxyRegistry.timer.cancel();
        SessionEntry entry = new SessionEntry(5, 9L, (short) 1, 2, (short) 3, (byte) 3);
        node.entriesByKey.put(new ConnectionKey((short) 1, 2, (short) 3, (byte) 3), entry);
        node.entriesBySource.put(new SourceKey(9L, 5), entry);
        node.removeByKey((short) 1, 2, (short) 3, (byte) 3);
        assertTrue(node.entriesByKey.isEmpty());
        assertTrue(node.entriesBySource.isEmpty());
        // The second call on the missing flow must not throw.
        node.removeByKey((short) 1, 2, (short) 3, (byte) 3);
    }
}

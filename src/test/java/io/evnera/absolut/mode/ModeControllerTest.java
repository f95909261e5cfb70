package io.evnera.absolut.mode;

import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.wificontroller.WifiController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ModeControllerTest {

    @Test
    public void removingAFlowThatIsNotThereChangesNothing() {
        WifiController.init(RuntimeEnvironment.getApplication());
        LogManager.init(RuntimeEnvironment.getApplication(), 1L);
        ModeController node = new ModeController(RuntimeEnvironment.getApplication(), 1L);
        node.proxyRegistry.timer.cancel();
        assertNull(node.removeByKey((short) 1, 2, (short) 3, (byte) 3));
    }
}

/*
 * Checks that asking a RenderableGroup twice to remove the same renderable before the next draw
 * removes only that one, and that the others are still drawn in order.
 */
package io.evnera.customview.drawing;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderableGroupTest {

    @Test
    public void removingTheSameDrawableTwiceBeforeADrawRemovesOnlyIt() {
        List<String> drawn = new ArrayList<>();
        RenderableGroup group = new RenderableGroup(new View(RuntimeEnvironment.getApplication())) {};
        // Each renderable records its name when drawn, so the list shows which ones were drawn and
        // in what order.
        for (String name : new String[] {"a", "b", "c"}) group.scheduleAdd(canvas -> drawn.add(name));
        group.draw(new Canvas());
        Renderable a = group.getRenderable(0);
        group.removeLater(a);
        // The second request for the same renderable must remove nothing more.
        group.removeLater(a);
        // The list is cleared so that only the second frame's draws are compared.
        drawn.clear();
        group.draw(new Canvas());
        assertEquals(List.of("b", "c"), drawn);
    }
}

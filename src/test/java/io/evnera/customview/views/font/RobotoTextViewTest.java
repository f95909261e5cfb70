/*
 * Checks that a RobotoTextView created without attributes draws in the regular typeface held by
 * RobotoTypefaces, with no fake bold.
 */
package io.evnera.customview.views.font;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RobotoTextViewTest {

    @Test
    public void plainTextIsDrawnInRegular() {
        Application app = RuntimeEnvironment.getApplication();
        RobotoTypefaces.init(app);
        RobotoTextView view = new RobotoTextView(app);
        // The typeface is compared by identity, so the view must hold the very instance returned
        // by getInstance.
        assertSame(RobotoTypefaces.getInstance().getRegular(), view.getTypeface());
        assertFalse(view.getPaint().isFakeBoldText());
    }
}

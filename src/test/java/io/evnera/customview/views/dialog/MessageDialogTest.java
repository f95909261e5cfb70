/*
 * Checks that a MessageDialog built with null for both of its last two arguments still shows the
 * text given to showProgress in its title view, visible and unchanged.
 */
package io.evnera.customview.views.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import io.evnera.customview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void aDialogWithoutATitleShowsItsProgressText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity, null, null);
        dialog.show();
        // showProgress is called after show, once the dialog's views exist for findViewById.
        dialog.showProgress("Connecting");
        TextView title = dialog.findViewById(R.id.txt_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Connecting", title.getText().toString());
    }
}

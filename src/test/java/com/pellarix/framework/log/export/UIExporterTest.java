/*
 * Checks that UIExporter shows the lines it receives in an overlay added on top of the activity's
 * content, each line prefixed with the priority letter and the tag.
 */
package com.pellarix.framework.log.export;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIExporterTest {

    @Test
    public void showsReceivedLinesInOverlay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UIExporter exporter = new UIExporter(activity, 400, 300, false);
        exporter.d("UI", new String[]{"first line", "second line"}, new String[]{"raw"}, 0L);
        // The main looper is idled before reading, so any overlay update queued to it has run.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is expected as the last child of the content view, on top of what the
        // activity set.
        TextView overlay = (TextView) content.getChildAt(content.getChildCount() - 1);
        String text = overlay.getText().toString();
        assertTrue(text, text.contains("D/UI: first line\nD/UI: second line"));
    }
}

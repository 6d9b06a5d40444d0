/*
 * Writes each log record to Android logcat, one line per message entry, unless the setting
 * disables logcat output.
 */
package log.logcat;

import android.util.Log;

import com.pellarix.framework.log.Exporter;
import com.pellarix.framework.log.Setting;

public class LogcatExporter extends Exporter {

    private static final int MAX_TAG_LENGTH = 23;

    public Setting setting;

    public LogcatExporter(Setting setting) {
        this.setting = setting;
    }

    @Override
    public void log(int priority, String tag, String[] messageArray, String[] stackArray, long createAt) {
        // The setting is read on every call, so toggling it takes effect from the next record.
        if (!setting.canPrintToLogcat()) {
            return;
        }

        // Logcat tags are truncated to 23 characters.
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }

        for (final String message : messageArray) {
            // ASSERT goes through Log.wtf; every other priority is printed as given, with the same
            // tag on each line.
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message);
            } else {
                Log.println(priority, tag, message);
            }
        }
    }
}

/*
 * Checks what MLog hands to exporters and how its settings filter output. Capture stores each
 * exporter call as a Record, so tests can compare priority, tag, the formatted message lines and
 * the raw text in stack[0]. MLog's settings outlive a single test, so each test that changes them
 * restores the defaults in a finally block.
 */
package com.pellarix.framework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// a plain application: the SDK's own exporters stay out of the records
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class MLogTest {

    static class Record {
        int priority;
        String tag;
        String[] message;
        String[] stack;
    }

    /**
     * Keeps every call in arrival order, so index 0 is the first log after the exporter was added.
     */
    static class Capture extends Exporter {
        final List<Record> records = new ArrayList<>();

        @Override
        public void log(int priority, String tag, String[] message, String[] stack, long createAt) {
            Record r = new Record();
            r.priority = priority;
            r.tag = tag;
            r.message = message;
            r.stack = stack;
            records.add(r);
        }
    }

    @Test
    public void exporterGetsTagLinesAndRawMessage() {
        Capture capture = new Capture();
        MLog.addExporter(capture);
        // A message with a newline becomes one formatted line per part, each prefixed "│ ", while
        // stack[0] keeps the text unchanged.
        String json = "{\"plugName\":\"all\",\n\"eventKey\":\"k\"}";
        MLog.d("DATA-REPORT", json);
        Record r = capture.records.get(0);
        assertEquals(Log.DEBUG, r.priority);
        assertEquals("DATA-REPORT", r.tag);
        assertEquals(json, r.stack[0]);
        List<String> lines = Arrays.asList(r.message);
        assertTrue(lines.contains("│ {\"plugName\":\"all\","));
        assertTrue(lines.contains("│ \"eventKey\":\"k\"}"));

        // With a throwable, stack[0] is the message, a newline and the exception's stack trace;
        // the formatted lines include the exception's first line.
        MLog.e("failed:", new IllegalStateException("boom"));
        r = capture.records.get(1);
        assertEquals(Log.ERROR, r.priority);
        assertTrue(r.stack[0].startsWith("failed:\njava.lang.IllegalStateException: boom\n\tat "));
        assertTrue(lines(r).contains("│ java.lang.IllegalStateException: boom"));
    }

    @Test
    public void logPriorityDropsLowerPriorities() {
        Capture capture = new Capture();
        MLog.addExporter(capture);
        // At ERROR a debug call is dropped before any exporter sees it; the one-argument form puts
        // the text in stack[0].
        MLog.getSetting().logPriority(Log.ERROR);
        try {
            MLog.d("dropped");
            MLog.e("kept");
        } finally {
            MLog.getSetting().logPriority(Log.VERBOSE);
        }
        assertEquals(1, capture.records.size());
        assertEquals("kept", capture.records.get(0).stack[0]);
    }

    @Test
    public void printToLogcatGatesLogcatExporter() {
        // Logcat output is read back through ShadowLog by tag; with simpleMode on, the entry's
        // message is the bare text, and printToLogcat(false) keeps the tag out of logcat.
        MLog.init(RuntimeEnvironment.getApplication()).simpleMode(true).printToLogcat(false);
        try {
            MLog.d("GateTag", "hidden");
            assertTrue(ShadowLog.getLogsForTag("GateTag").isEmpty());
            MLog.getSetting().printToLogcat(true);
            MLog.d("GateTag", "shown");
            assertEquals(1, ShadowLog.getLogsForTag("GateTag").size());
            assertEquals("shown", ShadowLog.getLogsForTag("GateTag").get(0).msg);
        } finally {
            MLog.getSetting().simpleMode(false).printToLogcat(true);
        }
    }

    /**
     * Formatted lines of a record as a list, for contains checks.
     */
    private static List<String> lines(Record r) {
        return Arrays.asList(r.message);
    }
}

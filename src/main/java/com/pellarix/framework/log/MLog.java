/*
 * Each log call runs a fixed sequence. Entries below the configured priority are dropped. The raw
 * message goes into the stack list and every extender appends lines. The result is formatted,
 * echoed to System.out if init has not run, and handed with its timestamp to the dispatcher. The
 * static block registers the one built-in extender, which adds caller frames. A single shared
 * Setting, returned by init and getSetting, drives all of it.
 */
package com.pellarix.framework.log;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import log.dispatch.Extender;
import log.dispatch.ExtenderDispatcher;
import log.dispatch.LogDispatcher;
import log.logcat.LogcatExporter;

/**
 * 日志入口。每条日志交给所有导出器：message 为按 Setting 排好的输出行，stack 第 0 个元素为原始消息，
 * 其后为调用栈行。init 之前也可使用，此时输出到 System.out。
 */
public final class MLog {

    private static final String DEFAULT_TAG = "MLog";

    private static final String TOP_BORDER = "┌────────────────────────────────────────────────────────";
    private static final String MIDDLE_BORDER = "├┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄";
    private static final String BOTTOM_BORDER = "└────────────────────────────────────────────────────────";
    private static final String LEFT_BORDER = "│ ";

    private static final Setting setting = new Setting();
    private static final LogDispatcher.Impl logDispatcher = new LogDispatcher.Impl();
    private static final ExtenderDispatcher.Impl extenderDispatcher = new ExtenderDispatcher.Impl();
    /**
     * Read without a lock by log, and written once under the MLog.class lock in init.
     */
    private static volatile boolean initialized;

    static {
        // 调用栈行：从 MLog 的调用者开始，取 methodCount 行
        extenderDispatcher.addExtender(new Extender() {
            @Override
            public void onExtend(List<String> stack, Thread thread) {
                // Returning here also avoids building a Throwable when no frames will be printed.
                if (setting.isSimpleMode() || setting.getMethodCount() <= 0) {
                    return;
                }
                StackTraceElement[] trace = new Throwable().getStackTrace();
                String name = MLog.class.getName();
                int start = 0;
                // Keeps the index just after the last MLog frame, so with a trace like
                // [MLog$1.onExtend, ..., MLog.log, MLog.d, Caller.run] start points at Caller.run;
                // with no MLog frame it stays 0.
                for (int i = 0; i < trace.length; i++) {
                    String className = trace[i].getClassName();
                    if (className.equals(name) || className.startsWith(name + "$")) {
                        start = i + 1;
                    }
                }
                // Clamped so a large methodCount cannot run past the trace: methodCount 2, start 4
                // and 10 frames copy frames 4 and 5.
                int end = Math.min(trace.length, start + setting.getMethodCount());
                for (int i = start; i < end; i++) {
                    stack.add(trace[i].toString());
                }
            }
        });
    }

    private MLog() {
    }

    /**
     * 注册 logcat 输出，重复调用只注册一次
     */
    public static Setting init(Context context) {
        // Locked so two threads calling init at once still add only one logcat exporter.
        synchronized (MLog.class) {
            if (!initialized) {
                logDispatcher.addExporter(new LogcatExporter(setting));
                initialized = true;
            }
        }
        return setting;
    }

    public static Setting getSetting() {
        return setting;
    }

    public static void addExporter(Exporter exporter) {
        logDispatcher.addExporter(exporter);
    }

    public static void d(String msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(Throwable throwable) {
        log(Log.ERROR, DEFAULT_TAG, stackTraceOf(throwable));
    }

    public static void e(String msg, Throwable throwable) {
        // The message and the stack trace are joined by a newline, so format prints them as
        // separate bordered lines.
        log(Log.ERROR, DEFAULT_TAG, msg + "\n" + stackTraceOf(throwable));
    }

    private static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(writer));
        }
        // Empty for a null throwable; trim drops the trailing line break that printStackTrace
        // leaves.
        return writer.toString().trim();
    }

    private static void log(int priority, String tag, String msg) {
        // Log constants rise from VERBOSE to ASSERT, so a logPriority of WARN drops d() calls.
        if (priority < setting.getLogPriority()) {
            return;
        }
        // A null message is logged as the text "null".
        String message = String.valueOf(msg);
        Thread thread = Thread.currentThread();
        List<String> stack = new ArrayList<>();
        // The raw message must sit at index 0 before extenders run, because format reads frames
        // from index 1.
        stack.add(message);
        extenderDispatcher.onExtend(stack, thread);
        String[] stackArray = stack.toArray(new String[0]);
        String[] lines = format(message, stackArray, thread);
        // The dispatcher still gets the entry before init, so exporters added through addExporter
        // already receive it.
        if (!initialized) {
            for (String line : lines) {
                System.out.println(tag + ": " + line);
            }
        }
        logDispatcher.log(priority, tag, lines, stackArray, System.currentTimeMillis());
    }

    /**
     * 简单模式只有消息本身；否则为带边框的线程名、调用栈行和消息各行
     */
    private static String[] format(String message, String[] stack, Thread thread) {
        if (setting.isSimpleMode()) {
            return new String[]{message};
        }
        List<String> lines = new ArrayList<>();
        lines.add(TOP_BORDER);
        if (setting.isShowThreadInfo()) {
            lines.add(LEFT_BORDER + "Thread: " + thread.getName());
            lines.add(MIDDLE_BORDER);
        }
        // Present only when the extender added frames; a length of 1 means the list holds just the
        // message.
        if (stack.length > 1) {
            for (int i = 1; i < stack.length; i++) {
                lines.add(LEFT_BORDER + stack[i]);
            }
            lines.add(MIDDLE_BORDER);
        }
        for (String line : message.split("\n")) {
            lines.add(LEFT_BORDER + line);
        }
        lines.add(BOTTOM_BORDER);
        return lines.toArray(new String[0]);
    }
}

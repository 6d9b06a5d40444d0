/*
 * Shows log output on screen in an overlay TextView. The constructor only queues view creation on
 * the UI thread. log may be called from any thread: it appends prefixed lines to a shared bounded
 * list and queues a refresh. refresh rebuilds the whole text on the UI thread and scrolls to the
 * end. Lines that arrive before the view exists are kept and shown by the first refresh.
 */
package com.pellarix.framework.log.export;

import android.app.Activity;
import android.graphics.Color;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pellarix.framework.log.Exporter;

import java.util.LinkedList;

/**
 * 屏幕日志浮层：把收到的输出行显示在加到 Activity 窗口上的 TextView 里，只保留最近 MAX_LINES 行。
 * touchable 为 false 时浮层不接收触摸，触摸落到下面的游戏画面上。
 */
public class UIExporter extends Exporter {

    private static final int MAX_LINES = 1000;

    private final Activity activity;
    private final LinkedList<String> lines = new LinkedList<>();
    private volatile TextView textView;

    public UIExporter(final Activity activity, final int width, final int height, final boolean touchable) {
        this.activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView view = new TextView(activity);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                view.setTextColor(Color.WHITE);
                // ARGB black with alpha 0x99, roughly 60% opaque.
                view.setBackgroundColor(0x99000000);
                if (touchable) {
                    view.setMovementMethod(new ScrollingMovementMethod());
                }
                activity.addContentView(view, new FrameLayout.LayoutParams(width, height));
                textView = view;
                refresh();
            }
        });
    }

    @Override
    public void log(int priority, String tag, String[] message, String[] stack, long createAt) {
        // For example, ERROR with the tag MLog gives the prefix "E/MLog: ".
        String prefix = levelOf(priority) + "/" + tag + ": ";
        synchronized (lines) {
            for (String line : message) {
                lines.add(prefix + line);
            }
            // Drops the oldest lines once over the cap: 998 kept plus 5 new leaves 1000 after
            // removing 3.
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private void refresh() {
        TextView view = textView;
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                text.append(line).append('\n');
            }
        }
        view.setText(text);
        // 滚到最后一行
        Layout layout = view.getLayout();
        // No layout exists until the view is first measured, so an early refresh sets the text
        // without scrolling.
        if (layout != null) {
            // This offset puts the last line at the bottom: text 1200 px tall in a 400 px view
            // without padding scrolls to 800, and text shorter than the view gives a negative
            // value, clamped to 0.
            int bottom = layout.getLineTop(view.getLineCount()) - view.getHeight()
                    + view.getTotalPaddingTop() + view.getTotalPaddingBottom();
            view.scrollTo(0, Math.max(0, bottom));
        }
    }

    private static String levelOf(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                return "A";
        }
    }
}

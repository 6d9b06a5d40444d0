/*
 * Base for log sinks: subclasses implement only log, and each level method forwards to it with the
 * matching android.util.Log constant, with wtf using ASSERT.
 */
package com.pellarix.framework.log;

import android.util.Log;

/**
 * 日志导出器：message 为要输出的行，stack 的第 0 个元素为原始消息
 */
public abstract class Exporter {

    public void v(String tag, String[] message, String[] stack, long createAt) {
        log(Log.VERBOSE, tag, message, stack, createAt);
    }

    public void d(String tag, String[] message, String[] stack, long createAt) {
        log(Log.DEBUG, tag, message, stack, createAt);
    }

    public void i(String tag, String[] message, String[] stack, long createAt) {
        log(Log.INFO, tag, message, stack, createAt);
    }

    public void w(String tag, String[] message, String[] stack, long createAt) {
        log(Log.WARN, tag, message, stack, createAt);
    }

    public void e(String tag, String[] message, String[] stack, long createAt) {
        log(Log.ERROR, tag, message, stack, createAt);
    }

    public void wtf(String tag, String[] message, String[] stack, long createAt) {
        log(Log.ASSERT, tag, message, stack, createAt);
    }

    /**
     * createAt is the System.currentTimeMillis value that MLog takes when the entry is logged,
     * before the entry reaches any exporter.
     */
    public abstract void log(int priority, String tag, String[] message, String[] stack, long createAt);
}

/*
 * Mutable options shared by MLog and read on every log call. Setters return this, so options chain
 * off the value that init returns. Volatile fields make a change made on one thread visible to the
 * next entry logged on another.
 */
package com.pellarix.framework.log;

import android.util.Log;

/**
 * 日志设置：链式调用，修改在下一条日志生效
 */
public class Setting {

    private volatile boolean showThreadInfo = true;
    /**
     * The default VERBOSE keeps every level.
     */
    private volatile int logPriority = Log.VERBOSE;
    /**
     * Two caller frames by default; zero or less turns frame capture off.
     */
    private volatile int methodCount = 2;
    private volatile boolean simpleMode = false;
    private volatile boolean printToLogcat = true;

    /**
     * 是否输出线程名
     */
    public Setting showThreadInfo(boolean showThreadInfo) {
        this.showThreadInfo = showThreadInfo;
        return this;
    }

    /**
     * 低于该优先级的日志被丢弃
     */
    public Setting logPriority(int logPriority) {
        this.logPriority = logPriority;
        return this;
    }

    /**
     * 输出的调用栈行数
     */
    public Setting methodCount(int methodCount) {
        this.methodCount = methodCount;
        return this;
    }

    /**
     * 简单模式：只输出消息本身，不带线程、调用栈和边框
     */
    public Setting simpleMode(boolean simpleMode) {
        // Simple mode also stops MLog from capturing caller frames at all.
        this.simpleMode = simpleMode;
        return this;
    }

    /**
     * 是否输出到 logcat
     */
    public Setting printToLogcat(boolean printToLogcat) {
        this.printToLogcat = printToLogcat;
        return this;
    }

    public boolean canPrintToLogcat() {
        return printToLogcat;
    }

    public boolean isShowThreadInfo() {
        return showThreadInfo;
    }

    public int getLogPriority() {
        return logPriority;
    }

    public int getMethodCount() {
        return methodCount;
    }

    public boolean isSimpleMode() {
        return simpleMode;
    }
}

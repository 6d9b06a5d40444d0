/*
 * Set on the plug registry through PlugRouter.registerPlugExecuteResultListener.
 */
package com.pellarix.framework.plug;

/**
 * 插件调用出错时的上报
 */
public interface PlugExecuteResultListener {
    void executeResult(String msg, String plugin, String method, Object data, Throwable e);
}

/*
 * Receives failed plugin calls from the plugin framework and logs each one with its plugin and
 * method name. For any plugin other than the report plugin, it also sends the details as a
 * "log_ltsdk" event through ShushuLogHelper.sdkReport. Skipping the report plugin stops a failing
 * report call from triggering another report.
 */
package com.melleria.overseas;

import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugExecuteResultListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 插件执行结果监听：路由调用插件失败时（no_found_params / no_found_method / no_found_plug / ERROR）
 * 记日志，并经数数的 SDK 日志事件上报。数数插件自身的失败只记日志，不再经它上报，避免循环。
 */
public class PlugExecuteResult implements PlugExecuteResultListener {

    @Override
    public void executeResult(String msg, String plugin, String method, Object data, Throwable e) {
        String log = "插件执行失败：" + msg + " | " + plugin + "." + method;
        if (e == null) {
            MLog.e(log);
        } else {
            MLog.e(log, e);
        }
        // The plugin name is compared to MelleRiaOverseasPlug.PLUG_SHUSHU_REPORT ignoring case; a
        // null plugin name does not match, so it is still reported.
        if (MelleRiaOverseasPlug.PLUG_SHUSHU_REPORT.equalsIgnoreCase(plugin)) {
            return;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("element_name", "PlugExecuteResult");
            params.put("msg", msg);
            params.put("plugName", plugin);
            params.put("methodName", method);
            // The "data" key is added only when data is non-null, while "extendMsg" is always
            // present and empty when no throwable is given.
            if (data != null) {
                params.put("data", String.valueOf(data));
            }
            params.put("extendMsg", e == null ? "" : String.valueOf(e));
            ShushuLogHelper.getInstance().sdkReport("log_ltsdk", GsonUtil.toJson(params), null);
        } catch (Exception ex) {
            MLog.e(ex);
        }
    }
}

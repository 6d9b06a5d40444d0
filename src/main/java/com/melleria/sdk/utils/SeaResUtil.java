/*
 * Resolves display text for a key in the active language pack through LocalLanguageUtil, using
 * BaseManager's host context; server status codes map to keys by a fixed prefix.
 */
package com.melleria.sdk.utils;

import com.melleria.base.BaseManager;
import com.melleria.sdk.plug.utils.LocalLanguageUtil;

/**
 * 国际化文案：读当前语言包
 */
public class SeaResUtil {

    /**
     * 当前语言包中 key 的文案，无对应翻译时返回 ""
     */
    public static String getString(String key) {
        return LocalLanguageUtil.getInstance().getLanguageText(key, BaseManager.getInstance().getHostContext());
    }

    /**
     * 服务端状态码对应的文案（lt_server_common_status_<status>），无对应翻译时返回 ""
     */
    public static String getErrorCodeString(String status) {
        return getString("lt_server_common_status_" + status);
    }
}

/*
 * Strips the user name from login callback JSON before it goes back to the game, returning the
 * rewritten JSON or an empty string. One shared instance is reached through getInstance.
 */
package com.melleria.sdk.base.filter;

import com.google.gson.JsonSyntaxException;
import com.melleria.sdk.bean.LoginBackBean;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.log.MLog;

import java.util.Map;

/**
 * @Description 对外回调数据过滤
 */
public class CommonFilter {
    private CommonFilter() {

    }

    public static CommonFilter getInstance() {
        return CommonFilterHolder.INSTANCE;
    }

    /**
     * Parses into the typed bean first and uses the raw map only when that parse yields null.
     * Malformed JSON (logged), a map without a userName key, or null from both parses returns an
     * empty string. Other exceptions are not caught here and reach the caller.
     */
    public String loginCallBackFilter(String cpCallBack) {
        try {
            LoginBackBean loginBackBean = GsonUtil.fromJson(cpCallBack, LoginBackBean.class);
            if (loginBackBean != null) {
                loginBackBean.setUserName("");
                return GsonUtil.toJson(loginBackBean);
            }
            Map map = GsonUtil.fromJson(cpCallBack, Map.class);
            if (map != null && map.containsKey("userName")) {
                map.put("userName", "");
                return GsonUtil.toJson(map);
            }
        } catch (JsonSyntaxException e) {
            MLog.e(e);
        }
        return "";
    }


    /**
     * INSTANCE is built by class initialization the first time getInstance touches this holder, so
     * exactly one filter exists without any locking.
     */
    private static class CommonFilterHolder {
        private static final CommonFilter INSTANCE = new CommonFilter();
    }
}

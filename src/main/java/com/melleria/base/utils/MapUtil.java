/*
 * Turns a parameter that is either a Map or JSON object text into a Map, with an empty map for
 * anything else.
 */
package com.melleria.base.utils;

import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.log.MLog;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON 文本或 Map 转成 Map
 */
public class MapUtil {

    private static final Singleton<MapUtil> MapUtilSingleton = new Singleton<MapUtil>() {
        @Override
        public MapUtil create() {
            return new MapUtil();
        }
    };

    private MapUtil() {
    }

    public static MapUtil getInstance() {
        return MapUtilSingleton.get();
    }

    /**
     * Map 原样返回；JSON 对象文本解析成 Map（数字为 Double）；其余（null、非 JSON 对象）返回空 Map
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMapParams(Object params) {
        try {
            if (params instanceof Map) {
                // The same Map is returned, not a copy, so the caller's changes show in the
                // original; its keys are not checked to be Strings.
                return (Map<String, Object>) params;
            }
            // Blank text such as "  " skips parsing and falls through to an empty map.
            if (params instanceof String && !PreCheck.isAnyBlank((String) params)) {
                Map<String, Object> map = GsonUtil.fromJson((String) params, Map.class);
                if (map != null) {
                    return map;
                }
            }
        } catch (Exception e) {
            MLog.e("MapUtil_getMapParams_error:", e);
        }
        // Every fallback is a new mutable HashMap, so callers may put into it.
        return new HashMap<>();
    }
}

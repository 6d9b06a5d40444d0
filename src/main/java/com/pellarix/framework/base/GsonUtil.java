/*
 * One Gson instance shared across the process, with toJson and fromJson wrappers; M.getConfig uses
 * the Type overload to turn config values into a method's generic return type.
 */
package com.pellarix.framework.base;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * 全局共用的 Gson
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}

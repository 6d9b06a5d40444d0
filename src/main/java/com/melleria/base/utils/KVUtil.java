/*
 * Wraps SharedPreferences opened in private mode from BaseManager's host context in KV objects;
 * the default store and a named store differ only in file name. Reads take a default for missing
 * keys, and writes go through apply.
 */
package com.melleria.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melleria.base.BaseManager;

/**
 * 键值存储：默认存储为宿主的 SharedPreferences "melleria_kv"（与 MKV.defaultMKV() 同一份），
 * 自定义存储为以 name 命名的 SharedPreferences
 */
public class KVUtil {

    private static final String DEFAULT_KV_NAME = "melleria_kv";

    private static class KVUtilHolder {
        private static final KVUtil INSTANCE = new KVUtil();
    }

    /**
     * Holder idiom: the instance is built once, on first call, while the KV objects it hands out
     * are new on each call.
     */
    public static KVUtil getKVService() {
        return KVUtilHolder.INSTANCE;
    }

    private KVUtil() {
    }

    public KV getDefaultKV() {
        return getCustomizeKV(DEFAULT_KV_NAME);
    }

    public KV getCustomizeKV(String name) {
        Context context = BaseManager.getInstance().getHostContext();
        // Context caches one SharedPreferences per name in a process, so separate KV objects for
        // the same name share the same data.
        return new KV(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static class KV {
        private final SharedPreferences mSp;

        KV(SharedPreferences sp) {
            mSp = sp;
        }

        /**
         * 不存在时返回 ""
         */
        public String getString(String key) {
            return getString(key, "");
        }

        public String getString(String key, String defValue) {
            // A value stored under the key with another type makes SharedPreferences throw
            // ClassCastException instead of returning the default.
            return mSp.getString(key, defValue);
        }

        public void putString(String key, String value) {
            // apply updates memory at once and writes the file in the background, so a following
            // get sees the value even before the write lands.
            mSp.edit().putString(key, value).apply();
        }

        public boolean getBoolean(String key) {
            return getBoolean(key, false);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return mSp.getBoolean(key, defValue);
        }

        public void putBoolean(String key, boolean value) {
            mSp.edit().putBoolean(key, value).apply();
        }

        public int getInt(String key, int defValue) {
            return mSp.getInt(key, defValue);
        }

        public void putInt(String key, int value) {
            mSp.edit().putInt(key, value).apply();
        }
    }
}

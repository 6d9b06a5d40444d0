/*
 * Reads and writes strings in the host's private SharedPreferences file; writes use apply, so they
 * show in memory at once and reach disk in the background.
 */
package com.pellarix.framework.kv;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellarix.framework.M;
import com.pellarix.framework.base.Singleton;

/**
 * 键值存储：宿主的 SharedPreferences "melleria_kv"
 */
public class MKV {

    private static final String DEFAULT_NAME = "melleria_kv";

    private static final Singleton<MKV> singleton = new Singleton<MKV>() {
        @Override
        public MKV create() {
            return new MKV();
        }
    };

    public static MKV defaultMKV() {
        return singleton.get();
    }

    private MKV() {
    }

    /**
     * The preferences are fetched from M's host context on every call, so M.initialize must run
     * first or this fails on a null context.
     */
    private SharedPreferences preferences() {
        return M.getInstance().getHostContext().getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}

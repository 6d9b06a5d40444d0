/*
 * A Plug registered through @APlug as "ProbePlugin" that appends one string per framework callback
 * to a static list, so tests can assert which events reached plugs and in what order. init records
 * the class name of the context it received, and the two result callbacks record their request
 * code. onNewIntent records nothing.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test plug found by the app's own scan: records what the framework forwards to plugs.
 */
@APlug(name = "ProbePlugin")
public class ProbePlugin extends Plug {

    /**
     * Static, so every instance the framework creates writes to one list; CopyOnWriteArrayList
     * lets callbacks on other threads append while a test iterates. Nothing here clears it, so
     * entries build up.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void init(Context context) {
        // The simple class name shows whether an Application or an Activity was passed in.
        calls.add("init " + context.getClass().getSimpleName());
    }

    @Override
    public void initOnApplication(Application application) {
        calls.add("initOnApplication");
    }

    @Override
    public void onStart() {
        calls.add("onStart");
    }

    @Override
    public void onRestart() {
        calls.add("onRestart");
    }

    @Override
    public void onResume() {
        calls.add("onResume");
    }

    @Override
    public void onPause() {
        calls.add("onPause");
    }

    @Override
    public void onStop() {
        calls.add("onStop");
    }

    @Override
    public void onDestroy() {
        calls.add("onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        calls.add("onConfigurationChanged");
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is appended so that separate requests can be told apart.
        calls.add("onActivityResult " + requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Records only the request code, not the permissions or the grant results.
        calls.add("onRequestPermissionsResult " + requestCode);
    }
}

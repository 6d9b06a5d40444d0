/*
 * Fetches the device's Google advertising ID on a background thread and caches it. init creates a
 * one-thread executor and starts a first fetch. Each fetch writes the shared mGaid. getGaidSync
 * reads that field directly, and getGaidAsync reuses it when it is set. init must run before
 * getGaidAsync, because the executor only exists after init.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melleria.base.utils.PreCheck;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@APlug(name="GoogleServicesPlugin")
public class GoogleServices extends Plug {
    /**
     * With one thread, overlapping fetch requests run one after another in the order they were
     * submitted.
     */
    private ExecutorService mExecutor;
    /**
     * Volatile so that a value written by the executor thread is seen by callers on other threads;
     * it stays null until a fetch succeeds.
     */
    private volatile String mGaid;

    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void init(final Context context) {
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(1);
        }

        initGaid(context, null);
    }

    /**
     * AdvertisingIdClient blocks, so the lookup runs on the executor; a non-null callback is
     * therefore notified on that thread, and a failed lookup leaves the cached value unchanged.
     */
    private void initGaid(final Context context, final OptCallBack optCallBack) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    mGaid = adInfo.getId();
                    MLog.d("Gaid=" + mGaid);

                    if (optCallBack != null) {
                        optCallBack.onComplete(mGaid);
                    }
                } catch (Exception e) {
                    MLog.e("init gaid 失败:", e);
                    if (optCallBack != null) {
                        optCallBack.onError(e);
                    }
                }
            }
        });
    }

    @APlugFunc
    public String getGaidSync() {
        // Returns null if no fetch has finished yet, since it never waits for one.
        return mGaid;
    }

    @APlugFunc
    public void getGaidAsync(OptCallBack optCallBack, Context context) {
        // A missing or blank cached ID starts a fresh fetch whose result arrives later through the
        // callback; otherwise the callback fires at once on the calling thread.
        if (PreCheck.isAnyBlankOrNull(mGaid)) {
            initGaid(context, optCallBack);
        } else {
            if (optCallBack != null) {
                optCallBack.onComplete(mGaid);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }
}

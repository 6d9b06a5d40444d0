/*
 * Runs one delayed callback at a time on a single-thread scheduled executor held by a lazily
 * created singleton. startTimer cancels any pending run, schedules the new one, and recreates the
 * executor if endTimer has shut it down. endTimer stops the executor together with anything
 * pending.
 */
package com.melleria.sdk.plug.utils;

import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * description:定时器通用管理类
 */
public class TimerManager {

    private ScheduledExecutorService mExecutorService ;
    /**
     * Only the latest scheduled run is tracked, and each startTimer call replaces it.
     */
    private ScheduledFuture<?> mFutureTask;

    private static final Singleton<TimerManager> TimerManagerSingleton = new Singleton<TimerManager>() {
        @Override
        public TimerManager create() {
            return new TimerManager();
        }
    };

    public static TimerManager getInstance() {
        return TimerManagerSingleton.get();
    }

    private TimerManager() {
        mExecutorService = Executors.newSingleThreadScheduledExecutor();
    }


    public void startTimer(int minutes, OptCallBack<String> callBack) {
        try {
            if (mFutureTask != null && !mFutureTask.isDone()) {
                // cancel(true) also interrupts the run if it has already started.
                mFutureTask.cancel(true);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        try {
            Runnable task = new Runnable() {
                public void run() {
                    MLog.d("任务执行了" + System.currentTimeMillis());
                    if (callBack != null) {
                        // Runs on the executor thread, not the caller's, and always passes the
                        // fixed value "start".
                        callBack.onComplete("start");
                    }
                }
            };

            // Recreating a shut-down executor lets startTimer work again after endTimer. The delay
            // is measured in whole minutes.
            if(mExecutorService.isShutdown()){
                mExecutorService = Executors.newSingleThreadScheduledExecutor();
            }
            //延迟minutes分钟后执行一次
            mFutureTask = mExecutorService.schedule(task, minutes, TimeUnit.MINUTES);
        } catch (Exception e) {
            MLog.e(e);
            if (callBack != null) {
                // Scheduling errors, such as a rejected task, reach onError. Errors from the
                // earlier cancel are only logged.
                callBack.onError(e);
            }
        }

    }

    /**
     * After this call, the next startTimer builds a new executor.
     */
    public void endTimer() {
        try {
            if (mExecutorService != null) {
                // shutdownNow() also drops a task already scheduled, so it does not run when due.
                mExecutorService.shutdownNow();
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

}

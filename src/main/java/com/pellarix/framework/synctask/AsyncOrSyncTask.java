package com.pellarix.framework.synctask;

import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.log.MLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * 并行执行一组任务，调用方可阻塞等待它们全部结束
 */
public class AsyncOrSyncTask {

    private static final Singleton<AsyncOrSyncTask> singleton = new Singleton<AsyncOrSyncTask>() {
        @Override
        public AsyncOrSyncTask create() {
            return new AsyncOrSyncTask();
        }
    };

    public static AsyncOrSyncTask getInstance() {
        return singleton.get();
    }

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private AsyncOrSyncTask() {
    }

    /**
     * One group of tasks. execute starts a task at once on a pool thread; each task that ends,
     * normally or by an exception, counts as finished.
     */
    public class SyncTaskHolder {

        private final Semaphore finished = new Semaphore(0);

        public void execute(final SyncTaskRunnable runnable) {
            executor.execute(() -> {
                try {
                    runnable.sync();
                } catch (Throwable e) {
                    MLog.e(e);
                } finally {
                    finished.release();
                }
            });
        }
    }

    /**
     * Blocks the calling thread until n tasks of the holder have finished, those that finished
     * before this call included.
     */
    public void executeSyncTask(int n, SyncTaskHolder holder) throws InterruptedException {
        holder.finished.acquire(n);
    }
}

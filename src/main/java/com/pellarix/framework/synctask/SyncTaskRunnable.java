package com.pellarix.framework.synctask;

/**
 * 交给 AsyncOrSyncTask.SyncTaskHolder 执行的任务
 */
public abstract class SyncTaskRunnable {

    public abstract void sync();
}

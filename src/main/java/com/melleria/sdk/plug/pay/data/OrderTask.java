/*
 * Mutable holder for one queued task: the order, where its file sits, how many notifications
 * remain, and the callback that reports the outcome.
 */
package com.melleria.sdk.plug.pay.data;

import com.pellarix.framework.callback.SingleCall;

/**
 * 丢单队列中的一个任务：一个本地订单文件的补单通知
 */
public class OrderTask {
    private OrderBean orderInfo;
    /** 剩余的通知次数 */
    private int failTimes;
    /**
     * fileName and fileDirPath together locate the order file this task belongs to.
     */
    private String fileName;
    private String fileDirPath;
    /** 锁单任务：同商品的新充值等待它的回调 */
    private boolean locking;
    /**
     * Defaults to false until setIsNewTask is called; locking and failTimes likewise start at
     * false and 0.
     */
    private boolean isNewTask;
    /** true 订单已处理完，false 未能处理 */
    private SingleCall<Boolean> callBack;

    public OrderBean getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderBean orderInfo) {
        this.orderInfo = orderInfo;
    }

    /**
     * No bounds are enforced here; the value is whatever setFailTimes last stored.
     */
    public int getFailTimes() {
        return failTimes;
    }

    public void setFailTimes(int failTimes) {
        this.failTimes = failTimes;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDirPath() {
        return fileDirPath;
    }

    public void setFileDirPath(String fileDirPath) {
        this.fileDirPath = fileDirPath;
    }

    public boolean isLocking() {
        return locking;
    }

    public void setLocking(boolean locking) {
        this.locking = locking;
    }

    public boolean isNewTask() {
        return isNewTask;
    }

    public void setIsNewTask(boolean isNewTask) {
        this.isNewTask = isNewTask;
    }

    public SingleCall<Boolean> getCallBack() {
        return callBack;
    }

    public void setCallBack(SingleCall<Boolean> callBack) {
        this.callBack = callBack;
    }
}

package com.pellarix.framework.eventbus;

/**
 * 订阅方法的执行线程
 */
public enum ThreadMode {
    /**
     * 在发送事件的线程上执行
     */
    POSTING,
    /**
     * 在主线程执行：主线程发送时立即执行，否则投递到主线程
     */
    MAIN
}

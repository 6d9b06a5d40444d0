/*
 * PlugRouter's async calls report through this: results go to onComplete, and failures go to
 * onError with reflection wrappers removed.
 */
package com.pellarix.framework.callback;

/**
 * 操作结果回调：成功带数据与附加参数，失败带异常
 */
public abstract class OptCallBack<T> {

    public abstract void onComplete(T data, Object... args);

    public abstract void onError(Throwable throwable);
}

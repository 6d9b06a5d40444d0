/*
 * One step of an InterceptDepatch chain; the chain advances only when it calls onComplete or
 * onError.
 */
package com.pellarix.framework.intercept;

import android.content.Context;

import com.pellarix.framework.callback.OptCallBack;

public interface ILifecycleIntercept {
    void intercept(Context context , Object data , OptCallBack callBack);
}

/*
 * Contract for calling a registered function by name, or a plug method by plug and method name,
 * either returning the result directly or reporting it through an OptCallBack.
 */
package com.pellarix.framework.plug;

import com.pellarix.framework.callback.OptCallBack;

/**
 * 功能调度器：按功能名或插件名+方法名调用
 */
public interface IRouter {

    Object executeSDKFuncSync(String funcName, Object... args);

    Object executeSDKFuncSync(String plugName, String methodName, Object... args);

    void executeSDKFuncAsync(OptCallBack callBack, String funcName, Object... args);

    void executeSDKFuncAsync(OptCallBack callBack, String plugName, String methodName, Object... args);
}

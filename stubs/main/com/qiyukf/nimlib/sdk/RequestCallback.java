// Stand-in for the Qiyu customer-service library's com.qiyukf.nimlib.sdk.RequestCallback (its
// server can't be had here). The answer to an asynchronous call.
package com.qiyukf.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}

/*
 * Contract each HTTP backend fulfils: HttpManager routes proxy settings, request execution and
 * release through it.
 */
package com.pellarix.framework.http;

import com.pellarix.framework.http.callback.Callback;

public interface HttpAdapter {
    void setProxy(String proxy);

    void execute(RequestParams params, Callback callback);

    void release();


}

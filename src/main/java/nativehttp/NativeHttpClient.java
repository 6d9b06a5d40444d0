/*
 * Adapts the framework's HttpAdapter calls onto NetWorkNativeManager. Each call to execute turns a
 * RequestParams into one or more native request handles. For each handle it sets the sync mode, a
 * numeric method code, the URL, the timeouts and the headers and body, then starts it. The manager
 * reports back through a ResultDispatcher bound to that request, which is an inner class reading
 * the enclosing client's debug flag and defaultTimeout. The dispatcher logs the outcome, parses it
 * and delivers it to the Callback, either directly or through ThreadDispatcher when the request
 * asks for HttpThreadMode.MAIN.
 */
package nativehttp;

import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.HttpAdapter;
import com.pellarix.framework.http.RequestParams;
import com.pellarix.framework.http.ThreadDispatcher;
import com.pellarix.framework.http.callback.Callback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.scm.http.NetWorkNativeManager;
import http.engine.HttpEngine;
import parser.ResponseParser;

import java.io.File;
import java.util.Map;

public class NativeHttpClient implements HttpAdapter {
    /**
     * Set to 5 in the constructor and never changed in the shown code. It replaces a request's
     * read or connect timeout whenever that value is zero or negative, and printLog reports it the
     * same way.
     */
    private int defaultTimeout;
    /**
     * Gates every log report built by ResultDispatcher.printLog, which reads it through
     * NativeHttpClient.this.
     */
    private boolean debug;


    public NativeHttpClient(boolean debug) {
        this.debug = debug;
        this.defaultTimeout = 5;
        // The flag is kept locally for printLog and is also handed to the native manager.
        NetWorkNativeManager.getInstanse().setDebug(debug);
    }

    /**
     * Dispatches on the request's mode string with a case-sensitive equals. A mode matching none
     * of the seven branches creates no handle and never reaches the callback. A null mode throws
     * NullPointerException before any handle exists.
     */
    @Override
    public void execute(final RequestParams request, final Callback callback) {

        // GET method
        if (request.getMode().equals("GET")) {
            // createRequest registers a dispatcher holding this callback, a StringResponseParser
            // and the request, and returns the handle that every following Set call and execute
            // refer to.
            long netHandle = NetWorkNativeManager.getInstanse().createRequest(new ResultDispatcher(callback, new StringResponseParser(), request));
            // Sync mode is only set when the flag is non-empty: exactly "sync" gives 0, and any
            // other text, for example "async", gives 1. A null or empty flag leaves the manager's
            // own setting on the handle.
            if (request.getAsyncFlag() != null && !request.getAsyncFlag().isEmpty()) {
                if ("sync".equals(request.getAsyncFlag())) {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 0);
                } else {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 1);
                }
            }
            // Numeric method codes per branch: GET 0, POST 1, POSTJSON 2, DOWNLOAD 3, POSTFILE 4,
            // DELETE 5, PUT 6.
            NetWorkNativeManager.getInstanse().SetMode(netHandle, 0);
            NetWorkNativeManager.getInstanse().SetUrl(netHandle, request.getUrl());
            // Example: a request timeout of 0 or -1 sends 5, while 30 sends 30. The connect
            // timeout on the next line follows the same rule on its own value.
            NetWorkNativeManager.getInstanse().SetTimeout(netHandle, request.getTimeout() > 0 ? request.getTimeout() : defaultTimeout);
            NetWorkNativeManager.getInstanse().SetConnectTimeout(netHandle, request.getConnectTimeout() > 0 ? request.getConnectTimeout() : defaultTimeout);
            // getHeaders is iterated without a null check, so the request must supply at least an
            // empty map. Each entry becomes one AddHeader call.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                NetWorkNativeManager.getInstanse().AddHeader(netHandle, header.getKey(), header.getValue());
            }
            // execute comes last, so all settings above are already on the handle when the request
            // starts.
            NetWorkNativeManager.getInstanse().execute(netHandle);

            // POST method
        } else if (request.getMode().equals("POST")) {
            long netHandle = NetWorkNativeManager.getInstanse().createRequest(new ResultDispatcher(callback, new StringResponseParser(), request));
            if (request.getAsyncFlag() != null && !request.getAsyncFlag().isEmpty()) {
                if ("sync".equals(request.getAsyncFlag())) {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 0);
                } else {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 1);
                }
            }
            // POST sends headers plus form parameters, and never reads jsonStr.
            NetWorkNativeManager.getInstanse().SetMode(netHandle, 1);
            NetWorkNativeManager.getInstanse().SetUrl(netHandle, request.getUrl());
            NetWorkNativeManager.getInstanse().SetTimeout(netHandle, request.getTimeout() > 0 ? request.getTimeout() : defaultTimeout);
            NetWorkNativeManager.getInstanse().SetConnectTimeout(netHandle, request.getConnectTimeout() > 0 ? request.getConnectTimeout() : defaultTimeout);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                NetWorkNativeManager.getInstanse().AddHeader(netHandle, header.getKey(), header.getValue());
            }
            for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
                // String.valueOf turns each value into text, so a null value is sent as the string
                // "null".
                NetWorkNativeManager.getInstanse().SetParams(netHandle, param.getKey(), String.valueOf(param.getValue()));
            }
            NetWorkNativeManager.getInstanse().execute(netHandle);

            // POSTJSON method
        } else if (request.getMode().equals("POSTJSON")) {
            long netHandle = NetWorkNativeManager.getInstanse().createRequest(new ResultDispatcher(callback, new StringResponseParser(), request));
            if (request.getAsyncFlag() != null && !request.getAsyncFlag().isEmpty()) {
                if ("sync".equals(request.getAsyncFlag())) {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 0);
                } else {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 1);
                }
            }
            NetWorkNativeManager.getInstanse().SetMode(netHandle, 2);
            NetWorkNativeManager.getInstanse().SetUrl(netHandle, request.getUrl());
            NetWorkNativeManager.getInstanse().SetTimeout(netHandle, request.getTimeout() > 0 ? request.getTimeout() : defaultTimeout);
            NetWorkNativeManager.getInstanse().SetConnectTimeout(netHandle, request.getConnectTimeout() > 0 ? request.getConnectTimeout() : defaultTimeout);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                NetWorkNativeManager.getInstanse().AddHeader(netHandle, header.getKey(), header.getValue());
            }
            // A non-empty jsonStr is sent as the whole body and the params map is then ignored.
            // Only a null or empty jsonStr falls back to the parameter pairs.
            if (request.getJsonStr() != null && !"".equals(request.getJsonStr())) {
                NetWorkNativeManager.getInstanse().SetCustomizeParamsStr(netHandle, request.getJsonStr());
            } else {
                for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
                    NetWorkNativeManager.getInstanse().SetParams(netHandle, param.getKey(), String.valueOf(param.getValue()));
                }

            }
            NetWorkNativeManager.getInstanse().execute(netHandle);

            // POSTFILE
        } else if (request.getMode().equals("POSTFILE")) {
            // POSTFILE builds a separate handle for every entry in the files map, all sharing one
            // callback. The callback can therefore be called once per file, and an empty map
            // starts nothing and never calls it.
            Map<String, Object> files = request.getFiles();
            for (Map.Entry<String, Object> entry : files.entrySet()) {
                String key = entry.getKey();
                // Each value must be a java.io.File. Any other type throws ClassCastException
                // partway through the loop, after the earlier files have already been started.
                File file = (File) entry.getValue();
                // A fresh ResultDispatcher per file keeps each handle's result tied to its own
                // dispatcher.
                long netHandle = NetWorkNativeManager.getInstanse().createRequest(new ResultDispatcher(callback, new StringResponseParser(), request));
                if (request.getAsyncFlag() != null && !request.getAsyncFlag().isEmpty()) {
                    if ("sync".equals(request.getAsyncFlag())) {
                        NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 0);
                    } else {
                        NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 1);
                    }
                }
                NetWorkNativeManager.getInstanse().SetMode(netHandle, 4);
                NetWorkNativeManager.getInstanse().SetUrl(netHandle, request.getUrl());
                NetWorkNativeManager.getInstanse().SetTimeout(netHandle, request.getTimeout() > 0 ? request.getTimeout() : defaultTimeout);
                NetWorkNativeManager.getInstanse().SetConnectTimeout(netHandle, request.getConnectTimeout() > 0 ? request.getConnectTimeout() : defaultTimeout);
                // In this branch the upload file's absolute path goes to SetStorageFile. Headers
                // and parameters are then repeated on every file's handle.
                NetWorkNativeManager.getInstanse().SetStorageFile(netHandle, file.getAbsolutePath());
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    NetWorkNativeManager.getInstanse().AddHeader(netHandle, header.getKey(), header.getValue());
                }
                for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
                    NetWorkNativeManager.getInstanse().SetParams(netHandle, param.getKey(), String.valueOf(param.getValue()));
                }
                NetWorkNativeManager.getInstanse().execute(netHandle);
            }


            // download
        } else if (request.getMode().equals("DOWNLOAD")) {
            // Only DOWNLOAD uses FileResponseParser. Every other branch parses the response as a
            // string.
            long netHandle = NetWorkNativeManager.getInstanse().createRequest(new ResultDispatcher(callback, new FileResponseParser(), request));
            if (request.getAsyncFlag() != null && !request.getAsyncFlag().isEmpty()) {
                if ("sync".equals(request.getAsyncFlag())) {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 0);
                } else {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 1);
                }
            }
            NetWorkNativeManager.getInstanse().SetMode(netHandle, 3);
            NetWorkNativeManager.getInstanse().SetUrl(netHandle, request.getUrl());
            NetWorkNativeManager.getInstanse().SetTimeout(netHandle, request.getTimeout() > 0 ? request.getTimeout() : defaultTimeout);
            NetWorkNativeManager.getInstanse().SetConnectTimeout(netHandle, request.getConnectTimeout() > 0 ? request.getConnectTimeout() : defaultTimeout);
            // The target directory and file name come straight from the request. This branch sends
            // no headers or parameters.
            NetWorkNativeManager.getInstanse().SetStorageFile(netHandle, request.getSaveFilePath());
            NetWorkNativeManager.getInstanse().SetStorageFileName(netHandle, request.getSaveFileName());
            NetWorkNativeManager.getInstanse().execute(netHandle);


            // delete
        } else if (request.getMode().equals("DELETE")) {
            long netHandle = NetWorkNativeManager.getInstanse().createRequest(new ResultDispatcher(callback, new StringResponseParser(), request));
            if (request.getAsyncFlag() != null && !request.getAsyncFlag().isEmpty()) {
                if ("sync".equals(request.getAsyncFlag())) {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 0);
                } else {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 1);
                }
            }
            // DELETE carries headers but no parameters or jsonStr body.
            NetWorkNativeManager.getInstanse().SetMode(netHandle, 5);
            NetWorkNativeManager.getInstanse().SetUrl(netHandle, request.getUrl());
            NetWorkNativeManager.getInstanse().SetTimeout(netHandle, request.getTimeout() > 0 ? request.getTimeout() : defaultTimeout);
            NetWorkNativeManager.getInstanse().SetConnectTimeout(netHandle, request.getConnectTimeout() > 0 ? request.getConnectTimeout() : defaultTimeout);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                NetWorkNativeManager.getInstanse().AddHeader(netHandle, header.getKey(), header.getValue());
            }
            NetWorkNativeManager.getInstanse().execute(netHandle);

            //PUT
        } else if (request.getMode().equals("PUT")) {
            long netHandle = NetWorkNativeManager.getInstanse().createRequest(new ResultDispatcher(callback, new StringResponseParser(), request));
            if (request.getAsyncFlag() != null && !request.getAsyncFlag().isEmpty()) {
                if ("sync".equals(request.getAsyncFlag())) {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 0);
                } else {
                    NetWorkNativeManager.getInstanse().SetSyncMode(netHandle, 1);
                }
            }
            // PUT follows the POSTJSON body rule below: a non-empty jsonStr wins, otherwise the
            // params map is sent.
            NetWorkNativeManager.getInstanse().SetMode(netHandle, 6);
            NetWorkNativeManager.getInstanse().SetUrl(netHandle, request.getUrl());
            NetWorkNativeManager.getInstanse().SetTimeout(netHandle, request.getTimeout() > 0 ? request.getTimeout() : defaultTimeout);
            NetWorkNativeManager.getInstanse().SetConnectTimeout(netHandle, request.getConnectTimeout() > 0 ? request.getConnectTimeout() : defaultTimeout);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                NetWorkNativeManager.getInstanse().AddHeader(netHandle, header.getKey(), header.getValue());
            }
            if (request.getJsonStr() != null && !"".equals(request.getJsonStr())) {
                NetWorkNativeManager.getInstanse().SetCustomizeParamsStr(netHandle, request.getJsonStr());
            } else {
                for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
                    NetWorkNativeManager.getInstanse().SetParams(netHandle, param.getKey(), String.valueOf(param.getValue()));
                }
            }
            NetWorkNativeManager.getInstanse().execute(netHandle);
        }
    }

    @Override
    public void setProxy(String proxy) {
        // A null or empty proxy returns early, so it cannot clear a proxy that was set before.
        if (proxy == null || proxy.isEmpty()) return;
        MLog.e("设置代理地址~~");
        NetWorkNativeManager.getInstanse().setProxy(proxy);
    }

    @Override
    public void release() {
        // Delegates to the native manager and keeps no state of its own, so the client itself has
        // nothing to reset.
        NetWorkNativeManager.getInstanse().release();
    }


    /**
     * result dispatcher
     */
    public class ResultDispatcher extends HttpEngine {
        /**
         * May be null. Every delivery path checks it before calling, so a null callback simply
         * drops results, errors and progress.
         */
        private Callback callback;
        /**
         * Applied only in onResult and only for accepted status codes. Failures reported through
         * onFailure bypass it.
         */
        private ResponseParser parser;
        /**
         * Read for the callback thread mode and for the log report, never changed.
         */
        private RequestParams request;

        public ResultDispatcher(Callback callback, ResponseParser parser, RequestParams request) {
            this.callback = callback;
            this.parser = parser;
            this.request = request;
        }

        /**
         * Passes zero for code and both timings, which printLog then leaves out, so the report
         * shows only the URL, the request details and the raw response.
         */
        public final void logResponse(final String url, final String response) {
            printLog(url, response, 0, 0, 0);
        }

        /**
         * Builds one multi-line report and sends it through a single MLog.d call. It returns at
         * once when debug is off, so the request getters are only read when logging is on.
         */
        public final void printLog(String url, String response, long code, double ct, double tt) {
            if (!NativeHttpClient.this.debug) return;
            StringBuilder info = new StringBuilder();
            info.append("[Request Detail]********************************\n");
            info.append("\nRequestDetails: " + url);
            info.append("\n");

            info.append("[Request Info]********************************\n");
            info.append("\turl: " + request.getUrl());
            info.append("\n");
            info.append("\tType: " + request.getMode());
            info.append("\n");
            // Only the read timeout is shown, using the same fallback to defaultTimeout as
            // execute. The connect timeout is not logged.
            info.append("\tTimeOut: " + (request.getTimeout() > 0 ? request.getTimeout() : defaultTimeout));
            info.append("\n");
            info.append("\tCallBackThread: " + request.getThreadMode().toString());
            info.append("\n");
            if (request.getHeaders() != null && request.getHeaders().size() > 0) {
                info.append("\tHeards: ");
                info.append("\n");
                for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                    info.append("\t\t" + entry.getKey() + "：" + entry.getValue());
                    info.append("\n");
                }
            }
            // A non-empty params map is logged in preference to jsonStr. jsonStr is shown only
            // when params are null or empty.
            if (request.getParams() != null && request.getParams().size() > 0) {
                info.append("\tParams: ");
                info.append("\n");
                for (Map.Entry<String, Object> entry : request.getParams().entrySet()) {
                    info.append("\t\t" + entry.getKey() + "：" + entry.getValue());
                    info.append("\n");
                }
            } else if (request.getJsonStr() != null && request.getJsonStr().length() > 0) {
                info.append("\tParams: ");
                info.append("\n");
                info.append("\t\t" + request.getJsonStr());
                info.append("\n");
            }
            info.append("\n");
            info.append("[Request Result]********************************\n");
            // Zero values are omitted, which keeps onFailure's placeholder zeros out of the log.
            if (code != 0) {
                info.append("\tResopnse Code: " + code);
                info.append("\n");
            }
            if (ct != 0) {
                info.append("\tConnect Times: " + ct);
                info.append("\n");
            }
            if (tt != 0) {
                info.append("\tTotle Times: " + tt);
                info.append("\n");
            }
            info.append("\tResponse: ");
            info.append("\n");
            info.append("\t\t" + response);
            MLog.d(info.toString());
        }

        @Override
        public void onFailure(final String url, final String response, final long code) {
            // 打印log
            logResponse(url, response);
            // Dispatcher code result
            if (request.getThreadMode() == HttpThreadMode.MAIN) {
                // For MAIN mode, delivery is queued to ThreadDispatcher and runs later. The
                // anonymous Runnable works only with the final parameters and the dispatcher's
                // fields.
                ThreadDispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(new Throwable(response), code);
                        }
                    }
                });

            } else {
                // In any other thread mode, onError runs on the same thread that called onFailure.
                if (callback != null) {
                    callback.onError(new Throwable(response), code);
                }
            }
        }

        @Override
        public void onResult(final String url, final String response, final long code, final double ct, final double tt) {
            // 打印log
            printLog(url, response, code, ct, tt);

            // switch thread
            if (request.getThreadMode() == HttpThreadMode.MAIN) {
                ThreadDispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            try {
                                // Only 200, 201, 204, 301, 302 and 304 are parsed and passed to
                                // onResponse. Example: 404 throws "request error code: 404" and
                                // reaches onError with code 404, while 302 is parsed like a
                                // success.
                                if (code == 200 || code == 201 || code == 204 || code == 301 || code == 302 || code == 304) {
                                    callback.onResponse(parser.parse(response), code, ct, tt);
                                } else {
                                    throw new Exception("request error code: " + code);
                                }
                            } catch (Throwable throwable) {
                                callback.onError(throwable, code);
                            }
                        }
                    }
                });

            } else {
                if (callback != null) {
                    try {
                        // Same status rule as the MAIN branch, but it runs on the thread that
                        // called onResult.
                        if (code == 200 || code == 201 || code == 204 || code == 301 || code == 302 || code == 304) {
                            callback.onResponse(parser.parse(response), code, ct, tt);
                        } else {
                            throw new Exception("request error code: " + code);
                        }
                    } catch (Throwable throwable) {
                        callback.onError(throwable, code);
                    }
                }
            }
        }

        @Override
        public void onProgress(final double total, final double percent) {
            if (request.getThreadMode() == HttpThreadMode.MAIN) {
                ThreadDispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // Progress is percent truncated to int, and the size is total
                            // truncated to long. Done is reported once percent reaches 100: for
                            // example, 99.9 gives progress 99 and not done, while 100.0 gives 100
                            // and done.
                            callback.onProgress(Double.valueOf(percent).intValue(), Double.valueOf(total).longValue(), percent > 0.0 && percent >= 100);
                        }
                    }
                });

            } else {
                if (callback != null) {
                    // Same conversion as the MAIN branch, done on the calling thread without
                    // queuing.
                    callback.onProgress(Double.valueOf(percent).intValue(), Double.valueOf(total).longValue(), percent > 0.0 && percent >= 100);
                }
            }
        }

        @Override
        public void setEnabled(final boolean isEnable) {
            if (request.getThreadMode() == HttpThreadMode.MAIN) {
                ThreadDispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            }
        }

    }


}

/*
 * Holds one process-wide HttpAdapterFactory and builds requests against it. Setup goes through
 * constructBuilder(): addHttpAdapterFactory then build() stores the factory in the singleton.
 * httpRequest() then hands out a RequestBuilder that copies the factory reference when it is
 * created, collects settings into its own RequestParams, and on execute passes them to the adapter
 * the factory returns. build() has to run before httpRequest(), because a builder made earlier
 * keeps a null factory.
 */
package com.pellarix.framework.http;

import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.callback.Callback;

import java.io.File;
import java.util.Map;
import java.util.Objects;

public class HttpManager {


    public HttpAdapterFactory adapterFactory = null;
    public ConstructBuilder builder = null;

    /**
     * Initialization-on-demand holder: instance is created when this class is first initialized,
     * which the JVM does once and thread-safely.
     */
    public static class HttpManagerHolder {

        public static final HttpManager instance = new HttpManager();

        public static HttpManager getInstance() {
            return instance;
        }
    }

    public static HttpManager getInstanse() {
        return HttpManagerHolder.getInstance();
    }

    private HttpManager() {

    }

    public static void bind(HttpManager self , HttpAdapterFactory adapterFactory , HttpAnalysisInterceptor httpAnalysisInterceptor) {
        self.setAdapterFactory(adapterFactory , httpAnalysisInterceptor);
    }

    public final void setAdapterFactory(HttpAdapterFactory adapterFactory , HttpAnalysisInterceptor httpAnalysisInterceptor) {
        this.adapterFactory = adapterFactory;
    }

    /**
     * Creates the builder on the first call and returns that same object afterwards, so a factory
     * added through one call is still there for a later build().
     */
    public ConstructBuilder constructBuilder() {
        if (builder == null) {
            builder = new ConstructBuilder();
        }
        return builder;
    }

    /**
     * Each call returns a separate builder with empty params. The factory is read now, so a
     * factory bound later by build() does not reach builders already handed out.
     */
    public RequestBuilder httpRequest() {
        return new RequestBuilder(adapterFactory , null);
    }


    public void release() {
        adapterFactory.getAdapter().release();
    }

    /**
     * Does nothing until a factory is bound; otherwise the proxy goes to whatever adapter
     * getAdapter() returns at this call.
     */
    public void setProxy(String proxy) {
        if (adapterFactory != null)
            adapterFactory.getAdapter().setProxy(proxy);
    }


    public static final class ConstructBuilder {
        public HttpAdapterFactory adapterFactory = null;

        private ConstructBuilder() {
        }

        public ConstructBuilder addHttpAdapterFactory(HttpAdapterFactory h) {
            adapterFactory = h;
            return this;
        }

        public ConstructBuilder addHttpAnalysisInterceptor(HttpAnalysisInterceptor i) {

            return this;
        }

        /**
         * Throws a NullPointerException with the given message if no factory was added. Calling it
         * again replaces the bound factory.
         */
        public void build() {
            Objects.requireNonNull(adapterFactory , "HttpAdapterFactory not null !");
            bind(HttpManager.getInstanse(), adapterFactory , null);
        }

    }

    public static final class RequestBuilder {

        public RequestParams params;
        public HttpAdapterFactory adapterFactory = null;

        public RequestBuilder(HttpAdapterFactory adapterFactory , HttpAnalysisInterceptor httpAnalysisInterceptor) {
            this.params = new RequestParams();
            this.adapterFactory = adapterFactory;
        }

        /**
         * Copy used by clone(): shares the factory but gets its own params maps, so entries added
         * to one builder do not reach the other.
         */
        public RequestBuilder(RequestBuilder requestBuilder) {
            this.adapterFactory = requestBuilder.adapterFactory;
            this.params = requestBuilder.params.clone();
        }


        /**
         * Skips null or empty maps. Keys already present are overwritten by the incoming values;
         * addHeaders and addFiles follow the same rule.
         */
        public RequestBuilder addParams(Map<String, String> params) {
            if (params != null && params.size() > 0) {
                this.params.getParams().putAll(params);
            }
            return this;
        }

        public RequestBuilder addHeaders(Map<String, String> headers) {
            if (headers != null && headers.size() > 0) {
                this.params.getHeaders().putAll(headers);
            }
            return this;
        }

        public RequestBuilder addFiles(Map<String, File> files) {
            if (files != null && files.size() > 0) {
                this.params.getFiles().putAll(files);
            }
            return this;
        }

        public RequestBuilder addParam(String key, String value) {
            this.params.getParams().put(key, value);
            return this;
        }


        public RequestBuilder addHeader(String key, String value) {
            this.params.getHeaders().put(key, value);
            return this;
        }


        public RequestBuilder addFile(String fileKey, File file) {
            this.params.getFiles().put(fileKey, file);
            return this;
        }

        public RequestBuilder addJsonStr(String jsonStr) {
            this.params.setJsonStr(jsonStr);
            return this;
        }

        public RequestBuilder url(String url) {
            this.params.setUrl(url);
            return this;
        }
        /**
         * Stores any mode string as given. The shortcut methods below store fixed values, and the
         * last call wins; for example, post().postJson() leaves POSTJSON.
         */
        public RequestBuilder mode(String mode){
            this.params.setMode(mode);
            return this;
        }

        public RequestBuilder get() {
            this.params.setMode("GET");
            return this;
        }

        public RequestBuilder post() {
            this.params.setMode("POST");
            return this;
        }

        public RequestBuilder downloadFile() {
            this.params.setMode("DOWNLOAD");
            return this;
        }

        public RequestBuilder saveFilePath(String filePath) {
            this.params.setSaveFilePath(filePath);
            return this;
        }

        public RequestBuilder setSaveFileName(String fileName) {
            this.params.setSaveFileName(fileName);
            return this;
        }

        public RequestBuilder delete() {
            this.params.setMode("DELETE");
            return this;
        }

        /**
         * Non-positive values are ignored and keep the earlier setting, which starts at 0 in
         * RequestParams. setTimeout below follows the same rule.
         */
        public RequestBuilder setConnectTimeout(int timeout) {
            if (timeout > 0)
                this.params.setConnectTimeout(timeout);
            return this;
        }

        public RequestBuilder setTimeout(int timeout) {
            if (timeout > 0)
                this.params.setTimeout(timeout);
            return this;
        }


        public RequestBuilder postJson() {
            this.params.setMode("POSTJSON");
            return this;
        }

        public RequestBuilder postFile() {
            this.params.setMode("POSTFILE");
            return this;
        }

        /**
         * Async() and Sync() only store a flag string; if neither is called, the flag stays null.
         */
        public RequestBuilder Async() {
            this.params.setAsyncFlag("async");
            return this;
        }

        public RequestBuilder Sync() {
            this.params.setAsyncFlag("sync");
            return this;
        }

        public RequestBuilder httpThreadMode(HttpThreadMode httpThreadMode) {
            this.params.setThreadMode(httpThreadMode);
            return this;
        }


        /**
         * Fetches the adapter from the factory on each call and hands it this builder's own params
         * object rather than a copy, so call clone() first to reuse a configured builder for
         * another request.
         */
        public void execute(Callback callback) {
            adapterFactory.getAdapter().execute(this.params  , callback);
        }


        public String getUrl(){
            return params.getUrl();
        }

        public HttpThreadMode getHttpThreadMode() {
            return params.getThreadMode();
        }

        /** Always return a new RequestBuilder*/
        @Override
        public RequestBuilder clone(){
            return new RequestBuilder(this);
        }

    }

}

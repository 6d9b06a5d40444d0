/*
 * Mutable container for one request's settings, filled by HttpManager.RequestBuilder and read by
 * the adapter that executes it. Fields are public and also reachable through plain accessors.
 * Unset strings stay null and numbers stay 0, the three maps start empty, and threadMode starts at
 * MAIN.
 */
package com.pellarix.framework.http;

import com.pellarix.framework.http.Enum.HttpThreadMode;

import java.util.HashMap;
import java.util.Map;

public class RequestParams implements Cloneable{


    public Map<String, Object> params =  new HashMap<String, Object>();
    public String url;
    public int timeout;
    public int connectTimeout;
    public int maxRetries;
    public String saveFilePath;
    public String saveFileName;
    public String mode;// e.g. GET, POST, DELETE, DOWNLOAD, POSTJSON, POSTFILE
    public String asyncFlag;
    public String jsonStr;

    public Map<String, String> headers = new HashMap<String, String>();
    public Map<String, Object> files = new HashMap<String, Object>();
    /**
     * Default kept when the builder's httpThreadMode is never called.
     */
    public HttpThreadMode threadMode = HttpThreadMode.MAIN;

    public Map<String, Object> getParams() {
        return params;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSaveFileName() {
        return saveFileName;
    }

    public void setSaveFileName(String saveFileName) {
        this.saveFileName = saveFileName;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getAsyncFlag() {
        return asyncFlag;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setAsyncFlag(String asyncFlag) {
        this.asyncFlag = asyncFlag;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Map<String, Object> getFiles() {
        return files;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public HttpThreadMode getThreadMode() {
        return threadMode;
    }

    public String getMode() {
        return mode;
    }

    public void setThreadMode(HttpThreadMode threadMode) {
        this.threadMode = threadMode;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map show up in
     * these params.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public RequestParams clone() {
        try {
            RequestParams cp = (RequestParams) super.clone();
            cp.params = new HashMap<>(this.params);
            cp.headers = new HashMap<>(this.headers);
            cp.files = new HashMap<>(this.files);
            return cp;
        }catch (CloneNotSupportedException e){
            throw new AssertionError();
        }
    }


}

package http.engine;

/**
 * Receives what happens to one native request: the progress of a download, then either the result
 * once a status came back or the failure of the exchange.
 */
public abstract class HttpEngine {

    /**
     * Download progress
     * @param total the total size in bytes
     * @param percent the share done, from 0 to 100
     */
    public abstract void onProgress(double total, double percent);


    /**
     * The exchange failed
     * @param url the request url
     * @param message the failure
     * @param code the failure code
     */
    public abstract void onFailure(String url, String message, long code);


    /**
     * A status came back
     * @param url the request url
     * @param response the response body
     * @param code the HTTP status code
     * @param connectTime the connect time in ms
     * @param totalTime the total time in ms
     */
    public abstract void onResult(String url, String response, long code,
                                  double connectTime, double totalTime);


    /**
     * Enable or disable
     * @param flag whether enabled
     */
    public abstract void setEnabled(boolean flag);

}

/*
 * Sends HTTP requests, file downloads and multipart uploads over HttpURLConnection and reports
 * each outcome to a Callback. The asynchronous entry points (post, postJson, get, upload,
 * downloadAsync) each hand one task to the shared executor; the task goes through a static bridge
 * to a blocking worker (request, downloadFile or uploadMultipart) that runs entirely on the pool
 * thread. request and downloadFile deliver results either directly on that thread or through
 * ThreadDispatcher when the params ask for HttpThreadMode.MAIN, while uploadMultipart always calls
 * back directly. Each failure stage is reported with its own negative code, and logRequest writes
 * a summary through MLog only when debug is on.
 */
package http;

import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.callback.Callback;
import com.pellarix.framework.http.RequestParams;
import com.pellarix.framework.http.ThreadDispatcher;
import com.pellarix.framework.log.MLog;
import nativehttp.StringResponseParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class HttpRequester {
    /**
     * Built once when the class loads and installed only by downloadFile, and only on connections
     * whose URL starts with "https"; request and uploadMultipart keep the connection's default
     * verifier.
     */
    public static HostnameVerifier hostnameVerifier = createHostnameVerifier();
    /**
     * Defaults to false, so logRequest does nothing until setDebug(true) is called.
     */
    public boolean                 debugEnabled;
    /**
     * Every asynchronous method submits exactly one task here; with a fixed pool of 100 threads,
     * at most 100 transfers run at once and any further tasks wait in the pool's queue.
     */
    public ExecutorService         executor = Executors.newFixedThreadPool(100);
    public static String[]         names = new String[0];
    
    // Static bridges used by the worker runnables
    public static void doRequest(final HttpRequester requester, final RequestParams params, final String requestMethod, final Callback callback) {
        requester.request(params, requestMethod, callback);
    }
    
    public static void runDownload(final HttpRequester requester, final RequestParams params, final String path, final Callback callback) {
        requester.downloadFile(params, path, callback);
    }
    
    public static byte[] readFileBytes(final HttpRequester requester, final File file) {
        return requester.readBytes(file);
    }
    
    public static void doUpload(final HttpRequester requester, final String url, final String fileName, final Map fields, final Map headers, final byte[] fileBytes, final int connectTimeout, final int readTimeout, final Callback callback) {
        requester.uploadMultipart(url, fileName, fields, headers, fileBytes, connectTimeout, readTimeout, callback);
    }
    
    /**
     * Returns at once; the request runs on a pool thread, and any params are written as a form
     * body built by buildQuery without URL-encoding.
     */
    public void post(final RequestParams params, final Callback callback) {
        this.executor.execute(new Runnable() {
            public void run() {
                doRequest(HttpRequester.this, params, "POST", callback);
            }
        });
    }
    
    public void postJson(final RequestParams params, final Callback callback) {
        this.executor.execute(new Runnable() {
            public void run() {
                // Changes the caller's RequestParams in place: the header map gains or overwrites
                // a Content-Type entry, so reusing the same params object for a later form post
                // still carries the JSON content type.
                if (params.getHeaders() == null) {
                    final Map<String, String> map = new HashMap<String, String>();
                    map.put("Content-Type", "application/json");
                    params.headers = map;
                } else {
                    params.getHeaders().put("Content-Type", "application/json");
                }
                if (params.getParams() != null && params.getParams().size() > 0) {
                    final JSONObject jsonObject = new JSONObject();
                    // Entries for which JSONObject.put throws are dropped silently, so the JSON
                    // can hold fewer keys than the params map; key order in the output follows
                    // JSONObject, not the map.
                    for (final Map.Entry<String, Object> entry : params.getParams().entrySet()) {
                        try {
                            jsonObject.put(entry.getKey(), entry.getValue());
                        }
                        catch (Exception ex) {}
                    }
                    // request() prefers params over jsonStr, so params must be cleared or the
                    // form-encoded text would be sent instead of the JSON. For example, params
                    // {a=1} become the body {"a":1}. When params are null or empty, any jsonStr
                    // already set is sent unchanged.
                    params.setJsonStr(jsonObject.toString());
                    params.setParams(null);
                }
                doRequest(HttpRequester.this, params, "POST", callback);
            }
        });
    }
    
    /**
     * Params are not appended to the URL; when present, request() writes them as a request body
     * exactly as it does for POST.
     */
    public void get(final RequestParams params, final Callback callback) {
        this.executor.execute(new Runnable() {
            public void run() {
                doRequest(HttpRequester.this, params, "GET", callback);
            }
        });
    }
    
    /**
     * The URL, timeouts and headers come only from url, connectTimeout, readTimeout and headers.
     */
    public void upload(final RequestParams params, final String url, final String fileName, final Map<String, Object> fields, final Map<String, String> headers, final File file, final int connectTimeout, final int readTimeout, final Callback callback) {
        this.executor.execute(new Runnable() {
            public void run() {
                // The whole file is read into memory on the pool thread before the connection
                // opens. If readBytes fails it returns null, and writing that null array inside
                // uploadMultipart throws, which is reported as -3033.
                doUpload(HttpRequester.this, url, fileName, fields, headers, readFileBytes(HttpRequester.this, file), connectTimeout, readTimeout, callback);
            }
        });
    }
    
    public void downloadAsync(final RequestParams params, final String filePath, final Callback callback) {
        this.executor.execute(new Runnable() {
            public void run() {
                runDownload(HttpRequester.this, params, filePath, callback);
            }
        });
    }
    
    /**
     * Holder is initialised on the first call, and JVM class initialisation guarantees its static
     * block runs once even when several threads call this together.
     */
    public static HttpRequester getInstance() {
        return Holder.getInstance();
    }
    
    /**
     * Blocking worker behind post, postJson and get. A 200 response is read fully, decoded to a
     * String and passed through StringResponseParser. Any other status becomes an onError carrying
     * that status, exceptions raised while connecting or reading become -1011, and a failure while
     * closing the streams becomes -2022. A -2022 can therefore arrive after onResponse has already
     * run.
     */
    public final void request(final RequestParams params, final String requestMethod, final Callback callback) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            final URL url = new URL(params.getUrl());
            httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setRequestMethod(requestMethod);
            // Zero selects the 5000 ms default, so a timeout of 0 yields 5000 and 3000 yields
            // 3000. A negative value makes setConnectTimeout or setReadTimeout throw
            // IllegalArgumentException, which is reported as -1011.
            httpURLConnection.setConnectTimeout((params.getConnectTimeout() == 0) ? 5000 : params.getConnectTimeout());
            httpURLConnection.setReadTimeout((params.getTimeout() != 0) ? params.getTimeout() : 5000);
            // These defaults are set before the caller's headers. addRequestProperty adds rather
            // than replaces, so a caller's User-Agent or Charset header is sent in addition to
            // these values.
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0;");
            httpURLConnection.setRequestProperty("Accept-Language", "zh-CN");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            if (params.getHeaders() != null) {
                for (final String key : params.getHeaders().keySet()) {
                    httpURLConnection.addRequestProperty(key, params.getHeaders().get(key));
                }
            }
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            // Params win over jsonStr; buildQuery is called with encode false, so {a=1, b=x y} is
            // written as the raw text "a=1&b=x y".
            String query = null;
            if (params.getParams() != null && params.getParams().size() > 0) {
                query = this.buildQuery(params.getParams(), false);
            }
            else if (params.getJsonStr() != null && !params.getJsonStr().isEmpty()) {
                query = params.getJsonStr();
            }
            // getOutputStream opens the connection itself, so the body is fully written and closed
            // first, and the later connect() call is ignored because the connection is already
            // open.
            if (query != null && !query.isEmpty()) {
                httpURLConnection.setDoOutput(true);
                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
                outputStreamWriter.write(query);
                outputStreamWriter.flush();
                outputStreamWriter.close();
            }
            httpURLConnection.connect();
            httpURLConnection.getContentLength();
            // The status is fetched once for the callbacks; the second getResponseCode call on the
            // next line returns the same cached value.
            final long resopnseCode = httpURLConnection.getResponseCode();
            if (httpURLConnection.getResponseCode() == 200) {
                inputStream = httpURLConnection.getInputStream();
                byteArrayOutputStream = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                // ByteArrayOutputStream.toString() decodes with the platform default charset, not
                // the UTF-8 used for the request body.
                final String responseText = byteArrayOutputStream.toString();
                this.logRequest(params, responseText, resopnseCode, 0.0, 0.0);
                // With MAIN mode, a failure in parsing or in onResponse is caught inside the
                // posted runnable and reported with the HTTP status. On the direct path, the same
                // failure propagates to the outer catch and is reported as -1011.
                if (params.getThreadMode() == HttpThreadMode.MAIN) {
                    ThreadDispatcher.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                try {
                                    callback.onResponse(new StringResponseParser().parse(responseText), resopnseCode, 0.0, 0.0);
                                }
                                catch (Exception ex) {
                                    callback.onError(ex, resopnseCode);
                                }
                            }
                        }
                    });
                }
                else if (callback != null) {
                    callback.onResponse(new StringResponseParser().parse(responseText), resopnseCode, 0.0, 0.0);
                }
            }
            else {
                // Every status other than 200 takes this branch, including 201 and 204. A 204
                // response is therefore reported to onError with a message ending " code:204".
                this.logRequest(params, "\u8bf7\u6c42\u5931\u8d25", httpURLConnection.getResponseCode(), 0.0, 0.0);
                if (params.getThreadMode() == HttpThreadMode.MAIN) {
                    ThreadDispatcher.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(new Throwable("\u8bf7\u6c42\u5931\u8d25 code:" + resopnseCode), resopnseCode);
                            }
                        }
                    });
                }
                else if (callback != null) {
                    callback.onError(new Throwable("\u8bf7\u6c42\u5931\u8d25 code:" + resopnseCode), resopnseCode);
                }
            }
        }
        catch (Exception ex) {
            if (callback != null) {
                // Covers a malformed URL, connect or read timeouts, I/O errors, and exceptions
                // thrown by a callback that ran on the pool thread.
                callback.onError(ex, -1011L);
            }
        }
        finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex2) {
                if (callback != null) {
                    callback.onError(ex2, -2022L);
                }
            }
        }
    }
    
    /**
     * Blocking worker behind downloadAsync. It streams a 200 response body into filePath, posting
     * rate-limited progress events along the way. It then delivers the File to onResponse, or to
     * onError with the status for any other code. Exceptions before the body is read are reported
     * as -5055.
     */
    public final void downloadFile(final RequestParams params, final String filePath, final Callback callback) {
        HttpURLConnection httpsURLConnection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            final URL url = new URL(params.getUrl());
            httpsURLConnection = (HttpURLConnection)url.openConnection();
            // The prefix test is case-sensitive. For "https" URLs a second connection object is
            // opened and cast so the static hostnameVerifier can be set; the object opened first
            // is replaced before use.
            if (params.getUrl().startsWith("https")) {
                httpsURLConnection = (HttpsURLConnection)url.openConnection();
                ((HttpsURLConnection)httpsURLConnection).setHostnameVerifier(HttpRequester.hostnameVerifier);
            }
            httpsURLConnection.setRequestMethod("GET");
            // Downloads default to 60000 ms for both timeouts when the params hold 0, instead of
            // the 5000 ms used by request().
            httpsURLConnection.setConnectTimeout((params.getConnectTimeout() == 0) ? 60000 : params.getConnectTimeout());
            httpsURLConnection.setReadTimeout((params.getTimeout() != 0) ? params.getTimeout() : 60000);
            httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
            // Asks for an unencoded body, so the bytes counted in the loop are on the same scale
            // as the Content-Length used for percentages.
            httpsURLConnection.setRequestProperty("Accept-Encoding", "identity");
            httpsURLConnection.setRequestProperty("Charset", "UTF-8");
            if (params.getHeaders() != null) {
                for (final String key : params.getHeaders().keySet()) {
                    httpsURLConnection.addRequestProperty(key, params.getHeaders().get(key));
                }
            }
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.connect();
            final int resopnseCode = httpsURLConnection.getResponseCode();
            if (resopnseCode == 200) {
                try {
                    // getContentLength returns -1 when the length is unknown or larger than
                    // Integer.MAX_VALUE; the contentLength > 0 check below then disables progress
                    // events.
                    final int contentLength = httpsURLConnection.getContentLength();
                    final File file = new File(filePath);
                    // A path with no parent directory gives a null getParentFile() and a
                    // NullPointerException here, reported as -4045. The mkdirs result is not
                    // checked, so a failure to create directories shows up when the
                    // FileOutputStream is opened.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    inputStream = httpsURLConnection.getInputStream();
                    // FileOutputStream truncates an existing file at this path before the new
                    // bytes are written.
                    fileOutputStream = new FileOutputStream(file);
                    final byte[] buffer = new byte[1024];
                    long downloaded = 0L;
                    long lastProgressTime = System.currentTimeMillis();
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        final long now = System.currentTimeMillis();
                        downloaded += read;
                        fileOutputStream.write(buffer, 0, read);
                        // Progress is posted at most once per second and always on the main
                        // thread, whatever the thread mode. A transfer shorter than a second, or
                        // one without a Content-Length, produces no progress event.
                        if (contentLength > 0 && now - lastProgressTime >= 1000L) {
                            lastProgressTime = now;
                            // Integer percentage of the bytes received so far: 512000 of 2048000
                            // gives 100 * 512000 / 2048000 = 25.
                            final long percent = 100L * downloaded / contentLength;
                            ThreadDispatcher.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        // The last argument is true only when the posted percent
                                        // has reached 100. Because events are rate-limited and
                                        // emitted only inside the loop, a final 100% event is not
                                        // guaranteed before onResponse.
                                        callback.onProgress((int)percent, contentLength, percent >= 100L);
                                    }
                                }
                            });
                        }
                    }
                    // The logged response text is empty for downloads, since the body went to the
                    // file.
                    this.logRequest(params, "", resopnseCode, 0.0, 0.0);
                    if (params.getThreadMode() == HttpThreadMode.MAIN) {
                        ThreadDispatcher.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    try {
                                        // A failure in onResponse is caught here with -4044 on the
                                        // MAIN path. On the direct path, the same failure reaches
                                        // the catch below and is reported as -4045.
                                        callback.onResponse(file, resopnseCode, 0.0, 0.0);
                                    }
                                    catch (Exception ex) {
                                        callback.onError(ex, -4044L);
                                    }
                                }
                            }
                        });
                    }
                    else if (callback != null) {
                        callback.onResponse(file, resopnseCode, 0.0, 0.0);
                    }
                }
                catch (Exception ex) {
                    if (callback != null) {
                        // Failures while creating or writing the file are reported with -4045.
                        callback.onError(ex, -4045L);
                    }
                }
                finally {
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                    catch (IOException ex3) {
                        if (callback != null) {
                            // Closing failures are reported separately as -5045 and can follow a
                            // successful onResponse on the direct path.
                            callback.onError(ex3, -5045L);
                        }
                    }
                }
            }
            else {
                // Handled exactly as in request(): the fixed text is logged, and onError receives
                // the status both as the code and in the message.
                this.logRequest(params, "\u8bf7\u6c42\u5931\u8d25", httpsURLConnection.getResponseCode(), 0.0, 0.0);
                if (params.getThreadMode() == HttpThreadMode.MAIN) {
                    ThreadDispatcher.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(new Throwable("\u8bf7\u6c42\u5931\u8d25 code:" + resopnseCode), resopnseCode);
                            }
                        }
                    });
                }
                else if (callback != null) {
                    callback.onError(new Throwable("\u8bf7\u6c42\u5931\u8d25 code:" + resopnseCode), resopnseCode);
                }
            }
        }
        catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex, -5055L);
            }
        }
    }
    
    /**
     * Blocking worker behind upload. It streams a multipart/form-data body straight into the
     * connection: one part for each field, then a single file part. The response body comes back
     * as text through StringResponseParser, and any exception, including one thrown by onResponse,
     * is reported as -3033. No thread mode is consulted, so the callback always runs on the pool
     * thread.
     */
    public final void uploadMultipart(final String url, final String fileName, final Map<String, Object> fields, final Map<String, String> headers, final byte[] fileBytes, final int connectTimeout, final int readTimeout, final Callback callback) {
        try {
            // The boundary is "=========" followed by the current millisecond count, so it changes
            // with each call but is not checked against the file or field content.
            final String boundary = String.format("=========%s", System.currentTimeMillis());
            // Proxy.NO_PROXY makes the upload connect directly, ignoring any system proxy settings
            // that request() and downloadFile() would follow.
            final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(url).openConnection(Proxy.NO_PROXY);
            httpURLConnection.setRequestMethod("POST");
            // Zero selects the defaults of 10000 ms to connect and 30000 ms to read.
            httpURLConnection.setConnectTimeout((connectTimeout == 0) ? 10000 : connectTimeout);
            httpURLConnection.setReadTimeout((readTimeout == 0) ? 30000 : readTimeout);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charsert", "UTF-8");
            // Caller headers below are added with addRequestProperty, so a caller's Content-Type
            // is sent alongside this one instead of replacing it.
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (headers != null) {
                for (final String key : headers.keySet()) {
                    httpURLConnection.addRequestProperty(key, headers.get(key));
                }
            }
            final DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            final byte[] boundaryLine = ("--" + boundary + "\r\n").getBytes();
            if (fields != null && fields.size() > 0) {
                for (final Map.Entry<String, Object> entry : fields.entrySet()) {
                    // Each field becomes one part, with the value formatted through %s. For
                    // example, {id=7} is written as "--B\r\nContent-Disposition: form-data;
                    // name=\"id\"\r\n\r\n7\r\n", where B is the boundary. getBytes() uses the
                    // platform default charset.
                    final byte[] fieldPart = String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", entry.getKey(), entry.getValue()).getBytes();
                    dataOutputStream.write(boundaryLine);
                    dataOutputStream.write(fieldPart);
                }
            }
            // The file part always uses the form name "file"; fileName is inserted as given,
            // without escaping quotes.
            final String fileDisposition = "Content-Disposition: form-data;name=\"file\";filename=\"" + fileName + "\"\r\n";
            dataOutputStream.write(("--" + boundary + "\r\n" + fileDisposition + "Content-Type:application/octet-stream\r\n\r\n").getBytes());
            dataOutputStream.write(fileBytes);
            dataOutputStream.write("\r\n".getBytes());
            // The closing delimiter "--" + boundary + "--" ends the body; the file bytes are
            // followed by CRLF first so the delimiter starts on its own line.
            dataOutputStream.write(("--" + boundary + "--\r\n").getBytes());
            dataOutputStream.flush();
            dataOutputStream.close();
            final StringBuffer sb = new StringBuffer();
            // For error statuses getInputStream throws IOException, so such uploads end in onError
            // with -3033 rather than an onResponse carrying the status. readLine strips line
            // breaks, so multi-line bodies are joined without separators.
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            while (true) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            bufferedReader.close();
            if (callback != null) {
                // This getResponseCode call returns the status already received while the body was
                // read.
                callback.onResponse(new StringResponseParser().parse(sb.toString()), httpURLConnection.getResponseCode(), 0.0, 0.0);
            }
        }
        catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex, -3033L);
            }
        }
    }
    
    /**
     * Reads the whole file into one array in 1024-byte chunks. On any exception it prints the
     * stack trace and returns null, which callers receive in place of the data.
     */
    public final byte[] readBytes(final File file) {
        try {
            final FileInputStream inStream = new FileInputStream(file);
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
            final byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            inStream.close();
            final byte[] data = outStream.toByteArray();
            outStream.close();
            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns null for a null or empty map, or if encoding throws. Entries are joined in the map's
     * own key iteration order, and a null value is written as the text "null".
     */
    public final String buildQuery(final Map<String, Object> map, final boolean encode) {
        if (map != null) {
            try {
                if (map.size() >= 1) {
                    final StringBuilder sb = new StringBuilder();
                    // first is 1 only before the first entry, so '&' goes between entries and never
                    // in front.
                    int first = 1;
                    for (final String key : map.keySet()) {
                        if (first != 0) {
                            first = 0;
                        }
                        else {
                            sb.append("&");
                        }
                        String value = String.valueOf(map.get(key));
                        String name = key;
                        // With encode true, URLEncoder applies form encoding to both name and
                        // value, so "x y" becomes "x+y" and "a&b" becomes "a%26b"; without it,
                        // such characters would break the key=value&... structure.
                        if (encode) {
                            name = URLEncoder.encode(name, "UTF-8");
                            value = URLEncoder.encode(value, "UTF-8");
                        }
                        sb.append(name).append("=").append(value);
                    }
                    return sb.toString();
                }
            }
            catch (Exception ex) {}
        }
        return null;
    }
    
    /**
     * The returned verifier looks up HttpsURLConnection.getDefaultHostnameVerifier() on every
     * verify call, so a default set later still applies to downloads.
     */
    public static final HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(final String host, final SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
            }
        };
    }
    
    public void setDebug(final boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }
    
    /**
     * Builds one multi-line report and passes it to MLog.d. Every caller shown passes 0.0 for both
     * timing values, so the timing lines are always omitted, and a response code of 0 is also left
     * out.
     */
    public final void logRequest(final RequestParams params, final String response, final long resopnseCode, final double connectTimes, final double totleTime) {
        if (!this.debugEnabled) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("[Request Info]********************************\n");
        sb.append("\turl: " + params.getUrl());
        sb.append("\n");
        sb.append("\tType: " + params.getMode());
        sb.append("\n");
        // A non-positive timeout is shown as 5000 here.
        sb.append("\tTimeOut: " + ((params.getTimeout() <= 0) ? 5000 : params.getTimeout()));
        sb.append("\n");
        sb.append("\tCallBackThread: " + params.getThreadMode().toString());
        sb.append("\n");
        if (params.getHeaders() != null && params.getHeaders().size() > 0) {
            sb.append("\tHeards: \n");
            for (final Map.Entry<String, String> entry : params.getHeaders().entrySet()) {
                sb.append("\t\t" + entry.getKey() + "\uff1a" + entry.getValue());
                sb.append("\n");
            }
        }
        if (params.getParams() != null && params.getParams().size() > 0) {
            sb.append("\tParams: \n");
            for (final Map.Entry<String, Object> entry2 : params.getParams().entrySet()) {
                sb.append("\t\t" + entry2.getKey() + "\uff1a" + entry2.getValue());
                sb.append("\n");
            }
        }
        sb.append("\n");
        sb.append("[Request Result]********************************\n");
        if (resopnseCode != 0L) {
            sb.append("\tResopnse Code: " + resopnseCode);
            sb.append("\n");
        }
        if (connectTimes != 0.0) {
            sb.append("\tConnect Times: " + connectTimes);
            sb.append("\n");
        }
        if (totleTime != 0.0) {
            sb.append("\tTotle Times: " + totleTime);
            sb.append("\n");
        }
        sb.append("\tResponse: \n");
        // The response text is the decoded body for request(), an empty string for downloads, and
        // the fixed failure text for non-200 statuses.
        sb.append("\t\t" + response);
        MLog.d(sb.toString());
    }
    
    /**
     * Holds the shared instance returned by getInstance. The constructor stays public, so other
     * HttpRequester objects can still be created separately, each with its own pool of 100
     * threads.
     */
    public static class Holder
    {
        public static final HttpRequester INSTANCE;
        
        public static HttpRequester getInstance() {
            return Holder.INSTANCE;
        }
        
        static {
            // Runs during Holder's class initialisation, which happens on first access, so the
            // instance and its executor are created only when getInstance is first used.
            INSTANCE = new HttpRequester();
        }
    }
}

/*
 * Turns framework request parameters into calls on the shared HttpRequester singleton, picking the
 * call from the request's mode string. The constructor sets the singleton's debug flag, so every
 * dispatcher shares it. Execute runs one call per request, but one per file for uploads. Release
 * and proxy setting do nothing here.
 */
package http;

import com.pellarix.framework.http.callback.Callback;
import com.pellarix.framework.http.HttpAdapter;
import com.pellarix.framework.http.RequestParams;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class RequestDispatcher implements HttpAdapter {


    /**
     * The last dispatcher constructed sets the debug flag for all users of the singleton.
     */
    public RequestDispatcher(boolean isDebug) {
        HttpRequester.getInstance().setDebug(isDebug);
    }

    @Override
    public void execute(RequestParams requestParams, Callback callback) {
        // An unmatched mode makes no call, so the callback is not invoked.
        if (requestParams.getMode().equals("GET")) {
            HttpRequester.getInstance().get(requestParams, callback);
        } else if (requestParams.getMode().equals("POST")) {
            HttpRequester.getInstance().post(requestParams, callback);
        } else if (requestParams.getMode().equals("POSTJSON")) {
            HttpRequester.getInstance().postJson(requestParams, callback);
        } else if (requestParams.getMode().equals("POSTFILE")) {
            Map<String, Object> mapFiles = requestParams.getFiles();
            Iterator iterator = mapFiles.entrySet().iterator();
            // An empty file map sends nothing; each value must be a File or the cast throws.
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
                String key = entry.getKey();
                File file = (File) entry.getValue();
                HttpRequester.getInstance().upload(requestParams, requestParams.getUrl(), key, requestParams.getParams(), requestParams.getHeaders(), file,
                        requestParams.getConnectTimeout(), requestParams.getTimeout(), callback);
            }
        } else if (requestParams.getMode().equals("DOWNLOAD")) {
            String folder = requestParams.getSaveFilePath();
            String filePath;
            // A blank, null or literal "null" name leaves the folder as the path; folder "/tmp"
            // and name "a.zip" give "/tmp/a.zip" on Unix.
            if (requestParams.getSaveFileName() == null || requestParams.getSaveFileName().length() <= 0 ||
                    "null".equals(requestParams.getSaveFileName())) {
                filePath = folder;
            } else {
                filePath = folder + File.separator + requestParams.getSaveFileName();
            }
            HttpRequester.getInstance().downloadFile(requestParams, filePath, callback);
        }

    }

    @Override
    public void release() {

    }

    @Override
    public void setProxy(String ip) {

    }
}

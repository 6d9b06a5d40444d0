/*
 * Sends HTTP requests through backup domains when the primary host cannot be used, through one
 * shared instance. setBackupDomains parses the configured JSON lists into two concurrent sets and
 * sets the switch. For config requests with racing enabled, every backup domain is probed in
 * parallel, and the first responder's domain is swapped into the original request, which is then
 * re-sent. Business requests first go to the last winning business domain, and race only after a
 * failure; the winner then trades places with the original host in the set. The winning domains
 * live in fields that later calls read.
 */
package com.melleria.base.http;

import android.os.Handler;
import android.os.Looper;

import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.Callback;
import com.pellarix.framework.http.callback.FileCallback;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpNetHelper {
    /**
     * Defaults to on, but nothing races until a config call fills a domain set.
     */
    private boolean mIsOpen = true;// 主开关，用于控制是否开启多域名访问的功能，默认开启
    /**
     * True only after a config whose switch was "1"; setIsOpen is ignored while this is false.
     */
    private boolean mIsSupportControl;// 是否云控了该功能
    /**
     * Written by the business race and swapped into every later business URL before it is sent, so
     * requests stay on the last winner.
     */
    private String mMasterNetForBusiness;// 上次选择成功的主域名,业务
    /**
     * Written by the config race and read right after that race to rewrite the request URL.
     */
    private String mMasterNetForConfig;// 上次选择成功的主域名,sdkconfig
    /**
     * Concurrent sets, because racing worker threads iterate them, and the business race removes
     * and adds entries while other code may read them.
     */
    private Set<String> mSdkConfigBackupDomains = new CopyOnWriteArraySet<>();//sdkconfig备份域名
    private Set<String> mBusinessBackupDomains = new CopyOnWriteArraySet<>();//业务备份域名
    /**
     * Each race submits one task per domain, and async races add one more task, so a cached pool
     * creates threads as needed and reuses idle ones.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();

    /**
     * Holder idiom: the instance is built on the first getInstance call, with JVM class
     * initialisation making that thread-safe.
     */
    private static class HttpNetHelperHolder {
        private static final HttpNetHelper INSTANCE = new HttpNetHelper();
    }

    public static HttpNetHelper getInstance() {
        return HttpNetHelperHolder.INSTANCE;
    }

    private HttpNetHelper() {
    }

    /**
     * 设置域名
     * @param models 备份域名配置，域名列表为json字符串
     */
    public void setBackupDomains(BackupDomainsModel models) {
        if (models != null) {
            // Both flags get the same value, so a config switch of "1" also lets setIsOpen change
            // mIsOpen later.
            mIsOpen = mIsSupportControl = models.getOpenSwitch().equals("1");
            // A null or empty string leaves the previous config domain set unchanged.
            if (models.getSdkConfigBackupDomains() != null && models.getSdkConfigBackupDomains().length() > 0) {
                try {
                    // Parsed with Gson as a raw List; a parse error is only logged and the old set
                    // is kept, while a non-empty result replaces the whole set.
                    List<String> sdkList = GsonUtil.fromJson(models.getSdkConfigBackupDomains(), List.class);
                    if (sdkList != null && sdkList.size() > 0) {
                        mSdkConfigBackupDomains.clear();
                        mSdkConfigBackupDomains.addAll(sdkList);
                    }
                } catch (Exception e) {
                    MLog.e(e);
                }
            }
            if (models.getBusinessBackupDomains() != null && models.getBusinessBackupDomains().length() > 0) {
                try {
                    List<String> businessList = GsonUtil.fromJson(models.getBusinessBackupDomains(), List.class);
                    if (businessList != null && businessList.size() > 0) {
                        mBusinessBackupDomains.clear();
                        mBusinessBackupDomains.addAll(businessList);
                    }
                } catch (Exception e) {
                    MLog.e(e);
                }
            }
        }
    }

    /**
     * 设置开关
     * @param isOpen
     */
    public void setIsOpen(boolean isOpen) {
        // Only honoured when the last config switch was "1", so a caller cannot turn racing back
        // on after the config turned it off.
        if (mIsSupportControl) {
            mIsOpen = isOpen;
        }
    }


    /**
     * 设置sdkconfig备份域名竞速 url配置的都是域名，因此请求的时候自动替换
     *
     * @param request
     * @param callback
     */
    public void supportBackupDomainsRequestForSdkConfig(HttpManager.RequestBuilder request, final Callback callback) {
        // Defaults to async, so the blocking race runs on the executor instead of the caller's
        // thread.
        supportBackupDomainsRequestForSdkConfig(true, request, callback);
    }


    /**
     * 设置sdkconfig备份域名竞速 url配置的都是域名，因此请求的时候自动替换
     *
     * @param request
     * @param callback
     */
    public void supportBackupDomainsRequestForSdkConfig(boolean async, HttpManager.RequestBuilder request, final Callback callback) {
        // Racing needs at least one config backup domain and the switch on; otherwise the request
        // goes to its original URL unchanged.
        if (!(mSdkConfigBackupDomains == null || mSdkConfigBackupDomains.isEmpty()) && mIsOpen) {
            //需要自动进行域名竞速(mIsOpen是云控开关)
            if (async) { // 异步线程发起竞速请求，-> 后台竞速获取可用的备份域名， -> 成功回调终如，失败回调终如
                // The race waits on a latch until a winner is found or every probe has failed;
                // synchronous mode blocks the calling thread for that whole time.
                mExecutorService.execute(() -> raceForBackupDomains(mSdkConfigBackupDomains, request, callback));
            } else { // 当前线程发起竞速请求，-> 后台竞速获取可用的备份域名， -> 成功回调终如，失败回调终如
                raceForBackupDomains(mSdkConfigBackupDomains, request, callback);
            }
        } else {
            // 不开启竞速， 从原始api请求数据
            if (callback instanceof FileCallback) {
                request.execute(new FileCallback() {
                    @Override
                    public void onError(Throwable exception, long code) {
                        callback.onError(exception, code);
                    }

                    @Override
                    public void onResponse(File response, long taskId, double result, double totalResult) {
                        callback.onResponse(response, taskId, result, totalResult);
                    }

                    @Override
                    public void onProgress(int value, long max, boolean done) {
                        callback.onProgress(value, max, done);
                    }
                });
            } else if (callback instanceof StringCallback) {
                request.execute(new StringCallback() {
                    @Override
                    public void onError(Throwable exception, long code) {
                        callback.onError(exception, code);
                    }

                    @Override
                    public void onResponse(String response, long taskId, double result, double totalResult) {
                        callback.onResponse(response, taskId, result, totalResult);
                    }
                });
            } else {
                callback.onError(new Exception("Callback type mismatch！！"), -3);
            }
        }
    }

    /**
     * 设置业务备份域名竞速 url配置的都是完整地址，因此请求之前自动替换
     *
     * @param request
     * @param callback
     */
    public void supportBackupDomainsRequestForBusiness(HttpManager.RequestBuilder request, final StringCallback callback) {
        //先用上次成功的地址
        if (mIsOpen && mMasterNetForBusiness != null && mMasterNetForBusiness.trim().length() > 0) {
            // Business URLs are full addresses, so only scheme, host and port are swapped for the
            // last winner, and the path and query are kept.
            request.url(replaceDomainInUrl(request.getUrl(), mMasterNetForBusiness));
        }
        //请求失败时,进行备份域名竞速
        request.execute(new StringCallback() {
            @Override
            public void onError(Throwable exception, long code) {
                // Whether to race is decided when the failure arrives, using the set and switch as
                // they are at that moment.
                if (mBusinessBackupDomains == null || mBusinessBackupDomains.isEmpty() || !mIsOpen) {
                    // 如果当前没有配置备份域名，或者业务方的备份域名竞速被关闭， 则直接回调终如
                    callback.onError(exception, code);
                } else {
                    // 竞速会阻塞等待结果，因此放到子线程中进行
                    mExecutorService.execute(() -> raceForBackupDomainsForBusiness(mBusinessBackupDomains, true, request, callback));
                }
            }

            @Override
            public void onResponse(String response, long taskId, double result, double totalResult) {
                callback.onResponse(response, taskId, result, totalResult);
            }
        });
    }

    /**
     * 多域名竞速
     *
     * @param backupDomains
     * @param request
     * @param callback
     */
    private void raceForBackupDomains(Set<String> backupDomains, HttpManager.RequestBuilder request, final Callback callback) {
        // Config race: one GET probe per backup domain, each sent to the original URL with its
        // host swapped in. The calling thread blocks until the first success or until every probe
        // has failed. On success the full original request is re-sent to the winner; otherwise the
        // callback gets -500.
        MLog.d("================进入域名竞速逻辑================");
        // The final callbacks may arrive on a library thread; this handler moves them to the main
        // thread when the request asked for MAIN mode.
        final Handler handler = new Handler(Looper.getMainLooper());
        // isResponseHandled lets exactly one probe outcome, the first success or the last failure,
        // do the reporting; isRaceSucceeded records whether that outcome was a success.
        AtomicBoolean isRaceSucceeded = new AtomicBoolean(false);
        AtomicBoolean isResponseHandled = new AtomicBoolean(false);
        // One count per domain. An empty set gives a zero count, so await returns at once and the
        // -500 path runs.
        final CountDownLatch latch = new CountDownLatch(backupDomains.size());
        List<Future<?>> list = new CopyOnWriteArrayList<>();

        for (String backupDomain : backupDomains) {
            list.add(mExecutorService.submit(() -> {
                final String backupUrl = replaceDomainInUrl(request.getUrl(), backupDomain);
                // Probes are plain GETs in background mode with a timeout of 5, whatever method
                // the original request uses.
                HttpManager.getInstanse().httpRequest().get()
                        .url(backupUrl)
                        .httpThreadMode(HttpThreadMode.BACKGROUND)
                        .setTimeout(5)
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Throwable exception, long code) {
                                // The failure report is sent only by the last outstanding probe
                                // while no success has been handled. Example with 3 domains: two
                                // failures take the count 3→2→1, and the third failure sees 1 and
                                // reports once.
                                if (!isResponseHandled.get() &&
                                        latch.getCount() == 1 &&
                                        isResponseHandled.compareAndSet(false, true)) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("targetUrl", backupDomain);
                                    map.put("backupdomains", backupDomains.toString());
                                    PlugRouter.getRouter().executeSDKFuncAsync(null, "ShushuReportPlugin",
                                            "sdkReport", "raceForBackupDomains_fail", GsonUtil.toJson(map));
                                }
                                // Every failure counts down, including the one that reports, so
                                // the await can return.
                                latch.countDown();
                            }

                            @Override
                            public void onResponse(String response, long taskId, double result, double totalResult) {
                                // Only the first successful probe wins; later successes only count
                                // down.
                                if (isResponseHandled.compareAndSet(false, true)) {
                                    // The winner is stored before the latch is drained, so the
                                    // thread returning from await sees it.
                                    mMasterNetForConfig = backupDomain;
                                    isRaceSucceeded.compareAndSet(false, true);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("targetUrl", backupDomain);
                                    PlugRouter.getRouter().executeSDKFuncAsync(null, "ShushuReportPlugin",
                                            "sdkReport", "raceForBackupDomains_success", GsonUtil.toJson(map));
                                    // 取消其他任务
                                    cancelOtherRequests(list);
                                    // Draining the latch to zero releases the waiting thread
                                    // without waiting for other probes to time out; later
                                    // countDown calls on a zero latch do nothing.
                                    while (latch.getCount() > 0) {
                                        latch.countDown();
                                    }
                                } else
                                    latch.countDown();
                            }
                        });
            }));
        }

        try {
            // On interrupt the flag is restored, and the code goes on with whatever result has
            // been recorded so far.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // 竞速成功，则用新域名重新请求
        if (isRaceSucceeded.get()) {
            // 替换为正确域名
            if (mMasterNetForConfig != null && mMasterNetForConfig.trim().length() > 0) {
                // The original request keeps its own method and settings, and only its host is
                // replaced by the winner before it is re-sent.
                request.url(replaceDomainInUrl(request.getUrl(), mMasterNetForConfig));
            }
            // Same dispatch as the direct path, but here a callback of another kind gets -405,
            // while a race where every probe failed gives -500.
            if (callback instanceof StringCallback) {
                request.execute(new StringCallback() {
                    @Override
                    public void onError(Throwable exception, long code) {
                        // Results hop to the main thread only when the original request was set to
                        // MAIN mode.
                        if (request.getHttpThreadMode() == HttpThreadMode.MAIN)
                            handler.post(() -> callback.onError(exception, code));
                        else
                            callback.onError(exception, code);
                    }

                    @Override
                    public void onResponse(String response, long taskId, double result, double totalResult) {
                        if (request.getHttpThreadMode() == HttpThreadMode.MAIN)
                            handler.post(() -> callback.onResponse(response, taskId, result, totalResult));
                        else
                            callback.onResponse(response, taskId, result, totalResult);
                    }
                });
            } else if (callback instanceof FileCallback) {
                request.execute(new FileCallback() {
                    @Override
                    public void onError(Throwable exception, long code) {
                        if (request.getHttpThreadMode() == HttpThreadMode.MAIN)
                            handler.post(() -> callback.onError(exception, code));
                        else
                            callback.onError(exception, code);
                    }

                    @Override
                    public void onResponse(File response, long taskId, double result, double totalResult) {
                        if (request.getHttpThreadMode() == HttpThreadMode.MAIN)
                            handler.post(() -> callback.onResponse(response, taskId, result, totalResult));
                        else
                            callback.onResponse(response, taskId, result, totalResult);
                    }

                    @Override
                    public void onProgress(int value, long max, boolean done) {
                        // Progress is forwarded on the library's thread, without the main-thread
                        // hop.
                        callback.onProgress(value, max, done);
                    }
                });
            } else
                callback.onError(new Exception(), -405);
        } else {
            // 全部失败， 回调原请求终如
            if (request.getHttpThreadMode() == HttpThreadMode.MAIN)
                handler.post(() -> callback.onError(new Exception(), -500));
            else
                callback.onError(new Exception(), -500);
        }
    }


    /**
     * 取消其他正在进行的请求
     *
     * @param list
     */
    private void cancelOtherRequests(List<Future<?>> list) {
        // Cancels every submitted probe task that has not finished, using interruption; finished
        // tasks, including the winner's, are skipped.
        for (Future<?> future : list) {
            if (!future.isDone() && !future.isCancelled())
                future.cancel(true);
        }
    }

    /**
     * 多域名竞速
     *
     * @param backupDomains
     * @param request
     * @param callback
     */
    private void raceForBackupDomainsForBusiness(Set<String> backupDomains, boolean isReplaceMasterNet, HttpManager.RequestBuilder request, final Callback callback) {
        // Business race: each domain string is probed as its own URL, not swapped into the request
        // URL. With isReplaceMasterNet, the winner becomes the business master and trades places
        // in the set with the request's current host, so the failed host is tried again in later
        // races.
        MLog.d("================进入域名竞速逻辑================");

        AtomicBoolean isRaceSucceeded = new AtomicBoolean(false);
        AtomicBoolean isResponseHandled = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(backupDomains.size());
        List<Future<?>> list = new CopyOnWriteArrayList<>();

        for (String backupDomain : backupDomains) {
            list.add(mExecutorService.submit(() -> {
                // The probe goes to the configured domain itself, so each entry must be a usable
                // URL.
                HttpManager.getInstanse().httpRequest().get()
                        .url(backupDomain)
                        .httpThreadMode(HttpThreadMode.BACKGROUND)
                        .setTimeout(5)
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Throwable exception, long code) {
                                if (!isResponseHandled.get() &&
                                        latch.getCount() == 1 &&
                                        isResponseHandled.compareAndSet(false, true)) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("targetUrl", backupDomain);
                                    map.put("backupdomains", backupDomains.toString());
                                    PlugRouter.getRouter().executeSDKFuncAsync(null, "ShushuReportPlugin",
                                            "sdkReport", "raceForBackupDomains_fail", GsonUtil.toJson(map));
                                }
                                latch.countDown();
                            }

                            @Override
                            public void onResponse(String response, long taskId, double result, double totalResult) {
                                if (isResponseHandled.compareAndSet(false, true)) {
                                    if (isReplaceMasterNet) {
                                        mMasterNetForBusiness = backupDomain;
                                        backupDomains.remove(mMasterNetForBusiness);
                                        backupDomains.add(getHost(request.getUrl()));
                                    }
                                    isRaceSucceeded.compareAndSet(false, true);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("targetUrl", backupDomain);
                                    PlugRouter.getRouter().executeSDKFuncAsync(null, "ShushuReportPlugin",
                                            "sdkReport", "raceForBackupDomains_success", GsonUtil.toJson(map));
                                    // 取消其他任务
                                    cancelOtherRequests(list);
                                    while (latch.getCount() > 0) {
                                        latch.countDown();
                                    }
                                } else
                                    latch.countDown();
                            }
                        });
            }));
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // 竞速成功，则用新域名重新请求
        if (isRaceSucceeded.get()) {
            // 替换为正确域名
            if (mMasterNetForBusiness != null && mMasterNetForBusiness.trim().length() > 0)
                request.url(replaceDomainInUrl(request.getUrl(), mMasterNetForBusiness));

            // The original request is re-sent to the master domain; results are forwarded on the
            // library's thread, with no main-thread hop here, unlike the config race.
            request.execute(new StringCallback() {
                @Override
                public void onError(Throwable exception, long code) {
                    callback.onError(exception, code);
                }

                @Override
                public void onResponse(String response, long taskId, double result, double totalResult) {
                    callback.onResponse(response, taskId, result, totalResult);
                }
            });
        } else {
            // 全部失败， 回调原请求终如
            if (request.getHttpThreadMode() == HttpThreadMode.MAIN)
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(new Exception(), -500));
            else
                callback.onError(new Exception(), -500);
        }
    }

    /**
     * 从url中获取host:https://api.example.com
     *
     * @param urlStr
     * @return
     */
    private String getHost(String urlStr) {
        try {
            if (urlStr == null || urlStr.trim().isEmpty())
                return "";

            URL url = new URL(urlStr);
            String protocol = url.getProtocol();
            int port = url.getPort();
            String portStr = port > -1 ? ":" + port : "";
            return protocol + "://" + url.getHost() + portStr;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 替换url中的域名
     *
     * @param originalUrl
     * @param newDomain
     * @return
     */
    private String replaceDomainInUrl(String originalUrl, String newDomain) {
        try {
            URL url = new URL(originalUrl);
            int port = url.getPort();
            String portStr = port > -1 ? ":" + port : "";
            String protocol = url.getProtocol();
            if (newDomain.startsWith("http://") || newDomain.startsWith("https://")) {
                int index = newDomain.indexOf("://") + 3;
                protocol = newDomain.substring(0, index - 3);
                newDomain = newDomain.substring(index);
            }
            if (newDomain.contains(":")) portStr = "";// 新域名自带端口时不再拼接原端口
            return protocol + "://" + newDomain + portStr + url.getFile();
        } catch (Exception e) {
            return originalUrl;
        }
    }
}

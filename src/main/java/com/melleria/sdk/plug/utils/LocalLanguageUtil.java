/*
 * Loads, updates and serves localized SDK text for one language code at a time. switchLanguage
 * stores the requested code and a weak context, refreshes the stored version from the local
 * version index, fetches the online languageConfig.json, and compares the per-language version
 * numbers. It downloads newer or missing files on a background thread and then calls
 * initLanguages, which fills the text map from the saved file or falls back to bundled asset text
 * for the spare language. Each result reaches the caller through notifyGame as a JSON string with
 * status, message and data, posted on the Activity UI thread when possible. getLanguageCodeList
 * builds the supported-language list from the online index, and getLanguageText reads single
 * entries from the loaded map; all callers share one lazily created instance.
 */
package com.melleria.sdk.plug.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.FileUtil;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.MapUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.sdk.plug.bean.LanguageDownloadResultBean;
import com.melleria.sdk.plug.bean.LanguageTypeBean;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.FileCallback;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single shared holder of language state; its fields are written from caller threads, HTTP
 * callbacks and the download thread.
 */
public class LocalLanguageUtil {
    /**
     * Used for file paths, asset reads and the UI-thread post in notifyGame; held weakly, so it
     * can be cleared at any time, and several public methods reinstall it from their own context
     * argument.
     */
    private WeakReference<Context> mContextReference;
    private OptCallBack<Object> mGlobalCallback;
    /**
     * If this is still blank when a check starts, it is filled from the stored "type" entry,
     * falling back to the spare code.
     */
    private String mLanguageCode = "";//外部设置的语言code (实时)
    /**
     * Rebuilt from scratch by initLanguages and handleDataForLangCode; never left empty by either,
     * since both add a spare entry when the index is empty or missing.
     */
    private List<LanguageTypeBean> mLanguagesCodeList;//支持的语言code列表
    private String mCurrentLanguageCode = "";//当前使用的语言code（游戏初始化成功之后的 ，失败的话不会变更） (执行完毕)
    private String mCurrentLanguageVersion = "";//当前使用的语言版本（游戏初始化成功之后的 ，失败的话不会变更） (执行完毕)
    /**
     * Translation key to text; on a failed load it keeps the previous non-empty map, and only when
     * none exists is it replaced with spare asset text.
     */
    private Map<String, Object> mLanguagesMaps;//多语言内容体
    /**
     * Parsed version index: each language code maps to an entry that this class reads for
     * "version", "url", "md5" and "name".
     */
    private Map<String, Object> mLanguagesVersionMaps;//多语言版本信息体

    //获取首次隐私协议的 语言相关
    private String mFirstPrivacyLanguageCode = "";
    private String mFirstPrivacyLanguageVersion = "";
    private String mFirstPrivacyInfo = "";

    /**
     * Fallback language used when no downloaded text can be loaded; the constructor may replace
     * both values.
     */
    private String mSpareLangCode = "en";
    private String mSpareLangName = "English";
    /**
     * Base URL; the index is requested as this value followed by "/languageConfig.json".
     */
    private String mConfigUrl = "";



    /**
     * Creates the instance on first use through getInstance, so the constructor's config and
     * router lookups run once.
     */
    private static final Singleton<LocalLanguageUtil> LocalLanguageUtilSingleton = new Singleton<LocalLanguageUtil>() {
        @Override
        public LocalLanguageUtil create() {
            return new LocalLanguageUtil();
        }
    };

    /**
     * The domain config's language URL is only a default; the plugin router call decides the final
     * base URL.
     */
    private LocalLanguageUtil() {
        String defUrl = "";
        try {
            SdkDomainConfig domainInfo = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
            if (domainInfo != null) {
                defUrl = domainInfo.getLanguageUrl();
            }
        } catch (Exception e) {
            MLog.e("LocalLanguageUtil_():",e);
        }
        // String.valueOf turns a null router result into the text "null", so mConfigUrl is never a
        // Java null.
        mConfigUrl = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getLanguageUrl", defUrl));

        // When the router reports the matching corporate name, the spare language switches to vi /
        // Tiếng Việt for every fallback path below.
        if(isGzone()){
            mSpareLangCode = "vi";
            mSpareLangName = "Tiếng Việt";
        }
    }

    public static LocalLanguageUtil getInstance() {
        return LocalLanguageUtilSingleton.get();
    }

    //全局回调
    public void setGlobalListener(OptCallBack<Object> callback) {
        if (null != callback) {
            this.mGlobalCallback = callback;
        }
    }


    //检测是否需要更新语言文件，之后进行初始化
    private void checkLanguageVersionAndInit(OptCallBack<Object> back) {
        MLog.d("根据语言文件检查协议版本并更新");
        try {
            // The exception thrown here is caught below and handed to initLanguages with empty
            // content, so the caller still gets a result.
            Context context = mContextReference.get();
            if (null == context) {
                throw new NullPointerException("Activity is shutdown!");
            }

            //先获取小包本地文件,无论游戏是否设置过语言code,最初都需要用上。
            //用于判断线上文件是否可以更新，如果可以更新的话，移除旧的对应版本的语言文件
            if (PreCheck.isAnyBlankOrNull(mLanguageCode)) {
                mLanguageCode = KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").getString("type", mSpareLangCode);
            }

            // Reading the on-disk index first lets the stored version for the requested code match
            // the file already present, before it is compared with the online one. For example, if
            // the local index lists version 2 for "en", then "en" is stored as "2".
            String conLocal = new LocalLanguageUrlContentUtil(mContextReference.get(), "languageConfig").getLanguageVersionLocalContent();
            if (!PreCheck.isAnyBlank(conLocal)) {
                mLanguagesVersionMaps = MapUtil.getInstance().getMapParams(conLocal);
                //开始根据用户指定的语言code 初始化对应数据
                Map<String, Object> languages = MapUtil.getInstance().getMapParams(mLanguagesVersionMaps.get(mLanguageCode));

                if (null != languages && languages.size() > 0) {
                    String version = String.valueOf(languages.get("version"));
                    if (!PreCheck.isAnyBlank(version)) {
                        KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").putString(mLanguageCode, version);
                    }
                }
            }
            // Builds the same index URL used by getLanguageCodeList.
            String oneLanguageConfigUrl = String.format("%s/%s.json", mConfigUrl, "languageConfig");
            // Five-second timeout on a background thread; on error the online content is passed as
            // empty, which makes handleOnlineVersionData fall back to the local index.
            HttpNetHelper.getInstance().supportBackupDomainsRequestForSdkConfig(HttpManager.getInstanse().httpRequest().get().url(oneLanguageConfigUrl).setTimeout(5).httpThreadMode(HttpThreadMode.BACKGROUND), new StringCallback() {
                @Override
                public void onError(Throwable throwable, long i) {
                    handleOnlineVersionData(context, oneLanguageConfigUrl, conLocal, "", back);
                }

                @Override
                public void onResponse(String s, long i, double v, double v1) {
                    handleOnlineVersionData(context, oneLanguageConfigUrl, conLocal, s, back);
                }
            });

        } catch (Exception ee) {
            MLog.e("checkLanguageVersionAndInit_error:",ee);
            initLanguages("", back);
        }
    }

    /**
     * Decides what to download by comparing the online version of mLanguageCode with the stored
     * one, then starts initLanguages. Example: online 3 and stored 2 queues both the index file
     * and the version-3 text file; both 2 with the text file present queues nothing; online 1 and
     * stored 2 also queues nothing. A missing or non-numeric version makes Integer.parseInt throw,
     * and the catch loads from conLocal.
     */
    private void handleOnlineVersionData(Context context, String oneLanguageConfigUrl, String conLocal, String conOnline, OptCallBack<Object> back) {
        try {
            if (!PreCheck.isAnyBlank(conOnline)) {
                // Keys are absolute local target paths and values are source URLs, so each target
                // file is queued at most once.
                Map<String, String> downLoad = new HashMap<>();
                Map<String, Object> languagesMaps = MapUtil.getInstance().getMapParams(conOnline);
                // If the online index has no entry for the requested code, the else branch below
                // rereads the index from disk.
                Map<String, Object> languages = MapUtil.getInstance().getMapParams(languagesMaps.get(mLanguageCode));

                if (null != languages && languages.size() > 0) {
                    String version = String.valueOf(languages.get("version"));
                    String url = String.valueOf(languages.get("url"));
                    String md5 = String.valueOf(languages.get("md5"));
                    String oldVersion = KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").getString(mLanguageCode, "0");
                    // Versions are compared as integers, so "10" counts as newer than "9".
                    if (Integer.parseInt(version) > Integer.parseInt(oldVersion)) {
                        //线上版本大于本地版本,下载两个文件 languageConfig/en/en_text
                        String pathLocalVersion = new LocalLanguageUrlContentUtil(mContextReference.get(), "languageConfig").getLanguageVersionFilePath();
                        downLoad.put(new File(context.getFilesDir().getAbsolutePath() + pathLocalVersion).getAbsolutePath(), oneLanguageConfigUrl);
                        String pathLocal = new LocalLanguageUrlContentUtil(mContextReference.get(), mLanguageCode, version, mLanguageCode + "_text").getLanguageFilePath();
                        downLoad.put(new File(context.getFilesDir().getAbsolutePath() + pathLocal).getAbsolutePath(), url);
                    } else if (Integer.parseInt(version) == Integer.parseInt(oldVersion)) {
                        //线上版本等于本地版本,文件不存在的话直接下载文件just download
                        String pathLocal = new LocalLanguageUrlContentUtil(mContextReference.get(), mLanguageCode, version, mLanguageCode + "_text").getLanguageFilePath();
                        File file = new File(context.getFilesDir().getAbsolutePath() + pathLocal);
                        if (!file.exists()) {
                            MLog.d("本地不存在对应语言包，需要下载对应语言文件 " + file);
                            downLoad.put(file.getAbsolutePath(), url);
                        }
                    }
                    // The md5 passed here is checked only against the text file; downloadFiles
                    // validates the index file by its content instead.
                    if (downLoad.size() > 0) {
                        //有任务，进行 下载 文件-解析md5-完成回调初始化
                        downloadFiles(md5, downLoad, new SingleCall<List<LanguageDownloadResultBean>>() {

                            @Override
                            public void call(List<LanguageDownloadResultBean> backList) {
                                // An empty or null result list skips bookkeeping but still runs
                                // initLanguages, which then loads whatever text is on disk.
                                if (null != backList && !backList.isEmpty()) {
                                    for (LanguageDownloadResultBean one : backList) {
                                        if (one.getFileName().contains("languageConfig")) {
                                            MLog.d("language config file updated~");
                                        } else if ("1".equals(one.getStatus())) {
                                            MLog.d("language file updated~" + one);
                                            //记录新版本号
                                            KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").putString(mLanguageCode, version);
                                            //删除本地旧版本文件夹
                                            int newVer = Integer.parseInt(version);
                                            for (int i = 0; i < newVer; i++) {
                                                MLog.d("删除旧文件 oldVersion=" + i + " , newVersion=" + version);
                                                String txtPath = new LocalLanguageUrlContentUtil(mContextReference.get(), mLanguageCode, "" + i, mLanguageCode + "_text").getLanguageFileOnlyPath();
                                                deleteDirectory(context.getFilesDir().getAbsolutePath() + txtPath);
                                            }

                                        }
                                    }
                                }
                                //initlanguages
                                initLanguages("", back);
                            }
                        });
                    } else {
                        MLog.d("语言文件无需更新~");
                        //initlanguages
                        initLanguages(conLocal, back);
                    }
                } else {
                    MLog.d("未获取到对应语言代码文件" + mLanguageCode);
                    //initlanguages
                    initLanguages("", back);
                }
            } else {
                MLog.d("获取线上文件失败，使用本地文件");
                //initlanguages
                initLanguages(conLocal, back);
            }
        } catch (Exception e) {
            MLog.e("获取线上文件失败，使用本地文件" , e);

            //initlanguages
            initLanguages(conLocal, back);
        }
    }


    /**
     * Loads the index and the text for mLanguageCode and reports status "1" when the downloaded
     * text parses to a non-empty map. It reports "2" whenever fallback data, earlier data or an
     * error path is used. Exactly one notifyGame call happens per run.
     */
    private void initLanguages(String versionLocalContent, OptCallBack<Object> back) {
        MLog.d("initLanguage 初始化语言文件");
        //获取本地版本文件 以及 对应语言 内容
        String code = "-1";
        try {
            //版本文件
            if (!PreCheck.isAnyBlank(versionLocalContent) && null != mLanguagesVersionMaps && mLanguagesVersionMaps.size() > 0) {
                MLog.d("本地语言版本文件已加载");
            } else if (!PreCheck.isAnyBlank(versionLocalContent)) {
                //有新版本文件，直接重新初始化数据
                mLanguagesVersionMaps = MapUtil.getInstance().getMapParams(versionLocalContent);
            } else {
                //无新版本文件，使用之前的 重新初始化一遍数据
                String local = new LocalLanguageUrlContentUtil(mContextReference.get(), "languageConfig").getLanguageVersionLocalContent();
                if (!PreCheck.isAnyBlank(local)) {
                    mLanguagesVersionMaps = MapUtil.getInstance().getMapParams(local);
                }
            }
            //语言code情况 列表
            mLanguagesCodeList = new ArrayList<>();
            if (null != mLanguagesVersionMaps && mLanguagesVersionMaps.size() > 0) {
                for (Object lanCode : mLanguagesVersionMaps.keySet()) {
                    String lang = lanCode.toString();
                    Map<String, Object> withOutVersion = MapUtil.getInstance().getMapParams(mLanguagesVersionMaps.get(lang));
                    String name = String.valueOf(withOutVersion.get("name"));
                    mLanguagesCodeList.add(new LanguageTypeBean(lang, name));
                }
            } else {
                mLanguagesCodeList.add(new LanguageTypeBean(mSpareLangCode, mSpareLangName));
            }
            // 语言text
            String version = KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").getString(mLanguageCode, "0");
            String textContent = new LocalLanguageUrlContentUtil(mContextReference.get(), mLanguageCode, version, mLanguageCode + "_text").getLanguageLocalContent();
            String message = "fail";
            // Missing text removes that version's directory so a later check sees the file as
            // absent and downloads it again. Earlier text, if any, stays loaded; otherwise the
            // spare asset text is used. In both cases the status is "2".
            if (PreCheck.isAnyBlankOrNull(textContent)) {
                //文件不存在，读取备用的。
                //同时清理下载的本地文件夹。
                String txtPath = new LocalLanguageUrlContentUtil(mContextReference.get(), mLanguageCode, version, mLanguageCode + "_text").getLanguageFileOnlyPath();
                deleteDirectory(mContextReference.get().getFilesDir().getAbsolutePath() + txtPath);

                if (null != mLanguagesMaps && mLanguagesMaps.size() > 0) {
                    //之前加载过现在返回false的话，使用之前加载过的旧数据
                    MLog.e("多语言 | 本地数据判断不通过,回归之前的数据");
                } else {
                    //备用数据监测数据
                    MLog.d("多语言 | 本地数据判断不通过，启动备用数据");

                    String assetsLocal = new LocalLanguageUrlContentUtil(mContextReference.get()).getAssetsLanguageLocalContent(mSpareLangCode);
                    mLanguagesMaps = MapUtil.getInstance().getMapParams(assetsLocal);
                    mCurrentLanguageCode = mSpareLangCode;
                    mCurrentLanguageVersion = new LocalLanguageUrlContentUtil(mContextReference.get()).getAssetsLanguageVersion(mCurrentLanguageCode);
                }
                code = "2";
            } else {
                //文件存在，检测文件是否符合要求
                Map<String, Object> textsCheck = GsonUtil.fromJson(textContent, Map.class);
                if (null != textsCheck && !textsCheck.isEmpty()) {
                    mLanguagesMaps = textsCheck;
                    // Saving the code as "type" makes it the default the next time a check starts
                    // with a blank code.
                    KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").putString("type", mLanguageCode);
                    mCurrentLanguageCode = mLanguageCode;
                    mCurrentLanguageVersion = version;
                    code = "1";
                    message = "success";
                    //通知SDK游戏以及调用成功，可以开始获取文案信息
                } else {
                    // Text that parses to nothing is treated like missing text: earlier data is
                    // kept if present, otherwise spare asset text is loaded.
                    if (null != mLanguagesMaps && mLanguagesMaps.size() > 0) {
                        //之前加载过现在返回false的话，使用之前加载过的旧数据
                        MLog.d("获取本地数据失败，保持原数据不变");
                        String txtPath = new LocalLanguageUrlContentUtil(mContextReference.get(), mLanguageCode, version, mLanguageCode + "_text").getLanguageFileOnlyPath();
                        deleteDirectory(mContextReference.get().getFilesDir().getAbsolutePath() + txtPath);

                    } else {
                        //第一次加载，并且返回false的话，读取备用的。
                        //同时清理下载的本地文件夹。
                        MLog.d("获取本地数据失败，再次尝试备用数据");
                        String txtPath = new LocalLanguageUrlContentUtil(mContextReference.get(), mSpareLangCode, version, mSpareLangCode + "_text").getLanguageFileOnlyPath();
                        deleteDirectory(mContextReference.get().getFilesDir().getAbsolutePath() + txtPath);

                        String assetsLocal = new LocalLanguageUrlContentUtil(mContextReference.get()).getAssetsLanguageLocalContent(mSpareLangCode);
                        mLanguagesMaps = MapUtil.getInstance().getMapParams(assetsLocal);
                        mCurrentLanguageCode = mSpareLangCode;
                        mCurrentLanguageVersion = new LocalLanguageUrlContentUtil(mContextReference.get()).getAssetsLanguageVersion(mCurrentLanguageCode);
                    }
                    code = "2";
                }
            }

            //语言切换需要帮忙切换一下CS
            if (PlugRouter.getRouter().isSupportPlug("CSPlugin") && mContextReference.get() != null) {
                Map<String, String> param = new HashMap<>();

                param.put("lan", mLanguageCode);
                PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "changeLanguage", GsonUtil.gson().toJson(param));
            }

            // The data field is the requested code, so on status "2" the text actually in use may
            // belong to getCurrentLanguage instead.
            notifyGame(code, message, mLanguageCode, back);
        } catch (Exception e) {
            MLog.e("初始化多语言异常！！！！！ " , e);

            // If even the asset fallback throws, a status "2" restart message is sent and the
            // method returns so that the later notifyGame call is skipped.
            String message;
            try {
                //有异常，使用备用数据处理
                String assetsLocal = new LocalLanguageUrlContentUtil(mContextReference.get()).getAssetsLanguageLocalContent(mSpareLangCode);
                mLanguagesMaps = MapUtil.getInstance().getMapParams(assetsLocal);
                mCurrentLanguageCode = mSpareLangCode;
                mCurrentLanguageVersion = new LocalLanguageUrlContentUtil(mContextReference.get()).getAssetsLanguageVersion(mCurrentLanguageCode);
                code = "2";
                message = "初始化异常 采用备用文件:" + e.getMessage();
            } catch (Exception e2) {
                notifyGame("2", "Error. Please restart the application. " + e.getMessage(), mLanguageCode, back);
                return;
            }
            notifyGame(code, message, mLanguageCode, back);
        }
    }


    /**
     * Replaces the stored context on every call. The result arrives later through back, after the
     * network check and any downloads.
     */
    public void switchLanguage(OptCallBack<Object> back, String type, Context context) {
        MLog.d("调用切换语言：" + type);
        mLanguageCode = type;
        mContextReference = new WeakReference<>(context);
        checkLanguageVersionAndInit(back);
    }

    /**
     * Unlike switchLanguage, this keeps an existing live context. The request here is asynchronous
     * and sets no explicit timeout, and both outcomes go to handleDataForLangCode.
     */
    public void getLanguageCodeList(OptCallBack<Object> back, Context context) {
        try {
            if (null == mContextReference || null == mContextReference.get()) {
                mContextReference = new WeakReference<>(context);
            }
            String oneLanguageConfigUrl = String.format("%s/%s.json", mConfigUrl, "languageConfig");
            HttpNetHelper.getInstance().supportBackupDomainsRequestForSdkConfig(HttpManager.getInstanse().httpRequest().get().Async().url(oneLanguageConfigUrl), new StringCallback() {
                @Override
                public void onError(Throwable throwable, long i) {
                    handleDataForLangCode("", back);
                }

                @Override
                public void onResponse(String backStr, long i, double v, double v1) {
                    handleDataForLangCode(backStr, back);
                }
            });
        } catch (Exception e) {
            MLog.e("getLanguageCodeList_error:",e);
            mLanguagesCodeList = new ArrayList<>();
            mLanguagesCodeList.add(new LanguageTypeBean(mSpareLangCode, mSpareLangName));
            // Only a failure while building or sending the request reaches here; the caller gets
            // status "2" with a single spare entry.
            notifyGame("2", "获取线上失败，使用本地数据", mLanguagesCodeList, back);
        }
    }

    /**
     * Also overwrites mLanguagesVersionMaps with the online index, which a later initLanguages
     * call may keep. It reports status "1" even when the list is a fallback.
     */
    private void handleDataForLangCode(String backStr, OptCallBack back) {
        mLanguagesCodeList = new ArrayList<>();
        if (!PreCheck.isAnyBlank(backStr)) {
            //请求对应网络成功，使用线上信息
            mLanguagesVersionMaps = MapUtil.getInstance().getMapParams(backStr);
            if (null != mLanguagesVersionMaps && mLanguagesVersionMaps.size() > 0) {
                for (Object lanCode : mLanguagesVersionMaps.keySet()) {
                    String lang = lanCode.toString();
                    Map<String, Object> withOutVersion = MapUtil.getInstance().getMapParams(mLanguagesVersionMaps.get(lang));
                    String name = String.valueOf(withOutVersion.get("name"));
                    mLanguagesCodeList.add(new LanguageTypeBean(lang, name));
                }
            } else {
                // A reply that parses to an empty index gets a fixed English entry rather than the
                // spare language.
                mLanguagesCodeList.add(new LanguageTypeBean("en", "English"));
            }
        } else {
            //线上请求异常，使用备用数据
            MLog.d("线上语言version文件获取失败，提供备用语言选择 " + mSpareLangCode);
            mLanguagesCodeList.add(new LanguageTypeBean(mSpareLangCode, mSpareLangName));
        }
        notifyGame("1", "success", mLanguagesCodeList, back);
    }

    /**
     * 获取系统语言,对于中文繁简体区分
     */
    public String getSystemLanguage(Context context) {
        String localStr = "";

        // The argument is used only when no live context is stored; otherwise the stored context's
        // locale is read.
        if ((null == mContextReference || null == mContextReference.get()) && context != null) {
            mContextReference = new WeakReference<>(context);
        }

        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = mContextReference.get().getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = mContextReference.get().getResources().getConfiguration().locale;
            }

            if(locale != null) {
                // Lower-cased before the checks, so "zh-CN" becomes "zh-cn" and matches the "-cn"
                // test.
                String lang = locale.getLanguage() + "-" + locale.getCountry();
                if(!PreCheck.isAnyBlank(lang)){
                    lang = lang.toLowerCase();

                    if(lang.startsWith("zh")) { //繁体
                        String script = "";
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The script comes from the JVM default locale, not from the context
                            // configuration read above.
                            Locale defaultLocale = Locale.getDefault();
                            script = defaultLocale.getScript();
                        }
                        if(lang.contains("-cn") || "zh-".equals(lang) || "Hans".equals(script)) { //简体
                            localStr = "zh-CN";
                        } else if(lang.contains("hk")) {
                            localStr = "zh-HK";
                        } else if(lang.contains("mo")) {
                            localStr = "zh-MO";
                        } else if(lang.contains("sg")) {
                            localStr = "zh-SG";
                        } else {
                            localStr = "zh-TW";
                        }
                    }
                    else if(lang.startsWith("pt")) {
                        if("pt-br".equalsIgnoreCase(lang)) {
                            localStr = "pt-BR";
                        }
                        else {
                            localStr = "pt";
                        }
                    }
                    else {
                        String[] country = lang.split("-");
                        if (null != country && country.length > 0) {
                            localStr = country[0];
                        }
                    }
                }
            }
        } catch (Exception t) {
            MLog.e(t);
        }
        return localStr;
    }

    /**
     * Empty until the first initLanguages run sets either the requested code or the spare code.
     */
    public String getCurrentLanguage() {
        return mCurrentLanguageCode;
    }

    /**
     * Returns the version recorded with the currently loaded text set.
     */
    public String getCurrentVersion(String code) {
        return mCurrentLanguageVersion;
    }

    /**
     * The live map held by this instance is returned, so changes made by a caller affect later
     * lookups.
     */
    public Map<String, Object> getTextContents() {
        return mLanguagesMaps;
    }


    /**
     * With no text loaded, this loads the spare language's asset text into mLanguagesMaps, so
     * later calls read from it, and returns the entry for key. A missing key, or any failure,
     * returns "". With text loaded, a key whose value is null also returns "".
     */
    public String getLanguageText(String key, Context context) {
        String value = "";
        if (null == mLanguagesMaps || mLanguagesMaps.isEmpty()) {
            MLog.d("语言信息缓存为空，启动备用语言尝试");
            try {
                if (null == mContextReference || null == mContextReference.get()) {
                    mContextReference = new WeakReference<>(context);
                }

                String code = mSpareLangCode;
                if(PreCheck.isAnyBlankOrNull(code)) {
                    code = "en";
                }

                //备用数据监测数据
                String assetsLocal = new LocalLanguageUrlContentUtil(mContextReference.get()).getAssetsLanguageLocalContent(code);
                mLanguagesMaps = MapUtil.getInstance().getMapParams(assetsLocal);

                String text = "";
                if (null != mLanguagesMaps && !mLanguagesMaps.isEmpty()) {
                    text = String.valueOf(mLanguagesMaps.get(key));
                }
                if(!PreCheck.isAnyBlankOrNull(text)) {
                    return text;
                }

            } catch (Exception e) {
                MLog.e("语言信息被清空了，启动备用语言尝试异常:" , e);
            }
            return value;
        } else {
            if (mLanguagesMaps.get(key) == null) {
                MLog.d("无对应翻译:" + key);
                return value;
            }
            return String.valueOf(mLanguagesMaps.get(key));
        }
    }


    /**
     * Plain holders for the first privacy-agreement language data; within this class only these
     * accessors read or write them.
     */
    public String getFirstPrivacyLanguageCode() {
        return mFirstPrivacyLanguageCode;
    }

    public void setFirstPrivacyLanguageCode(String firstPrivacyLanguageCode) {
        this.mFirstPrivacyLanguageCode = firstPrivacyLanguageCode;
    }

    public String getFirstPrivacyLanguageVersion() {
        return mFirstPrivacyLanguageVersion;
    }

    public void setFirstPrivacyLanguageVersion(String firstPrivacyLanguageVersion) {
        this.mFirstPrivacyLanguageVersion = firstPrivacyLanguageVersion;
    }

    public String getFirstPrivacyInfo() {
        return mFirstPrivacyInfo;
    }

    public void setFirstPrivacyInfo(String firstPrivacyInfo) {
        this.mFirstPrivacyInfo = firstPrivacyInfo;
    }

    //下载文件
    private void downloadFiles(String md5, Map<String, String> fileList, SingleCall<List<LanguageDownloadResultBean>> downLoadCallBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<LanguageDownloadResultBean> backList = new ArrayList<>();
                for (Map.Entry<String, String> one : fileList.entrySet()) {
                    try {
                        final File file = new File(one.getKey());
                        // Creates the target directory so the download can be saved at the exact
                        // key path.
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                         // Saving into the key's parent directory under the key's file name puts
                         // the file exactly where initLanguages will look for it.
                         HttpManager.getInstanse().httpRequest().url(one.getValue()).addHeader("Content-Type", "application/octet-stream").downloadFile().setConnectTimeout(30).saveFilePath(file.getParentFile() + "").setSaveFileName(file.getName()).Sync().execute(new FileCallback() {
                             @Override
                             public void onError(Throwable throwable, long i) {
                                 MLog.d("下载文件解析异常，删除文件");
                                 deleteSingleFile(file.getAbsolutePath());
                                 backList.add(new LanguageDownloadResultBean(file.getName(), "0"));
                                 if (backList.size() == fileList.size() && null != downLoadCallBack) {
                                     downLoadCallBack.call(backList);
                                 }
                             }

                             @Override
                             public void onResponse(File file, long i, double v, double v1) {
                                 MLog.d(file.getName() + "：下载完成");
                                 try {
                                     String txt = FileUtil.readTxt(new FileInputStream(file.getAbsolutePath()));
                                     // The index file passes if it is non-blank and contains the
                                     // text "English". The text file must pass checkLanguageData
                                     // against the md5 from the index.
                                     if (file.getName().contains("languageConfig")) {
                                         //版本文件无需检测md5，内容不为空且包含English即可
                                         if (!PreCheck.isAnyBlankOrNull(txt) && txt.contains("English")) {
                                             MLog.d(file.getName() + "：下载成功");
                                             backList.add(new LanguageDownloadResultBean(file.getName(), "1"));
                                         } else {
                                             MLog.d(file.getName() + "：下载失败,删除文件");
                                             deleteSingleFile(file.getAbsolutePath());
                                             backList.add(new LanguageDownloadResultBean(file.getName(), "0"));
                                         }
                                     } else {
                                         if (!checkLanguageData(txt, md5)) {
                                             MLog.d(file.getName() + "：下载失败,删除文件");
                                             deleteSingleFile(file.getAbsolutePath());
                                             backList.add(new LanguageDownloadResultBean(file.getName(), "0"));
                                         } else {
                                             MLog.d(file.getName() + "：下载成功");
                                             backList.add(new LanguageDownloadResultBean(file.getName(), "1"));
                                         }
                                     }
                                     if (backList.size() == fileList.size() && null != downLoadCallBack) {
                                         downLoadCallBack.call(backList);
                                     }
                                 } catch (Exception e) {
                                     MLog.d("下载文件解析异常，删除文件");
                                     deleteSingleFile(file.getAbsolutePath());
                                     backList.add(new LanguageDownloadResultBean(file.getName(), "0"));
                                     if (backList.size() == fileList.size() && null != downLoadCallBack) {
                                         downLoadCallBack.call(backList);
                                     }
                                 }
                             }

                             @Override
                             public void onProgress(int i, long l, boolean b) {
                             }
                         });
                    } catch (Exception e) {
                        // Removes any partial file at the target path and records that entry with
                        // status "0".
                        if (null != one.getValue()) {
                            MLog.d(one.getValue() + "：下载失败");
                            File fail = new File(one.getKey());
                            deleteSingleFile(fail.getAbsolutePath());
                            backList.add(new LanguageDownloadResultBean(fail.getName(), "0"));
                        }
                        if (null != downLoadCallBack) {
                            downLoadCallBack.call(backList);
                        }
                        // The loop stops at the first file whose request throws, so later entries
                        // in fileList are not attempted and the callback gets the results so far.
                        break;
                    }
                }
            }
        }).start();
    }


    /**
     * Deletes a directory tree depth-first and stops at the first entry that cannot be removed. It
     * returns false for a missing path or a plain file, and true only when the top directory
     * itself is deleted.
     */
    private boolean deleteDirectory(String filePath) {
        final File file = new File(filePath);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            // for循环中有布尔值判断，判断是文件夹还是文件
            boolean deleted = true;
            for (File f : files) {
                if (f.isFile()) {
                    // 如果是文件，直接删除
                    deleted = deleteSingleFile(f.getAbsolutePath());
                    if (!deleted) {
                        break;
                    }
                } else if (f.isDirectory()) {
                    // 如果是文件夹，递归调用它
                    deleted = deleteDirectory(f.getAbsolutePath());
                    if (!deleted) {
                        break;
                    }
                }
            }
            if (!deleted) {
                return false;
            }
            // for循环结束，无问题，将最外层的文件夹删除
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true only when an existing regular file was deleted; directories and missing paths
     * give false.
     */
    private boolean deleteSingleFile(String filePath) {
        final File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 设置语言code code  返回值用于通知game，使用的语言是否初始化完成
     * {@link #switchLanguage(OptCallBack, String, Context)}
     * <p>
     * 获取线上支持语言列表
     * {@link #getLanguageCodeList(OptCallBack, Context)}
     * <p>
     * 获取当前使用的语言code
     * {@link #getCurrentLanguage()}
     * <p>
     * 获取当前使用的version
     * {@link #getCurrentVersion(String)}
     * <p>
     * 获取语言对应文案信息
     * {@link #getLanguageText(String, Context)}
     */
    //通知游戏，初始化完成
    private void notifyGame(String status, String message, Object data, OptCallBack callable) {
        try {
            Map<String, Object> backMap = new HashMap<>();
            backMap.put("status", status);
            backMap.put("message", message);
            backMap.put("data", data);
            /*game 过来的请求需要在主线程进行后续操作*/
            ((Activity) mContextReference.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != callable) {
                        callable.onComplete(GsonUtil.gson().toJson(backMap));
                    }
                }
            });
        } catch (Throwable e) {
            if (null != callable) {
                // In this string the status is written unquoted and the data is written through
                // toString. For example, status "2", message "fail" and data "en" give
                // {"status":2,"message":"fail","data":"en"}.
                callable.onComplete(String.format("{\"%s\":%s,\"%s\":\"%s\",\"%s\":\"%s\"}", "status", status, "message", message, "data", data));
            }
        }
    }

    //检查文件内容
    private boolean checkLanguageData(String data, String md5) {
        try {
            MLog.d("检查语言文件内容：" + data);
            if (PreCheck.isAnyBlankOrNull(data)) {
                MLog.d("多语言 | data为空");
                return false;
            }
            String dataMd5 = MD5Util.getMd5(data);
            MLog.d(String.format("多语言 | dataMd5:【%s】,配置的md5值:【%s】", dataMd5, md5));
            if (!PreCheck.isAnyBlankOrNull(md5) && !PreCheck.isAnyBlankOrNull(dataMd5)) {
                // The comparison is case-sensitive, so the configured value must use the same
                // letter case as MD5Util's output.
                if (!md5.equals(dataMd5)) {
                    return false;
                } else {
                    return true;
                }
            }
            Map<String, Object> temp = GsonUtil.fromJson(data, Map.class);
            if (null == temp || temp.isEmpty()) {
                MLog.d("多语言 | 解析字段内容不通过");
                return false;
            }
            String account = String.valueOf(temp.get("lt_login_common_account_center_title"));
            String contact = String.valueOf(temp.get("lt_customer_common_contact"));
            String checkBox = String.valueOf(temp.get("lt_privacy_common_read_protocol"));
            if (PreCheck.isAnyBlankOrNull(account)
                    || PreCheck.isAnyBlankOrNull(contact)
                    || PreCheck.isAnyBlankOrNull(checkBox)
            ) {
                MLog.d("多语言 | 判断字段内容不通过");
                return false;
            }
            return true;
        } catch (Exception e) {
            MLog.e(e);
            return false;
        }
    }


    /**
     * Compares the router's corporate name case-insensitively; any exception counts as no match.
     */
    private boolean  isGzone() {
        try {
            String corporateName = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getCorporateName"));
            if ("gzone".equalsIgnoreCase(corporateName)) {
                return true;
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return false;
    }
}

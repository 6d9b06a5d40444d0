/*
 * Builds paths for language files under a "language" folder and reads their text. It prefers a
 * copy in the app's internal files directory and otherwise falls back to files packaged in assets.
 * Language content lives at /language/<code>/<version>/<fileName>.json and the version config at
 * /language/<fileName>.json; the values given to the constructor fill these slots. The Context is
 * held weakly, so each read first checks that it is still alive. Each read method logs any failure
 * and returns an empty string instead of throwing.
 */
package com.melleria.sdk.plug.utils;

import android.content.Context;

import com.melleria.base.utils.FileUtil;
import com.melleria.base.utils.MapUtil;
import com.melleria.base.utils.PreCheck;
import com.pellarix.framework.log.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * description:本地语言文件读取类(a.language files主要是zh、en、...  b.languageVersion files是各语言的版本号文件)
 */
public class LocalLanguageUrlContentUtil {
    private final String NORMAL_PATH = "language";
    /**
     * Weak so this helper does not keep a Context alive; once the Context is collected, every read
     * returns "".
     */
    WeakReference<Context> reference;
    /**
     * code, version and fileName stay null unless a constructor sets them, and String.format then
     * writes the text "null" into any path built from them.
     */
    String code;
    String version;
    String fileName;


    public LocalLanguageUrlContentUtil(Context context) {
        reference = new WeakReference<>(context);
    }

    public LocalLanguageUrlContentUtil(Context context, String fileName) {
        reference = new WeakReference<>(context);
        this.fileName = fileName;
    }

    public LocalLanguageUrlContentUtil(Context context, String code, String version, String fileName) {
        reference = new WeakReference<>(context);
        this.code = code;
        this.version = version;
        this.fileName = fileName;
    }

    /**
     * 获取language文件完整路径，示例 :
     * /language/en/1.0.0/zh.json
     *
     * @return path
     */
    public String getLanguageFilePath() {
        // Same layout the read methods resolve under getFilesDir(). The leading slash lets callers
        // append this path directly to a directory path.
        return String.format("/%s/%s/%s/%s.json", NORMAL_PATH, code, version, fileName);
    }

    /**
     * 获取languageVersion配置文件完整路径
     */
    public String getLanguageVersionFilePath() {
        return String.format("/%s/%s.json", NORMAL_PATH, fileName);
    }

    /**
     * 获取指定语言资源文件所在目录路径，不含文件名
     */
    public String getLanguageFileOnlyPath() {
        // Directory part of getLanguageFilePath, for example /language/en/1.0.0, with no trailing
        // slash.
        return String.format("/%s/%s/%s", NORMAL_PATH, code, version);
    }

    /**
     * 获取languageVersion文件的本地内容，不存在则使用assets内的
     */
    public String getLanguageVersionLocalContent() {
        try {
            Context context = reference.get();
            if (context == null) {
                throw new NullPointerException("Activity is shutdown !!!");
            }
            // Same path as getLanguageVersionFilePath, resolved under the app's internal files
            // directory.
            String fileFullPath = String.format("/%s/%s.json", NORMAL_PATH, fileName);
            String filesDirFullPath = context.getFilesDir().getAbsolutePath() + fileFullPath;
            File localFile = new File(filesDirFullPath);
            if (localFile.exists()) {
                return FileUtil.readTxt(new FileInputStream(localFile.getAbsolutePath()));
            } else {
                // The assets fallback always reads language/version/languageConfig.json, whatever
                // fileName is set to.
                return FileUtil.readTxt(context.getAssets().open("language/version/languageConfig.json"));
            }
        } catch (Exception e) {
            MLog.e("LocalLanguageUrlContentUtil | 获取本地languageVersion文件发生异常:", e);
        }
        return "";
    }

    /**
     * 获取language文件的本地内容，不存在则返回空字符串
     */
    public String getLanguageLocalContent() {
        // The Context is fetched before the try block, but the null check sits inside it, so a
        // collected Context is logged and yields "".
        Context context = reference.get();
        try {
            if (context == null) {
                throw new NullPointerException("Activity is shutdown !!!");
            }
            String fileFullPath = String.format("/%s/%s/%s/%s.json", NORMAL_PATH, code, version, fileName);
            String filesDirFullPath = context.getFilesDir().getAbsolutePath() + fileFullPath;
            File localFile = new File(filesDirFullPath);
            // Unlike the version file, there is no assets fallback here, so a missing file yields
            // "".
            if (localFile.exists()) {
                return FileUtil.readTxt(new FileInputStream(localFile.getAbsolutePath()));
            }
        } catch (Exception e) {
            MLog.e("LocalLanguageUrlContentUtil | 获取本地language文件发生异常:", e);
        }
        return "";
    }

    /**
     * 读取assets内指定语言的language文件内容
     */
    public String getAssetsLanguageLocalContent(String code) {
        try {
            Context context = reference.get();
            if (context == null) {
                throw new NullPointerException("Activity is shutdown !!!");
            }
            // The method parameter, not the code field, selects which asset file
            // language/language/<code>.json is read.
            return FileUtil.readTxt(context.getAssets().open(String.format("language/language/%s.json", code)));
        } catch (Exception e) {
            MLog.e("getAssetsLanguageLocalContent_error:", e);
        }
        return "";
    }

    /**
     * 获取assets内指定语言的版本号
     */
    public String getAssetsLanguageVersion(String code) {
        try {
            Context context = reference.get();
            if (context == null) {
                throw new NullPointerException("Activity is shutdown !!!");
            }
            String languageConfigInfo = FileUtil.readTxt(context.getAssets().open("language/version/languageConfig.json"));
            if (!PreCheck.isAnyBlank(languageConfigInfo)) {
                // The config is parsed as a map keyed by language code. The entry for code is
                // parsed again and its "version" value is returned as text, so an entry en →
                // {version: 1.0.0} gives "1.0.0".
                Map<String, Object> lanVersionMap = MapUtil.getInstance().getMapParams(languageConfigInfo);
                if (lanVersionMap != null && lanVersionMap.size() > 0) {
                    // If the entry has no "version" key, String.valueOf turns the null into the
                    // text "null" rather than "".
                    return String.valueOf(MapUtil.getInstance().getMapParams(lanVersionMap.get(code)).get("version"));
                }
            }
        } catch (Exception e) {
            MLog.e("getAssetsLanguageVersion_error:", e);
        }
        return "";
    }
}

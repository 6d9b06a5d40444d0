/*
 * Chooses which privacy or user-agreement page to show and whether privacy checks apply. It
 * combines the current language, a corporate name and protocol URL fetched through PlugRouter, and
 * the PrivacyConfig from ConfigService. getPrivacyProtocolUrl picks a fixed-format remote page, a
 * remote page with a lang query, or bundled HTML under assets html/localProtocols. It uses
 * getProtocolAddress for the remote base and isFileExists for the English fallback. The remaining
 * methods read switches from the same PrivacyConfig, each with its own default when config is
 * missing.
 */
package com.melleria.sdk.plug.utils;

import android.content.Context;
import android.os.Build;

import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.IConfig;
import com.melleria.config.entity.PrivacyConfig;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;

/**
 * description:获取政策协议帮助类
 */
public class PolicyUtil {

    /**
     * 获取隐私协议或者用户协议正式路径
     *
     * @param context  上下文
     * @param srcType 协议类型，1为隐私协议
     */
    public static String getPrivacyProtocolUrl(Context context, int srcType) {
        String url;
        String currentLanguage = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
        // Fetched synchronously from another plugin by name; a result that is not a String would
        // fail the cast.
        String corporateName = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getCorporateName");
        boolean isGzoneCorporate = "gzone".equals(corporateName);
        // srcType 1 selects the privacy page. Any other value gives "user" for gzone and
        // "agreement" otherwise.
        String fileName = srcType == 1 ? "privacy" : (isGzoneCorporate ? "user" : "agreement");
        if (isGzoneCorporate) {
            // This branch ignores both the language and the API level. A base B gives
            // B/privacy-vi.html, and an empty base from getProtocolAddress gives /privacy-vi.html.
            url = String.format("%s/%s-vi.html", getProtocolAddress(), fileName);
        } else {
            // Below API 24 only bundled HTML is loaded and the remote address is never consulted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // isFileExists matches the language against folder names, so a language without
                // its own folder falls back to the en pages.
                if (isFileExists(context, currentLanguage)) {
                    url = String.format("file:///android_asset/html/localProtocols/%s/%s.html", currentLanguage, fileName);
                } else {
                    url = String.format("file:///android_asset/html/localProtocols/en/%s.html", fileName);
                }
                MLog.d("==========使用本地配置1==========" + url);
            } else {
                String remoteAddress = getProtocolAddress();
                // A blank address, which getProtocolAddress returns when the local switch is "1",
                // forces the bundled pages.
                if (!PreCheck.isAnyBlank(remoteAddress)) {
                    // For example, base B with the agreement page and language vi gives
                    // B/agreement?lang=vi.
                    url = String.format("%s/%s?lang=%s", remoteAddress, fileName, currentLanguage);
                    MLog.d("==========使用线上配置==========" + url);
                } else {
                    if (isFileExists(context, currentLanguage)) {
                        url = String.format("file:///android_asset/html/localProtocols/%s/%s.html", currentLanguage, fileName);
                    } else {
                        url = String.format("file:///android_asset/html/localProtocols/en/%s.html", fileName);
                    }
                    MLog.d("==========使用本地配置2==========" + url);
                }
            }
        }
        return url;
    }

    /**
     * Checks in order: with no PrivacyConfig the plugin default is returned. A local switch of "1"
     * returns "" to force bundled pages, and a blank htmlUrl falls back to the plugin default.
     * Otherwise htmlUrl is returned, and any exception also ends in the plugin default.
     */
    private static String getProtocolAddress() {
        String defaultProtocolUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getProtocolUrl");
        try {
            IConfig configInfo = ConfigService.getService().getConfigInfo();
            PrivacyConfig config = configInfo.getPrivacyConfig();
            if (config == null) {
                return defaultProtocolUrl;
            } else if ("1".equals(config.getShowLocalSwitch())) {
                return "";
            }
            String htmlUrl = config.getHtmlUrl();
            if (PreCheck.isAnyBlankOrNull(htmlUrl)) {
                return defaultProtocolUrl;
            }
            return htmlUrl;
        } catch (Exception e) {
            MLog.e(e);
        }
        return defaultProtocolUrl;
    }

    private static boolean isFileExists(Context context, String fileName) {
        try {
            // Lists only the direct entries of html/localProtocols, which are the per-language
            // folders, so matching is by exact folder name.
            String[] list = context.getAssets().list("html/localProtocols");
            if (list != null && list.length > 0) {
                for (String html : list) {
                    if (html.equals(fileName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return false;
    }

    /**
     * 后台拒绝隐私政策弹窗展示开关
     */
    public static boolean isShowRefuseSwitch() {
        // Defaults to showing when no config is present; only the exact value "0" turns it off.
        IConfig configInfo = ConfigService.getService().getConfigInfo();
        PrivacyConfig privacyConfig = configInfo != null ? configInfo.getPrivacyConfig() : null;
        if (configInfo == null || privacyConfig == null) {
            return true;
        }
        return !"0".equals(privacyConfig.getRefuseSwitch());
    }

    /**
     * 是否需要检查隐私协议
     */
    public static boolean isNeedCheckPrivacy() {
        try {
            IConfig configInfo = ConfigService.getService().getConfigInfo();
            PrivacyConfig privacyConfig = configInfo.getPrivacyConfig();
            String checkLang = String.valueOf(privacyConfig.getCheckLanguage());
            if (PreCheck.isAnyBlankOrNull(checkLang)) {
                return false;
            }
            MLog.d("checkLang：" + checkLang);
            // Expects a comma-separated list such as "en,vi", or one containing "all". Matching is
            // exact with no trimming, so "en, vi" does not match vi.
            String[] languageArray = checkLang.split(",");
            String currentLanguage = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
            // A blank current language never matches, even when "all" is in the list.
            if (languageArray != null && languageArray.length > 0 && !PreCheck.isAnyBlank(currentLanguage)) {
                for (String checkL : languageArray) {
                    if ("all".equals(checkL)) {
                        return true;
                    }
                    if (currentLanguage.equals(checkL)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return false;
    }

    /**
     * 是否展示本地政策
     * 根据后台开关
     */
    public static boolean isShowLocalPolicy()
    {
        try {
            IConfig configInfo = ConfigService.getService().getConfigInfo();
            // A missing PrivacyConfig gives false, and a null configInfo throws here and also ends
            // in false.
            PrivacyConfig privacyConfig = configInfo.getPrivacyConfig();
            if (privacyConfig == null) {
                return false;
            }
            return "1".equals(privacyConfig.getShowLocalSwitch());
        } catch (Exception e) {
            MLog.e(e);
        }
        return false;
    }
}

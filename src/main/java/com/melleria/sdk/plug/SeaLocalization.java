/*
 * Registers an init-time interceptor that settles the starting language code and switches the SDK
 * to it. The code is resolved in three steps: the game's default language when none is held, the
 * SDK system language when that default is "system", and finally the last saved code when one
 * exists. For example, a default of "system" with a saved "ja" ends as "ja". The remaining plugin
 * functions forward to the LocalLanguageUtil singleton, passing mContext where the call needs one.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.constant.BaseConstant;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.plug.utils.LocalLanguageUtil;
import com.melleria.sdk.utils.LanguageUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.eventbus.MBusEvent;
import com.pellarix.framework.eventbus.Subscribe;
import com.pellarix.framework.eventbus.ThreadMode;
import com.pellarix.framework.intercept.InterceptDepatch;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.Map;

/**
 * @description: 国际化-配置管理
 */
@APlug(name = "LocalizationPlugin")
public class SeaLocalization extends Plug {
    /**
     * Assigned by the interceptor and by init. Calls made before either of them pass null to the
     * utility methods.
     */
    private Context mContext;

    /**
     * Holds the code being resolved during init and is passed to switchLanguage.
     */
    private String mLanguageCode;//语言类型
    /**
     * Config value meaning "follow the device", compared case-insensitively.
     */
    private final String DEFAULT_LANGUAGE_TAG = "system";

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Subscribed on the main thread but ignores every event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MBusEvent<String> event) {


    }

    @Override
    public void onNewIntent(Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void initOnApplication(Application application) {
        //多语言初始化拦截
        InterceptDepatch.intercept().register(BaseConstant.PRIORITY_SEA_LOCALIZATION, false, (context, object, onComplete) -> {
            mContext = context;

            // Fills a blank code from game info before the "system" check, so a default of
            // "system" is resolved in the same pass.
            beforeInit(mContext);

            //当国际化-语言保存的type类型为system时
            if (DEFAULT_LANGUAGE_TAG.equalsIgnoreCase(mLanguageCode)) {
                mLanguageCode = LanguageUtil.getSdkSysLanguageCode(mContext);
            }

            //获取上次语言设置
            String oldLanguageCode = LanguageUtil.getLastTimeLanguageCode(mContext);
            // A saved code always wins over the default or system code; blank saved values are
            // ignored.
            if (!PreCheck.isAnyBlankOrNull(oldLanguageCode)) {
                mLanguageCode = oldLanguageCode;
            }
            // Records the resolved code as the initial language before the switch runs.
            SdkConfigManager.getInstance().setInitLanguageCode(mLanguageCode);

            // Forwards only the first result object to the interceptor's callback; extra arguments
            // are dropped.
            switchLanguage(new OptCallBack() {
                @Override
                public void onComplete(Object object, Object... args) {
                    onComplete.onComplete(object);
                }

                @Override
                public void onError(Throwable error) {
                    onComplete.onError(error);
                }
            }, mLanguageCode);
        });
    }

    /**
     * 国际化-语言初始化
     */
    public void beforeInit(Context context) {
        try {
            // Keeps any code already held, so only a blank or null code is filled; a lookup
            // failure is logged and leaves it unset.
            if (PreCheck.isAnyBlankOrNull(mLanguageCode)) {
                mLanguageCode = ConfigService.getService().getGameInfo().getDefaultLanguage();
            }
        }
        catch (Exception e){
            MLog.e("SeaLocalization_beforeInit_error:",e);
        }
    }

    @Override
    public void init(Context context) {
        mContext = context;
    }

    /**
     * 切换多语言
     */
    @APlugFunc("switchLanguage")
    public void switchLanguage(OptCallBack onComplete, String languageCode) {
        // Both init paths and outside callers reach the language switch through this one method.
        LocalLanguageUtil.getInstance().switchLanguage(onComplete, languageCode, mContext);
    }

    /**
     * 获取国际化-语言列表
     */
    @APlugFunc("getLanguageCodeList")
    public void getLanguageCodeList(OptCallBack onComplete) {
        LocalLanguageUtil.getInstance().getLanguageCodeList(onComplete, mContext);
    }

    /**
     * 获取国际化-系统语言
     */
    @APlugFunc("getSystemLanguage")
    public String getSystemLanguage() {
        return LocalLanguageUtil.getInstance().getSystemLanguage(mContext);
    }

    /**
     * 获取国际化-当前语言版本
     */
    @APlugFunc("getCurrentVersion")
    public String getCurrentVersion(String languageCode) {
        return LocalLanguageUtil.getInstance().getCurrentVersion(languageCode);
    }

    /**
     * 获取国际化-当前语言
     */
    @APlugFunc("getCurrentLanguage")
    public String getCurrentLanguage() {
        return LocalLanguageUtil.getInstance().getCurrentLanguage();
    }

    /**
     * 获取国际化-当前语言的文案
     */
    @APlugFunc("getText")
    public String getLanguageText(String key) {
        return LocalLanguageUtil.getInstance().getLanguageText(key, mContext);
    }

    /**
     * 获取国际化-加载过的语言内容
     */
    @APlugFunc("getTextContents")
    public Map<String, Object> getTextContents() {
        return LocalLanguageUtil.getInstance().getTextContents();
    }

    /**
     * 获取上次语言设置
     */
    @APlugFunc("getLastTimeLanguageCode")
    public String getLastTimeLanguageCode() {
        // Reads the saved "type" entry directly from the localization key-value file, returning an
        // empty string when none is stored.
        return KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").getString("type", "");
    }

    /**
     * 获取第一次弹窗，隐私条款的 - 语言类型
     */
    @APlugFunc
    public String getFirstPrivacyLanguageCode() {
        // The first-privacy getters and setters store only the privacy dialog's language, version
        // and text, separate from the current language.
        return LocalLanguageUtil.getInstance().getFirstPrivacyLanguageCode();
    }

    /**
     * 设置第一次弹窗，隐私条款的 - 语言类型
     */
    @APlugFunc
    public void setFirstPrivacyLanguageCode(String code) {
        LocalLanguageUtil.getInstance().setFirstPrivacyLanguageCode(code);
    }

    /**
     * 获取第一次弹窗，隐私条款的 - 版本类型
     */
    @APlugFunc
    public String getFirstPrivacyLanguageVersion() {
        return LocalLanguageUtil.getInstance().getFirstPrivacyLanguageVersion();
    }

    /**
     * 设置第一次弹窗，隐私条款的 - 版本类型
     */
    @APlugFunc
    public void setFirstPrivacyLanguageVersion(String code) {
        LocalLanguageUtil.getInstance().setFirstPrivacyLanguageVersion(code);
    }

    /**
     * 获取第一次弹窗，隐私条款的 - 文案内容
     */
    @APlugFunc
    public String getFirstPrivacyInfo() {
        return LocalLanguageUtil.getInstance().getFirstPrivacyInfo();
    }

    /**
     * 设置第一次弹窗，隐私条款的 - 文案内容
     */
    @APlugFunc
    public void setFirstPrivacyInfo(String info) {
        LocalLanguageUtil.getInstance().setFirstPrivacyInfo(info);
    }
}

/*
 * Two language-code lookups: the device language as mapped by LocalLanguageUtil, and the last
 * loaded code, stored under "type" in the localization KV file.
 */
package com.melleria.sdk.utils;

import android.content.Context;

import com.melleria.base.utils.KVUtil;
import com.melleria.sdk.plug.utils.LocalLanguageUtil;

/**
 * 国际化-语言code
 */
public class LanguageUtil {

    /**
     * 设备语言对应的SDK语言code（如 en、fr、zh-CN）
     */
    public static String getSdkSysLanguageCode(Context context) {
        return LocalLanguageUtil.getInstance().getSystemLanguage(context);
    }

    /**
     * 上次成功加载的语言code，没有时返回 ""
     */
    public static String getLastTimeLanguageCode(Context context) {
        return KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").getString("type", "");
    }
}

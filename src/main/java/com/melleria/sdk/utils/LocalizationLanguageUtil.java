/*
 * Forwards to LocalLanguageUtil.getInstance, so both names give the same singleton.
 */
package com.melleria.sdk.utils;

import com.melleria.sdk.plug.utils.LocalLanguageUtil;

/**
 * 国际化-语言状态：即 LocalLanguageUtil 的单例
 */
public class LocalizationLanguageUtil {

    public static LocalLanguageUtil getInstance() {
        return LocalLanguageUtil.getInstance();
    }
}

/*
 * Maps an SDK language code to a language and area pair: the code is split on - or _, the
 * lower-cased first part must be a DEFAULT_AREA key, and the area comes from the upper-cased
 * second part or else from the map's default.
 */
package com.melleria.sdk.plug;

import android.content.Context;

import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.plug.bean.QiyuLanguageBean;
import com.melleria.sdk.utils.LanguageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK语言code（如 en、fr、zh-CN）转七鱼客服的语言与地区
 */
public class QiyuHelperLanguageUtil {

    //只有语言没有地区时，语言对应的默认地区
    private static final Map<String, String> DEFAULT_AREA = new HashMap<>();

    static {
        DEFAULT_AREA.put("en", "US");
        DEFAULT_AREA.put("zh", "CN");
        DEFAULT_AREA.put("fr", "FR");
        DEFAULT_AREA.put("de", "DE");
        DEFAULT_AREA.put("es", "ES");
        DEFAULT_AREA.put("pt", "PT");
        DEFAULT_AREA.put("it", "IT");
        DEFAULT_AREA.put("ru", "RU");
        DEFAULT_AREA.put("ja", "JP");
        DEFAULT_AREA.put("ko", "KR");
        DEFAULT_AREA.put("th", "TH");
        DEFAULT_AREA.put("vi", "VN");
        DEFAULT_AREA.put("id", "ID");
        DEFAULT_AREA.put("tr", "TR");
        DEFAULT_AREA.put("ar", "SA");
    }

    /**
     * sdkCode 为空时用设备语言；不支持的语言为英语、美国
     */
    public static QiyuLanguageBean getQiyuLanguageCode(Context context, String sdkCode) {
        String code = PreCheck.isAnyBlankOrNull(sdkCode) ? LanguageUtil.getSdkSysLanguageCode(context) : sdkCode;
        // String.valueOf turns a null fallback code into "null", which fails the key check and
        // yields en/US; e.g. "pt_br" gives pt/BR, "ja" gives ja/JP, and "xx-YY" gives en/US.
        String[] parts = String.valueOf(code).split("[-_]");
        String language = parts[0].toLowerCase();
        if (!DEFAULT_AREA.containsKey(language)) {
            return new QiyuLanguageBean("en", "US");
        }
        String area = parts.length > 1 ? parts[1].toUpperCase() : DEFAULT_AREA.get(language);
        return new QiyuLanguageBean(language, area);
    }
}

package com.melleria.base.utils;

public class StringUtil {

    /**
     * null 返回 ""，其余为 String.valueOf（Gson 解析出的数字为 Double，如 8.64E7）
     */
    public static String getString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}

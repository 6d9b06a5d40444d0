/*
 * Checks varargs strings for null, empty or whitespace-only values, with a variant that also
 * rejects the text "null".
 */
package com.melleria.base.utils;

/**
 * 参数空值检查
 */
public class PreCheck {

    /**
     * 任一参数为 null、空串或只含空白时返回 true；不传参数时返回 false
     */
    public static boolean isAnyBlank(String... values) {
        // A null array, as from passing (String[]) null, counts as blank.
        if (values == null) {
            return true;
        }
        for (String value : values) {
            // trim drops every character up to U+0020, so "\t\n " counts as blank.
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 同 isAnyBlank，另外文本 "null"（如 String.valueOf(null) 的结果）也算空
     */
    public static boolean isAnyBlankOrNull(String... values) {
        if (isAnyBlank(values)) {
            return true;
        }
        for (String value : values) {
            // isAnyBlank has already ruled out null values, so trim cannot throw here; " null "
            // also matches.
            if ("null".equals(value.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 所有参数都非空时返回 true
     */
    public static boolean isNoneBlank(String... values) {
        return !isAnyBlank(values);
    }
}

package com.melleria.base.utils;

import com.pellarix.framework.base.GsonUtil;

public class ObjectUtil {

    /**
     * 对象转 JSON 文本（字段名即 JSON 名，null 字段省略）；null 对象返回 ""
     */
    public static String getObjectToJsonString(Object object) {
        return object == null ? "" : GsonUtil.toJson(object);
    }
}

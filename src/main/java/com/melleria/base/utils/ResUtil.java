/*
 * Finds resource ids by type and name in the context's own package, and reads string resources,
 * giving 0 or "" when nothing matches.
 */
package com.melleria.base.utils;

import android.content.Context;

import com.pellarix.framework.log.MLog;

/**
 * 按名字查找宿主包里的资源
 */
public class ResUtil {

    /**
     * @param type 资源类型，如 layout、id、string、style、drawable、color
     * @param name 资源名
     * @return 资源id，找不到时为0
     */
    public static int getResId(Context context, String type, String name) {
        try {
            // getIdentifier returns 0, not an exception, when no resource of that type and name
            // exists.
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            MLog.e(e);
        }
        return 0;
    }

    /**
     * 按名字取Android字符串资源，找不到时为""
     */
    public static String getString(Context context, String name) {
        int id = getResId(context, "string", name);
        // The 0 check keeps getString from throwing Resources.NotFoundException for an unknown
        // name.
        return id == 0 ? "" : context.getString(id);
    }
}

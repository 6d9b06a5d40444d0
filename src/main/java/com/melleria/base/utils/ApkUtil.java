/*
 * Reads facts about the host app from PackageManager and ActivityManager: main process, label,
 * version, meta-data, installed packages and the icon as a bitmap. The label, version, meta-data
 * and icon lookups turn failures into a logged fallback of "", 0 or null. hasInstallApp answers
 * false silently, and isMainProcess catches nothing.
 */
package com.melleria.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Process;

import com.pellarix.framework.log.MLog;

public class ApkUtil {

    /**
     * 当前进程是否为主进程（进程名等于包名）
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                // This process's entry is found by pid; its name equals the package name only in
                // the default process, so a process named "pkg:remote" gives false.
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        // No ActivityManager, no list, or no entry for this pid all count as not main.
        return false;
    }

    /**
     * 应用名（application 的 label），取不到返回 ""
     */
    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // getApplicationLabel falls back to the package name when the app declares no label.
            return String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
        } catch (Exception e) {
            MLog.e(e);
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            // versionName is null when the manifest sets none, and null is then returned, not "".
            return getPackageInfo(context).versionName;
        } catch (Exception e) {
            MLog.e(e);
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (Exception e) {
            MLog.e(e);
            return 0;
        }
    }

    /**
     * 是否安装了指定包名的应用
     */
    public static boolean hasInstallApp(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; only whether the lookup throws
            // NameNotFoundException matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * application 节点下的 meta-data 字符串，没有返回 null
     */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null || appInfo.metaData.get(key) == null) {
                return null;
            }
            // Values are read as Object, so numeric or boolean meta-data also come back as text,
            // e.g. an integer 100 gives "100".
            return String.valueOf(appInfo.metaData.get(key));
        } catch (Exception e) {
            MLog.e(e);
            return null;
        }
    }

    /**
     * 应用图标
     */
    public static Bitmap getBitmap(Context context) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no size, and
            // createBitmap rejects sizes below 1, so each side is at least one pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Drawable bounds start empty, so without setBounds draw paints nothing and the bitmap
            // stays transparent.
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            MLog.e(e);
            return null;
        }
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}

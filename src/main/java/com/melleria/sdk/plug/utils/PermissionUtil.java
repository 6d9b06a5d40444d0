/*
 * Checks and requests Android runtime permissions through a process-wide singleton and routes the
 * system's answer back to the caller's callback. requestPermissions filters out permissions
 * already granted and calls back at once when none remain or the device is below API 23. Otherwise
 * it stores the callback under a fresh request code before asking the Activity. The host must
 * forward its onRequestPermissionsResult here, which finds the callback by that code, sorts
 * denials into ordinary and never-ask-again, and removes the cache entry.
 */
package com.melleria.sdk.plug.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.pellarix.framework.log.MLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PermissionUtil {
    /**
     * Public, static and increased before each real request, so each request gets a new code; the
     * first code used is 10491.
     */
    public static int PERMISSION_REQUEST_CODE = 10490;
    private WeakReference<Activity> mWeakActivity;

    /**
     * Maps a request code to the callback waiting for that answer; an entry lives from the request
     * until its result is handled.
     */
    private HashMap<Integer, PermissionResultCallback> mCallbackCache = new HashMap<>();

    public static PermissionUtil getInstance() {
        return PermissionHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading makes
     * that one-time setup thread-safe.
     */
    private static class PermissionHolder {
        private static final PermissionUtil INSTANCE = new PermissionUtil();
    }

    public boolean checkPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCode;
            try {
                permissionCode = context.checkSelfPermission(permission);
            } catch (Exception e) {
                MLog.e(e);
                return false;
            }
            return permissionCode == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public void requestPermission(Activity activity, String permission, PermissionResultCallback callback) {
        try {
            requestPermissions(activity, new String[]{permission}, callback);
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * 检查并申请权限
     */
    public void requestPermissions(Activity activity, String[] permissions, PermissionResultCallback callback) {

        if (permissions == null || permissions.length < 1) {
            MLog.e("requestPermissions方法传入的permissions数组为空！");
            return;
        }
        // A null activity keeps the previously stored weak reference, which is later used for the
        // rationale check.
        if(activity!=null)
        {
            mWeakActivity = new WeakReference<>(activity);
        }
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // With a null activity the check throws internally and returns false, so the
            // permission stays in the list. No request is then made and no callback runs.
            if (!checkPermission(activity, permission)) {
                needRequestPermissionList.add(permission);
            }
        }
        MLog.d("申请的权限：" + Arrays.toString(permissions));
        MLog.d(needRequestPermissionList + "未被同意，本次需要申请");
        if (needRequestPermissionList.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {callback.onPermissionGranted();}
        } else if(activity!=null){
            // Incremented before use, so the cache entry and the system request share the new
            // code.
            PERMISSION_REQUEST_CODE += 1;
            //缓存Callback以回调
            if (mCallbackCache != null) {mCallbackCache.put(PERMISSION_REQUEST_CODE, callback);}
            try {
                MLog.d("开始请求权限：requestCode = " + PERMISSION_REQUEST_CODE + "，neededPermissions = " + needRequestPermissionList);
                activity.requestPermissions(needRequestPermissionList.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            } catch (Exception e) {
                // When the system call throws, the callback stays in the cache under this code and
                // receives onException.
                if (callback != null) {callback.onException(e);}
            }
        }
    }

    /**
     * 请求权限的结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            MLog.d("PermissionUtil-onRequestPermissionsResult，requestCode = " + requestCode + "，permissions = " + Arrays.toString(permissions) + "，grantResults = " + Arrays.toString(grantResults));
            // A code that requestPermissions did not produce finds no callback, so nothing is
            // called.
            PermissionResultCallback callback = mCallbackCache.get(requestCode);
            if (callback != null) {
                // The system can deliver empty arrays when the request is interrupted; this is
                // reported as a denial with a null list. This early return also skips the cache
                // removal below.
                if (permissions == null || grantResults == null || permissions.length < 1 || grantResults.length < 1) {
                    callback.onPermissionDenied(null);
                    return;
                }
                List<String> deniedPermission = new ArrayList<>();
                List<String> neverAskAgainPermissions = new ArrayList<>();
                // permissions and grantResults are parallel arrays, so index i of one describes
                // index i of the other.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermission.add(permissions[i]);
                    }
                }
                if (!deniedPermission.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        for (String permission : deniedPermission) {
                            // After a denial, shouldShowRequestPermissionRationale returning false
                            // is taken to mean the user chose not to be asked again. Without a
                            // live Activity, no permission is classed that way.
                            if (mWeakActivity != null && mWeakActivity.get() != null && !mWeakActivity.get().shouldShowRequestPermissionRationale(permission)) {
                                neverAskAgainPermissions.add(permission);
                            }
                        }
                    }
                    // One never-ask-again entry is enough to send the whole denied list to
                    // onPermissionDeniedForever. For example, denied [CAMERA, MIC] with only MIC
                    // never-ask gives denied=[CAMERA, MIC] and never=[MIC].
                    if(!neverAskAgainPermissions.isEmpty()){
                        callback.onPermissionDeniedForever(deniedPermission,neverAskAgainPermissions);
                    }
                    else {
                        callback.onPermissionDenied(deniedPermission);
                    }
                } else {
                    callback.onPermissionGranted();
                }
            }
            mCallbackCache.remove(requestCode);
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * onException is called only when activity.requestPermissions throws; every other outcome goes
     * through one of the other three methods.
     */
    public interface PermissionResultCallback {
        void onPermissionGranted();

        /**
         * @param deniedPermission 被拒绝的权限列表（不含永久拒绝）
         */
        void onPermissionDenied(List<String> deniedPermission);

        /**
         * @param deniedPermission 被拒绝的权限列表（含永久拒绝）
         */
        void onPermissionDeniedForever(List<String> deniedPermission,List<String> neverAskAgainPermissions);

        void onException(Exception e);
    }

    /**
     * 打开设置页
     */
    public void openSettingPage(Context context) {
        try {
            // Opens this app's details page in the system settings, where a never-ask-again
            // permission can still be granted by hand. Failures, such as no activity handling the
            // intent, are only logged.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            MLog.e(e);
        }
    }
}

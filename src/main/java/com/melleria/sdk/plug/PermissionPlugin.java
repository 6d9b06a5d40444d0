/*
 * Requests one Android runtime permission at a time for the game and reports the result as a JSON
 * string with status 1 (granted), 2 (denied) or 3 (denied forever). PermissionUtil performs the
 * request, gets the system result forwarded from onRequestPermissionsResult, and calls back into
 * the granted, denied and denied-forever helpers. A list kept by the plugin remembers permissions
 * already asked, so a repeated request that is denied opens the settings dialog instead of a
 * toast, and that dialog removes the permission from the list again. Tip text comes from a
 * resource key for each permission, with a generic fallback.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Toast;

import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.plug.utils.PermissionUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@APlug(name = "PermissionPlugin")
public class PermissionPlugin extends Plug {

    /**
     * Weak, so the plugin does not keep the activity alive; get() can return null once the
     * activity is gone, and that value is passed on to PermissionUtil, Toast and the dialog.
     */
    private WeakReference<Activity> mWeakActivity;

    /**
     * Permissions requested before and not yet cleared by showGoSettingDialog; each permission
     * appears at most once, because it is added only when absent.
     */
    private List<String> mRequestPermissionCache = new ArrayList<>();

    private static final String PLUG_STATUS_DENIED_FOREVER = "3";

    @Override
    public void init(Context context) {
        try {
            mWeakActivity = new WeakReference<>((Activity) context);
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * 单个请求权限 业务方一次只能传一个字束权限
     */
    @APlugFunc("requestOnePermission")
    public void requestOnePermission(final OptCallBack callBack, String permission) {
        MLog.d("请求单个权限：" + permission);
        boolean isSameRequest = false;
        //判断当前请求权限是否重复请求了
        if (mRequestPermissionCache.contains(permission)) {
            //当前要请求的权限跟上一次请求是同一个权限，那么就说明用户拒绝了又想继续使用这个权限，或者没有去开启
            isSameRequest = true;
        } else {
            mRequestPermissionCache.add(permission);
        }
        final boolean finalIsSame = isSameRequest;
        try{
            // An exception thrown while starting the request, or one reported through onException,
            // goes to callBack.onError instead of onComplete.
            PermissionUtil.getInstance().requestPermission(mWeakActivity.get(), permission, new PermissionUtil.PermissionResultCallback() {
                @Override
                public void onPermissionGranted() {
                    callbackGranted(callBack);
                }

                @Override
                public void onPermissionDenied(List<String> permissions) {
                    callbackDenied(callBack, finalIsSame,permissions);
                }

                @Override
                public void onPermissionDeniedForever(List<String> deniedPermission, List<String> deniedForeverPermission) {
                    callbackDeniedForever(callBack, deniedPermission, deniedForeverPermission);
                }

                @Override
                public void onException(Exception exception) {
                    if (null != callBack){
                        callBack.onError(exception);
                    }
                }
            });
        }catch (Exception e){
            if (null != callBack){
                callBack.onError(e);
            }
            MLog.e(e);
        }
    }

    private void callbackGranted(OptCallBack callBack) {
        callbackGame(callBack, "1", "granted", "");
    }

    /**
     * The game receives the full denied list, but the tip uses only its first entry, or the
     * generic text if the list is null or empty.
     */
    private void callbackDenied(OptCallBack callBack, boolean isSameRequest, List<String> permissions) {
        Map<String, Object> map = new HashMap<>();
        map.put("deniedPermissions", permissions);
        callbackGame(callBack, "2", "denied", GsonUtil.toJson(map));
        String deniedPermission = "";
        if (permissions != null && !permissions.isEmpty()){
            deniedPermission = permissions.get(0);
        }
        if (isSameRequest) {
            showGoSettingDialog(deniedPermission);
        } else {
            showDeniedTips(deniedPermission);
        }
    }

    private void callbackDeniedForever(OptCallBack callBack, List<String> deniedPermission, List<String> deniedForeverPermission) {
        Map<String, Object> map = new HashMap<>();
        map.put("deniedPermissions", deniedPermission);
        map.put("deniedForeverPermissions", deniedForeverPermission);
        // Forever-denied permissions are preferred for the tip, and this path shows the settings
        // dialog whatever the cache holds.
        callbackGame(callBack, PLUG_STATUS_DENIED_FOREVER, "denied forever", GsonUtil.toJson(map));
        String permission = "";
        if (deniedForeverPermission != null && !deniedForeverPermission.isEmpty()){
            permission =deniedForeverPermission.get(0);
        }else if (deniedPermission != null && !deniedPermission.isEmpty()){
            permission =deniedPermission.get(0);
        }
        showGoSettingDialog(permission);
    }

    /**
     * 提示权限被拒绝，再次弹起权限选框的时候提示用户权限的作用
     */
    private void showDeniedTips(String permission) {
        String tips = getPermissionDenyTips(permission);
        Toast.makeText(mWeakActivity.get(), tips, Toast.LENGTH_SHORT).show();
    }

    /**
     * 拉起设置界面弹框的通用对话框，表明此处授予权限是干什么的
     */
    private void showGoSettingDialog(String permission) {
        // Removing the permission resets its repeat state, so the next request for it goes down
        // the toast path again.
        if (mRequestPermissionCache != null && !mRequestPermissionCache.isEmpty()) {
            mRequestPermissionCache.remove(permission);
        }

        try {
            String permissionTips = getPermissionDenyTips(permission);

            OverseaShowTipDialogManager.getInstance().showCommonTipsDialog(mWeakActivity.get(),
                    SeaResUtil.getString("lt_other_common_tips"),
                    permissionTips,
                    SeaResUtil.getString("lt_other_common_cancel"),
                    SeaResUtil.getString("lt_android_setting_text"),
                    false,
                    true,
                    new OverseaShowTipDialogManager.DClickListener() {
                        @Override
                        public boolean right() {
                            if (mWeakActivity != null){
                                PermissionUtil.getInstance().openSettingPage(mWeakActivity.get());
                            }
                            return false;
                        }

                        @Override
                        public boolean left() {
                            return false;
                        }
                    }, null, null);
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    private String getPermissionDenyTips(String permission) {
        String tips = "";
        if (PreCheck.isAnyBlankOrNull(permission)) {
            tips = SeaResUtil.getString("lt_android_request_permission_msg2");
            return tips;
        }
        try {
            // Derives the key, e.g. android.permission.CAMERA becomes lt_permission_tips_camera; a
            // blank or failed lookup falls back to lt_android_request_permission_msg2.
            String suffix = permission.replace("android.permission.", "").toLowerCase(Locale.ROOT);
            tips = SeaResUtil.getString("lt_permission_tips_" + suffix);
        }catch (Exception e){
            MLog.e(e);
        }

        if (PreCheck.isAnyBlankOrNull(tips)) {
            MLog.e("读取" + permission + "权限专用翻译失败");
            tips = SeaResUtil.getString("lt_android_request_permission_msg2");
        }
        return tips;
    }

    /**
     * 回调游戏
     *
     * @param status   1:授权通过 2:授权失败 3:授权失败并且被拒绝
     */
    private void callbackGame(OptCallBack callBack, String status, String message, String data) {
        // The data field is itself JSON text, so the result is nested, e.g.
        // {"status":"2","message":"denied","data":"{\"deniedPermissions\":[...]}"}.
        Map<String, String> map = new HashMap<>();
        map.put("status", status);
        map.put("message", message);
        map.put("data", data);

        if (callBack != null) {
            callBack.onComplete(GsonUtil.toJson(map));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the activity's permission result to PermissionUtil so that the pending request
        // can be resolved.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }
}

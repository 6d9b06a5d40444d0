/*
 * Opens a community page for the game on request. init reads a remote on/off switch into mIsOpen.
 * The "followCommunity" entry parses the caller's JSON parameter into a map and hands it to
 * openCommunity, which picks the Facebook or Discord path by the communityName key. Each path
 * starts an ACTION_VIEW intent from the context saved by init and reports through notifyGame,
 * which wraps a status code, message and data into a JSON string for callback.onComplete, while
 * thrown exceptions go to callback.onError. init must run first: before it, mActivity is null and
 * mIsOpen is false, so every request is answered as closed.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.Toast;

import com.melleria.base.utils.ApkUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.CommunityConfig;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

@APlug
public class CommunityPlugin extends Plug {
    /**
     * Context saved by init; the install check, the toast, the version lookup and startActivity
     * all read it.
     */
    private Context mActivity;
    /**
     * Feature gate: false by default and therefore before init; init sets it to true unless the
     * config switch is "0".
     */
    private boolean mIsOpen;

    private final String FACEBOOK_URL = "https://www.facebook.com/";
    private final String DISCORD_URL = "https://discord.gg";
    /**
     * Package name used both for the install check and for reading the installed version code that
     * picks the link form.
     */
    private final String FACEBOOK_PKG_NAME="com.facebook.katana";

    @Override
    public void init(Context activity) {
        mActivity = activity;
        // Enabled is the default, so a missing config, any switch value other than "0", or an
        // exception while reading the config all leave the feature on.
        mIsOpen=true;
        try {
            CommunityConfig communityConfig = ConfigService.getService().getConfigInfo().getCommunityConfig();
            if (null!=communityConfig && "0".equals(communityConfig.getOpenSwitch())) {
                mIsOpen=false;
            }
        } catch (Exception e) {
            MLog.e("初始化失败",e);
        }
    }

    /**
     * Exposed to the game as "followCommunity"; param is a JSON object such as
     * {"communityName":"discord","discordServer":"abc"}. Status "30" means switched off and "2"
     * means bad input; in these early failures the raw param string is returned as data, because
     * nothing has been parsed yet.
     */
    @APlugFunc("followCommunity")
    public void community(OptCallBack<Object> callback, String param) {
        try {
            // A null callback ends the call with only a log line, since no result could be
            // delivered.
            if (callback == null) {
                MLog.e("传入回调为空！");
                return;
            }
            if(!mIsOpen){
                MLog.e("功能不可用！");
                notifyGame("30", "close", param, callback);
                return;
            }

            if (PreCheck.isAnyBlankOrNull(param)) {
                MLog.e("param 参数不能为空！");
                notifyGame("2", "fail", param, callback);
                return;
            }

            Map<String, Object> map = null;
            // Gson maps the object to generic values. A string that is not valid JSON throws, and
            // the outer catch passes the exception to onError.
            map = GsonUtil.gson().fromJson(param, Map.class);
            // An empty object "{}" or a JSON null both end here with the message fail[-101].
            if (null == map || map.size() < 1) {
                notifyGame("2", "fail[-101]", param, callback);
                return;
            }
            openCommunity(map, callback);
        } catch (Exception e) {
            MLog.e("调用community异常", e);
            if (null != callback) {
                callback.onError(e);
            }
        }
    }

    private void openCommunity(Map<String, Object> map, OptCallBack<Object> callback) {
        try {
            // String.valueOf turns a missing key into the text "null", which falls to the default
            // branch like any other unknown name.
            String communityName = String.valueOf(map.get("communityName"));
            switch (communityName) {
                case "facebook":
                    gotoFacebook(map, callback);
                    break;
                case "discord":
                    gotoDiscord(map, callback);
                    break;
                default:
                    MLog.e("找不到指定方法,请重新确认!!");
                    // Unlike the early failures in community, the data returned here is the parsed
                    // map.
                    notifyGame("2", "找不到指定方法,请重新确认", map, callback);
                    break;
            }
        } catch (Exception e) {
            MLog.e("执行方法异常", e);
            if (null != callback) {
                callback.onError(e);
            }
        }
    }

    private void gotoFacebook(Map<String, Object> map, OptCallBack<Object> callback) {
        try {
            // With the app installed the call deep-links into it. Otherwise it shows a localized
            // toast, or the English fallback when the resource is blank, and reports status "2"
            // with that same text.
            if(ApkUtil.hasInstallApp(mActivity,FACEBOOK_PKG_NAME)){
                toFacebookFans(map, callback);
            }else{
                String appStr = SeaResUtil.getString("lt_other_common_uninstall_app");
                if(PreCheck.isAnyBlankOrNull(appStr)){
                    appStr="App not installed";
                }
                // The toast has its own try, so a failure to show it still lets the game receive
                // the failure result below.
                try{
                    Toast.makeText(mActivity, appStr, Toast.LENGTH_LONG).show();
                }catch (Exception es){
                    MLog.e(es);
                }
                notifyGame("2", appStr, map, callback);
            }
        } catch (Exception e) {
            MLog.e(e);
            if (null != callback) {
                callback.onError(e);
            }
        }
    }


    private void gotoDiscord(Map<String, Object> map, OptCallBack<Object> callback) {
        try {
            String discordUrl = DISCORD_URL;
            // A non-string value makes this cast throw, and the exception reaches onError. A blank
            // or absent server keeps the bare base address; server "abc" gives base + "/abc".
            String discordServer = (String) map.get("discordServer");
            if (!PreCheck.isAnyBlankOrNull(discordServer)) {
                discordUrl = discordUrl + "/" + discordServer;
            }
            MLog.e("跳转到discord discordUrl=" + discordUrl);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(discordUrl));
            mActivity.startActivity(intent);
            // Success here only means startActivity returned. No app check is made, so the system
            // chooses whatever handles the link.
            notifyGame("1", "success", map, callback);
        } catch (Exception e) {
            MLog.e(e);
            if (null != callback) {
                callback.onError(e);
            }
        }
    }

    /**
     * 开启Facebook粉丝页
     */
    private void toFacebookFans(Map<String, Object> map, OptCallBack<Object> callback) {
        try {
            Object communityParam = map.get("communityParam");
            // A missing or blank communityParam falls back to the id "friends".
            String id = communityParam == null ? null : String.valueOf(communityParam);
            if (PreCheck.isAnyBlankOrNull(id)) {
                id = "friends";
            }
            // If the package disappears after the install check, this lookup throws and the error
            // reaches onError.
            int versionCode = mActivity.getPackageManager().getPackageInfo(FACEBOOK_PKG_NAME, 0).versionCode;
            MLog.d("跳转到Facebook粉丝页 versionCode=" + versionCode);
            String url;
            // FB version code: 3002850
            if (versionCode >= 3002850) {
                url = "fb://facewebmodal/f?href=" + FACEBOOK_URL + id;
            } else {
                url = "fb://page/" + id;
            }
            MLog.d("跳转到Facebook粉丝页：" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            mActivity.startActivity(intent);
            notifyGame("1", "success", map, callback);
        } catch (Exception e) {
            MLog.e(e);
            if (null != callback) {
                callback.onError(e);
            }
        }
    }

    /**
     * Builds the result for every outcome that is not an exception, e.g.
     * {"status":"1","message":"success","data":{...}}. If serialization throws, the error goes to
     * onError instead.
     */
    private void notifyGame(String code, String msg, Object data, OptCallBack<Object> callback) {
        try {
            Map<String, Object> rstMap = new HashMap();
            rstMap.put("status", code);
            rstMap.put("message", msg);
            rstMap.put("data", data);
            if (null != callback) {
                callback.onComplete(GsonUtil.toJson(rstMap));
            }
        } catch (Exception e) {
            MLog.e(e);
            if (null != callback) {
                callback.onError(e);
            }
        }
    }

    /**
     * Every lifecycle hook from here to the end of the class is empty, so this plugin ignores
     * these host events.
     */
    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}

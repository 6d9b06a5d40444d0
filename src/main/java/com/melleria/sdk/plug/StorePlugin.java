/*
 * Lets the game open the app's store listing for a rating. init reads a review switch from
 * ConfigService. When asked, showStoreReview either reports that the feature is closed or calls
 * goToGPReview. goToGPReview tries the market URI in com.android.vending and then an http Play
 * link. Every outcome reaches the callback through notifyGame as a JSON string with status,
 * message and data.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.melleria.config.ConfigService;
import com.melleria.config.entity.StorePLugConfig;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 游戏评分插件
 **/
@APlug
public class StorePlugin extends Plug {
    private Context mContext;
    private boolean mIsReviewOpen;//是否显示评分

    @Override
    public void init(Context context) {
        mContext = context;

        // Reviews are on by default. Only a config whose review switch is exactly "0" turns them
        // off, and a null config or a read error leaves them on.
        mIsReviewOpen = true;
        try {
            StorePLugConfig configInfo = ConfigService.getService().getConfigInfo().getStorePLugConfig();
            if (configInfo != null && "0".equals(configInfo.getReviewSwitch())) {
                mIsReviewOpen = false;
            }
        } catch (Exception e) {
            MLog.e("谷歌商店评分插件 获取配置异常", e);
        }
    }

    @APlugFunc
    public void showStoreReview(OptCallBack<Object> callBack) {
        try {
            // A null callback returns without opening anything, because there would be nowhere to
            // report the result.
            if (callBack == null) {
                MLog.e("传入回调为空！");
                return;
            }

            if (!mIsReviewOpen) {
                MLog.e("功能不可用！");
                notifyGame("30", "close", "", callBack);
                return;
            }

            // Uses the context saved by init. If it is null, both attempts in goToGPReview throw
            // and the result is status "2" with message "exception".
            goToGPReview(mContext, callBack);

        } catch (Exception e) {
            MLog.e("调用getRateUrl异常", e);
            if (callBack != null) {
                callBack.onError(e);
            }
        }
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
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void goToGPReview(Context context, OptCallBack<Object> callBack) {
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store page out of the back stack. NEW_DOCUMENT together with
            // MULTIPLE_TASK opens it in a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // Restricting the intent to com.android.vending makes startActivity throw when that
            // package cannot handle it, which sends control to the web fallback.
            intent.setPackage("com.android.vending");
            context.startActivity(intent);

            notifyGame("1", "success", "", callBack);
        } catch (Exception e) {
            MLog.e(e);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                        + context.getPackageName()));
                // resolveActivity returning null means no app can open the http link, so status
                // "2" is reported instead of starting it.
                if (intent.resolveActivity(context.getPackageManager()) != null) {//可以接收
                    context.startActivity(intent);

                    notifyGame("1", "success", "", callBack);
                } else {
                    notifyGame("2", "No browser application found", "", callBack);
                }
            } catch (Exception ex) {
                notifyGame("2", "exception", "", callBack);
                MLog.e(ex);
            }
        }
    }

    /**
     * Status "1" with message "success" and data "" becomes a JSON object holding those three
     * fields. If serialization fails, onError is called instead.
     */
    private void notifyGame(String status, String message, Object data, OptCallBack callBack) {
        try {
            Map map = new HashMap();
            map.put("status", status);//1-成功 2-失败 30-关闭
            map.put("message", message);
            map.put("data", data);

            if (callBack != null) {
                callBack.onComplete(GsonUtil.toJson(map));
            }
        } catch (Exception e) {
            MLog.e(e);
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }
}

/*
 * Holds small shared helpers, here the launcher that opens a web page inside the SDK's own
 * activity.
 */
package com.melleria.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melleria.sdk.activity.SdkActivity;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.js.BaseObject;
import com.pellarix.framework.base.GsonUtil;

/**
 * 业务相关的通用方法
 */
public class BusinessUtil {

    /**
     * 用SdkActivity打开网页(带返回按钮的布局lt_activity_sdk_web，页面桥接对象BaseObject，当前登录账号)。
     * 方向不传，SdkActivity取配置里的方向。
     */
    public static void openSDKActivity(Context context, String url) {
        Intent intent = new Intent(context, SdkActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("layout", "lt_activity_sdk_web");
        intent.putExtra("objectName", BaseObject.class.getName());
        // The logged-in user goes along as a JSON string in the intent.
        intent.putExtra("userInfo", GsonUtil.toJson(UserManager.getInstance().getLoginUser()));
        // A context that is not an Activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

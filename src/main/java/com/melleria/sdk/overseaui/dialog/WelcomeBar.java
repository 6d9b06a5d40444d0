/*
 * Adds a short-lived text bar to the activity's content frame on the UI thread, fills it with the
 * localized welcome string, and removes it after SHOW_TIME_MS; any exception while building it is
 * logged and no bar is shown.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melleria.base.utils.ResUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.log.MLog;

/**
 * 登录成功后的欢迎条(布局ltsea_welcome_bar)：在游戏界面顶部显示"欢迎，用户名"，几秒后自动移除
 */
public class WelcomeBar {

    private static final long SHOW_TIME_MS = 3000;
    private static final int MARGIN_TOP_DP = 16;

    private final Activity mActivity;

    public WelcomeBar(Activity activity) {
        mActivity = activity;
    }

    public void show(final String name) {
        // Without an activity there is no UI thread or content view to use, so the call does
        // nothing.
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ViewGroup content = mActivity.findViewById(android.R.id.content);
                    TextView bar = (TextView) LayoutInflater.from(mActivity).inflate(
                            ResUtil.getResId(mActivity, "layout", "ltsea_welcome_bar"), content, false);
                    // Every "%@" in the localized string is replaced by the name, with a null name
                    // treated as empty.
                    bar.setText(SeaResUtil.getString("lt_login_common_welcome").replace("%@", name == null ? "" : name));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    params.topMargin = PhoneUtil.dp2px(mActivity, MARGIN_TOP_DP);
                    content.addView(bar, params);
                    // The removal is posted on the bar itself and captures the same content view,
                    // so it runs on the UI thread about three seconds after the bar is added.
                    bar.postDelayed(() -> content.removeView(bar), SHOW_TIME_MS);
                } catch (Exception e) {
                    MLog.e(e);
                }
            }
        });
    }
}

/*
 * Account center built on BaseCommonDialog. The constructor picks the content layout, shows the
 * close button and makes back pop DialogStack. initView then fills the title, the display name,
 * the id line and two buttons once the content is inflated. getDisplayName is package-visible and
 * is reused by AccountConnectDialog for its current-account line.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melleria.base.utils.ResUtil;
import com.melleria.base.utils.UIUtil;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.base.BaseCommonDialog;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.callback.SingleCall;

/**
 * 账号中心(布局ltsea_account_center_dialog)：当前用户，切换账号与绑定账号。
 * 点击后先关闭本弹窗，再回调{"type":"switch"}或{"type":"bind"}
 */
public class AccountCenterDialog extends BaseCommonDialog {

    private final Activity mActivity;
    private final UserBean mUser;
    private final SingleCall mCallback;

    public AccountCenterDialog(Activity activity, UserBean user, SingleCall callback) {
        super(activity);
        mActivity = activity;
        mUser = user;
        mCallback = callback;
        setContentView("ltsea_account_center_dialog", true);
        setCloseVisible(View.VISIBLE);
        // 可取消时返回键同关闭按钮，移出弹窗栈
        setBackListener(new SingleCall() {
            @Override
            public void call(Object o) {
                DialogStack.getInstance().pop(mActivity);
            }
        });
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view);
            }
        });
    }

    private void initView(View view) {
        setText(view, "lt_tv_title", SeaResUtil.getString("lt_login_common_account_center_title"));
        setText(view, "lt_tv_user_name", getDisplayName(mUser));
        // The localized template has each %@ replaced with the user id, or with an empty string
        // when the user or its id is null.
        setText(view, "lt_tv_user_id", SeaResUtil.getString("lt_login_common_account_center_user_id")
                .replace("%@", mUser == null || mUser.getUserId() == null ? "" : mUser.getUserId()));
        TextView switchButton = setText(view, "lt_btn_switch", SeaResUtil.getString("lt_login_common_change_account"));
        UIUtil.setOnTouchScale(switchButton);
        switchButton.setOnClickListener(v -> answer("switch"));
        TextView bindButton = setText(view, "lt_btn_bind", SeaResUtil.getString("lt_login_common_account_center_bind"));
        UIUtil.setOnTouchScale(bindButton);
        bindButton.setOnClickListener(v -> answer("bind"));
    }

    private void answer(String type) {
        // Popping first means this dialog is already off DialogStack by the time the callback
        // runs.
        DialogStack.getInstance().pop(mActivity);
        if (mCallback != null) {
            // The JSON is built by string concatenation; answer is called only with "switch" or
            // "bind", so no escaping is needed for the values used here.
            mCallback.call("{\"type\":\"" + type + "\"}");
        }
    }

    private TextView setText(View view, String idName, String text) {
        // A missing id makes findViewById return null and setText throw. The exception is not
        // caught in this class: it reaches BaseCommonDialog.initFrame's catch, which logs it and
        // leaves the content partly filled.
        TextView textView = view.findViewById(ResUtil.getResId(mActivity, "id", idName));
        textView.setText(text);
        return textView;
    }

    /**
     * 显示的用户名：昵称，游客为"游客"文案，否则用户id
     */
    static String getDisplayName(UserBean user) {
        // Priority order: a non-empty nickname, then the guest text when isGuest is "1", then
        // userId, then an empty string. For example, nickname "" with isGuest "1" gives the guest
        // text, while isGuest "0" with userId "123" gives "123".
        if (user == null) {
            return "";
        }
        if (!TextUtils.isEmpty(user.getNickName())) {
            return user.getNickName();
        }
        if ("1".equals(user.getIsGuest())) {
            return SeaResUtil.getString("lt_login_common_account_center_guest");
        }
        return user.getUserId() == null ? "" : user.getUserId();
    }
}

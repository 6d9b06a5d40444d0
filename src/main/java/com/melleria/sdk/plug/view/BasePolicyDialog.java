/*
 * Builds the shared policy dialog. The constructor sets the layout and registers initView to run
 * when the sub view is created. initView fills the four texts from the subclass's getTexts and
 * wires the buttons and the two policy links. Button actions go to listeners that are read at
 * click time, so setConfirmListener and setCancelListener may be called after construction.
 */
package com.melleria.sdk.plug.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melleria.base.utils.ResUtil;
import com.melleria.sdk.overseaui.base.BaseCommonDialog;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.plug.utils.PolicyUtil;
import com.melleria.sdk.utils.BusinessUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.callback.SingleCall;

/**
 * 政策弹窗的共用部分(布局lt_policy_protocol_dialog)：标题、说明、两个政策链接、取消与确认按钮。
 * 文字在显示时从当前语言包取，所以切换语言后再弹出就是新语言。
 */
public abstract class BasePolicyDialog extends BaseCommonDialog {
    private final Activity mActivity;
    private SingleCall mConfirmListener;
    private SingleCall mCancelListener;

    BasePolicyDialog(Activity activity) {
        super(activity);
        mActivity = activity;
        setContentView("lt_policy_protocol_dialog", true);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view);
            }
        });
    }

    /**
     * @return 标题、说明、取消按钮、确认按钮的文字
     */
    abstract String[] getTexts();

    private void initView(View view) {
        // The array must hold at least four entries, in title, content, cancel, confirm order; a
        // shorter one throws here.
        String[] texts = getTexts();
        setText(view, "lt_tv_title", texts[0]);
        setText(view, "lt_tv_content", texts[1]);
        // Cancel with no listener does nothing, so the dialog stays open.
        setText(view, "lt_btn_cancel", texts[2]).setOnClickListener(v -> {
            if (mCancelListener != null) {
                mCancelListener.call(null);
            }
        });
        // 没有确认监听(账号中心)时确认只关闭弹窗
        setText(view, "lt_btn_confirm", texts[3]).setOnClickListener(v -> {
            if (mConfirmListener != null) {
                mConfirmListener.call(null);
            } else {
                DialogStack.getInstance().pop(mActivity);
            }
        });
        // 1 隐私协议，2 用户协议
        setText(view, "lt_tv_privacy", SeaResUtil.getString("lt_privacy_common_privacy_policy")).setOnClickListener(v ->
                BusinessUtil.openSDKActivity(mActivity, PolicyUtil.getPrivacyProtocolUrl(mActivity, 1)));
        setText(view, "lt_tv_agreement", SeaResUtil.getString("lt_privacy_common_user_agreement")).setOnClickListener(v ->
                BusinessUtil.openSDKActivity(mActivity, PolicyUtil.getPrivacyProtocolUrl(mActivity, 2)));
    }

    private TextView setText(View view, String idName, String text) {
        // The id is looked up by name at runtime. A name missing from the layout gives a null
        // view, and setText then throws.
        TextView textView = view.findViewById(ResUtil.getResId(mActivity, "id", idName));
        textView.setText(text);
        return textView;
    }

    public void setConfirmListener(SingleCall listener) {
        mConfirmListener = listener;
    }

    public void setCancelListener(SingleCall listener) {
        mCancelListener = listener;
    }
}

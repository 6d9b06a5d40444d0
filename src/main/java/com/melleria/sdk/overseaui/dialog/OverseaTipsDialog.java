/*
 * Builds a tips dialog on top of BaseCommonDialog: the builder-style setters only store texts,
 * listeners and the close icon in fields, and initView copies them into the views when the base
 * class reports that its sub view was created. Because initView is the only place that writes
 * text, values set later reach the screen only if the view is built again. Back handling either
 * goes to a stored SingleCall or pops this dialog off DialogStack for its activity.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.base.utils.UIUtil;
import com.melleria.sdk.overseaui.base.BaseCommonDialog;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.pellarix.framework.callback.SingleCall;

/**
 * 通用提示弹窗(布局ltsea_tips_dialog)：标题、内容、可选的第二段文字、左右两个按钮。
 * 文字与监听先记下，视图创建时再设置；按钮点击时读当前监听，所以复用的弹窗换了监听也生效。
 */
public class OverseaTipsDialog extends BaseCommonDialog {

    /**
     * Used both to resolve resource ids by name and as the key for DialogStack lookups in back.
     */
    private final Activity mActivity;
    /** true时只有左按钮 */
    private final boolean mIsAlone;
    /** true时在内容下显示content2 */
    private final boolean mHasContent2;
    /**
     * Fixed at construction, unlike the other texts, and shown only when mHasContent2 is true and
     * the text is not blank.
     */
    private final String mContent2;

    private String mTitle;
    private String mMessage;
    private View.OnClickListener mMessageListener;
    private String mLeftText;
    private View.OnClickListener mLeftListener;
    private String mRightText;
    private View.OnClickListener mRightListener;
    /**
     * Drawable resource id for the close button; the default 0 leaves the frame's own image in
     * place.
     */
    private int mCloseIcon;
    /**
     * Kept here as well as in the base class so back can tell whether a listener was set.
     */
    private SingleCall mBackListener;

    public OverseaTipsDialog(Activity activity, boolean isAlone) {
        this(activity, isAlone, false, null);
    }

    public OverseaTipsDialog(Activity activity, boolean isAlone, boolean hasContent2, String content2) {
        super(activity);
        mActivity = activity;
        mIsAlone = isAlone;
        mHasContent2 = hasContent2;
        mContent2 = content2;
        // The close button starts visible; setBtn can hide it later.
        setContentView("ltsea_tips_dialog", true);
        setCloseVisible(View.VISIBLE);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view);
            }
        });
    }

    private void initView(View view) {
        setText(view, "lt_tv_title", mTitle);
        TextView message = setText(view, "lt_tv_message", mMessage);
        // A null listener turns the click into a no-op.
        message.setOnClickListener(v -> {
            if (mMessageListener != null) {
                mMessageListener.onClick(v);
            }
        });
        TextView content2 = setText(view, "lt_tv_content2", mContent2);
        // Otherwise the visibility stays as the layout declares it; the second text shares the
        // message's click listener.
        if (mHasContent2 && !PreCheck.isAnyBlank(mContent2)) {
            content2.setVisibility(View.VISIBLE);
            content2.setOnClickListener(v -> {
                if (mMessageListener != null) {
                    mMessageListener.onClick(v);
                }
            });
        }
        TextView left = setText(view, "lt_btn_left", mLeftText);
        UIUtil.setOnTouchScale(left);
        left.setOnClickListener(v -> {
            if (mLeftListener != null) {
                mLeftListener.onClick(v);
            }
        });
        TextView right = setText(view, "lt_btn_right", mRightText);
        // With mIsAlone the right button is hidden with GONE, but its text and listener are still
        // set.
        right.setVisibility(mIsAlone ? View.GONE : View.VISIBLE);
        UIUtil.setOnTouchScale(right);
        right.setOnClickListener(v -> {
            if (mRightListener != null) {
                mRightListener.onClick(v);
            }
        });
        if (mCloseIcon != 0) {
            // 关闭按钮在外框(lt_common_dialog)里；视图创建时外框还未挂到窗口上，getRootView就是外框
            View close = view.getRootView().findViewById(ResUtil.getResId(mActivity, "id", "lt_iv_close"));
            if (close != null) {
                close.setBackgroundResource(mCloseIcon);
            }
        }
    }

    /**
     * Assumes the id exists in the inflated view; with a missing id, findViewById returns null and
     * setText throws.
     */
    private TextView setText(View view, String idName, String text) {
        TextView textView = view.findViewById(ResUtil.getResId(mActivity, "id", idName));
        textView.setText(text);
        return textView;
    }

    public OverseaTipsDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public OverseaTipsDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    /**
     * @param listener 点击内容(及第二段文字)时调用
     */
    public OverseaTipsDialog setMessage(String message, View.OnClickListener listener) {
        mMessage = message;
        mMessageListener = listener;
        return this;
    }

    public OverseaTipsDialog setLeftButton(String text, View.OnClickListener listener) {
        mLeftText = text;
        mLeftListener = listener;
        return this;
    }

    public OverseaTipsDialog setRightButton(String text, View.OnClickListener listener) {
        mRightText = text;
        mRightListener = listener;
        return this;
    }

    @Override
    public void setBackListener(SingleCall listener) {
        mBackListener = listener;
        super.setBackListener(listener);
    }

    /**
     * 构建本弹窗的页面
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * @param icon 关闭按钮的图(drawable资源id)
     */
    public void setCloseIcon(int icon) {
        mCloseIcon = icon;
    }

    /**
     * @param showBack  是否显示返回按钮
     * @param showClose 是否显示关闭按钮
     */
    public void setBtn(boolean showBack, boolean showClose) {
        setBackVisible(showBack ? View.VISIBLE : View.GONE);
        setCloseVisible(showClose ? View.VISIBLE : View.GONE);
    }

    /**
     * 返回：有返回监听时交给它，否则本弹窗在栈顶时移出弹窗栈
     */
    public void back() {
        // The listener receives null as its argument; without a listener, the pop only happens
        // when DialogStack reports this dialog as shown for the activity, so back on a covered
        // dialog does nothing.
        if (mBackListener != null) {
            mBackListener.call(null);
        } else if (DialogStack.getInstance().isShow(this, mActivity)) {
            DialogStack.getInstance().pop(mActivity);
        }
    }
}

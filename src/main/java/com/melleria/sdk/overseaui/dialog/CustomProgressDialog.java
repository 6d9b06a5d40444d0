/*
 * Shows a dialog in the CustomDialog style with a layout holding one text line; the constructor
 * resolves the style, layout and view ids by name through ResUtil, and setMessage writes into the
 * text view that was looked up once at construction.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.melleria.base.constant.ResId;
import com.melleria.base.utils.ResUtil;

/**
 * 加载中提示框：转圈加一行文字
 */
public class CustomProgressDialog extends Dialog {
    private final TextView mTvMessage;

    public CustomProgressDialog(Activity activity) {
        super(activity, ResUtil.getResId(activity, "style", "CustomDialog"));
        setContentView(ResUtil.getResId(activity, "layout", ResId.layout.lt_dialog_custom_progress));
        mTvMessage = findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_tv_message));
    }

    public void setMessage(String message) {
        mTvMessage.setText(message);
    }
}

/*
 * Shows a dialog for picking a birth year and hands the chosen year to a caller-supplied callback
 * when the user confirms. initView runs from the sub-view callback registered with the base
 * dialog, wires the views and starts the year label at the current year. Tapping the label builds
 * a DatePicker popup on first use and toggles it after that; the popup hides the month and day
 * columns where it can and caps dates at today. Each picker change writes mYear and the label, and
 * closing the popup rewrites the label from mYear, so the label and the confirmed value stay in
 * step.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melleria.base.utils.ResUtil;
import com.melleria.base.utils.UIUtil;
import com.melleria.sdk.overseaui.base.BaseCommonDialog;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;

import java.util.Calendar;

public class UserBirthYearChooseDialog extends BaseCommonDialog implements DatePicker.OnDateChangedListener {

    private final Activity mActivity;
    private SingleCall<Object> mConfirmListener;

    private TextView mTvBirthYear;
    private PopupWindow mPopupWindow;

    private PopupWindow.OnDismissListener mPopDismissListener;

    /**
     * Year reported on confirm; initView seeds it with the current year and onDateChanged
     * overwrites it with each picker change.
     */
    private int mYear = 0;
    public UserBirthYearChooseDialog(Activity activity, SingleCall<Object> confirmListener) {
        super(activity);
        mActivity = activity;
        // With a null activity everything below is skipped, so the dialog gets no layout, no
        // sub-view callback and no confirm listener.
        if(mActivity == null) {
            return;
        }
        setLayoutRatio(mPortraitWidthRatio, -1.0F, mLandscapeWidthRatio, mLandscapeHeightRatio);
        setContentView("ltsea_user_birth_year_choose_dialog", true);
        setCloseVisible(View.VISIBLE);
        setBackVisible(View.VISIBLE);

        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view, orientation);
            }
        });
        mConfirmListener = confirmListener;
    }


    private void initView(View contentView, int orientation) {
        try {
            // Re-syncs the label with mYear whenever the popup closes, whether through the toggle
            // below or any other dismissal.
            mPopDismissListener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    notifyTextChange();
                }
            };
            TextView tvTitle = contentView.findViewById(
                    ResUtil.getResId(mActivity, "id", "lt_tv_title"));
            tvTitle.setText(SeaResUtil.getString("lt_login_common_select_birth_year"));

            Calendar calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mTvBirthYear = contentView.findViewById(
                    ResUtil.getResId(mActivity, "id", "lt_tv_birth_year"));
            mTvBirthYear.setTextColor(mActivity.getResources().getColor(ResUtil.getResId(mActivity, "color",
                    "black")));
            mTvBirthYear.setText(mYear + "");
            Button btnConfirm = contentView.findViewById(
                    ResUtil.getResId(mActivity, "id", "lt_btn_confirm"));
            btnConfirm.setText(SeaResUtil.getString("lt_other_common_ok"));

            // The popup is built on the first tap rather than here because its size comes from
            // this label's width and height, which are nonzero only after layout.
            mTvBirthYear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPopupWindow != null) {
                        if (mPopupWindow.isShowing()) {
                            //如果已经显示则消失
                            mPopupWindow.setFocusable(false);
                            mPopupWindow.dismiss();
                        } else {
                            //如果没有显示则进行显示.并设置偏移量
                            mPopupWindow.showAtLocation(contentView, Gravity.CENTER, 0, PhoneUtil.dp2px(mActivity, POP_WINDOW_DOWN));
                        }
                    } else {
                        // First click: create and show the popup
                        initPopWindow(contentView);
                    }
                }
            });
            UIUtil.setOnTouchScale(btnConfirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mConfirmListener != null) {
                        // mYear is an int, so the listener receives a boxed Integer as its Object
                        // argument.
                        mConfirmListener.call(mYear);
                    }
                }
            });
        } catch (Exception e) {
            // A failed view or resource lookup is logged, and any listeners not yet attached stay
            // unattached.
            MLog.e(e);
        }
    }

    /**
     * Downward offset in dp from the window centre at which the popup appears; it goes through
     * PhoneUtil.dp2px on every show.
     */
    private final int POP_WINDOW_DOWN = 56;

    private void initPopWindow(View contentView) {
        try {

            DisplayMetrics outMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            View popView = LayoutInflater.from(mActivity).inflate(ResUtil.getResId(mActivity, "layout",
                    "ltsea_choose_birth_year_popwindow"), null);
            int width = mTvBirthYear.getWidth();
            // Five label heights tall, e.g. a 40 px label gives a 200 px popup, while the width
            // matches the label exactly.
            int height = mTvBirthYear.getHeight() * 5;

            DatePicker datePicker = popView.findViewById(ResUtil.getResId(mActivity, "id", "lt_dp_year_choose_date_picker"));
            Resources systemResources = Resources.getSystem();
            if(systemResources != null) {
                // The month and day columns are found through the framework's internal ids in the
                // android package; they are hidden only when both are found, so a picker lacking
                // either id keeps all its columns.
                NumberPicker monthNumberPicker = datePicker.findViewById(systemResources.getIdentifier("month",
                        "id", "android"));
                NumberPicker dayNumberPicker = datePicker.findViewById(systemResources.getIdentifier("day",
                        "id", "android"));

                if (monthNumberPicker != null && dayNumberPicker != null) {
                    monthNumberPicker.setVisibility(View.GONE);
                    dayNumberPicker.setVisibility(View.GONE);
                }
            }

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
            // Starting at today's date with this dialog as listener makes every scroll of the year
            // column call onDateChanged.
            datePicker.init(year, month, day, UserBirthYearChooseDialog.this);
            // Caps the picker at the present moment, so no future year can be chosen.
            datePicker.setMaxDate(System.currentTimeMillis());

            mPopupWindow = new PopupWindow(popView, width, height);
            mPopupWindow.setFocusable(true);
            // Activity.getDrawable(int) needs API 21, so older devices show the popup without this
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPopupWindow.setBackgroundDrawable(mActivity.getDrawable(
                        ResUtil.getResId(mActivity, "drawable", "lt_common_dialog_bg")));
            }
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            //设置偏移量
            mPopupWindow.showAtLocation(contentView, Gravity.CENTER, 0, PhoneUtil.dp2px(mActivity, POP_WINDOW_DOWN));
            // Registered after the first show; it stays on this popup instance and fires on every
            // later dismissal too.
            mPopupWindow.setOnDismissListener(mPopDismissListener);
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        // Only the year is kept; the month and day the picker reports are ignored.
        mYear = year;
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvBirthYear.setText(mYear  + "");
            }
        });
    }

    private void notifyTextChange() {
        mTvBirthYear.setText(mYear  + "");
    }
}

/*
 * Builds a frameless DialogFragment whose window size comes from screen-fraction ratios, with
 * separate ratios for portrait and landscape. onCreateView reads the game's orientation from
 * ConfigService, turns the ratios into pixel sizes, picks an orientation-specific layout, and
 * wires up the back-key and cancel behaviour. onStart then applies the stored size to the window,
 * so onCreateView must run first. Showing and dismissing go through fragment transactions that
 * allow state loss, and onResume tells DialogStack to hide every stacked dialog below the top one.
 */
package com.melleria.sdk.overseaui.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.melleria.base.constant.ResId;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.config.ConfigService;
import com.melleria.sdk.utils.PhoneUtil;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;

/**
 * 支持配置横竖屏尺寸比例
 */
public class CustomScaleDialog extends DialogFragment {
    /**
     * DIALOG_TYPE_WITH_LOGO gives a landscape width of 0.8; any other type leaves landscape width
     * at -1, which means wrap content.
     */
    public static final int DIALOG_TYPE_WITH_LOGO = 0;
    public static final int DIALOG_TYPE_NORMAL = 1;

    public interface LifeCycleListener {
        void onResume();
        void onPause();
    }

    /**
     * 提供一堆可自定义的监听器
     */
    public interface CancelDismissListener {
        void onCancel();
        void onDismiss();
    }

    private CancelDismissListener mCancelDismissListener;
    private LifeCycleListener mLifeCycleListener;
    protected String mDialogName = "CustomScaleDialog"; //用作fragment的tag标记
    /**
     * A ratio of -1, or any value of 0 or below, means wrap content. A value above 1 for width, or
     * 1 and above for height, means match parent. Anything else is taken as a fraction of the
     * screen size.
     */
    private float mPortraitWidthRatio = -1;
    private float mPortraitHeightRatio = -1;
    private float mLandscapeWidthRatio = -1;
    private float mLandscapeHeightRatio = -1;
    /**
     * Width divided by height. It is used only when it is above 0, and then only to derive a side
     * that would otherwise wrap content.
     */
    private float mRatio = 0; //比例=宽/高
    private int mWidth; //宽
    private int mHeight; //高
    private boolean isAutoAdaptLayout =false;
    private String mContentViewName; //内容的布局文件

    private boolean mIsCanCancel = false;
    private boolean mIsCanceledOnTouchOutside =false;

    /**
     * The no-arg constructor applies a frameless style with theme 0; newInstance replaces this
     * with the SDK dialog style.
     */
    public CustomScaleDialog() {
        setStyle(DialogFragment.STYLE_NO_FRAME ,0);
    }

    /**
     * Portrait width is 0.89 of the screen for both types. For example, a 1080-pixel-wide portrait
     * screen gives a window width of (int)(1080 * 0.89) = 961 pixels, while portrait height wraps
     * content.
     */
    public static CustomScaleDialog newInstance(Context activity, int type) {
        CustomScaleDialog dialog = new CustomScaleDialog();
        int resId = ResUtil.getResId(activity, "style", ResId.id.lt_common_dialog_style);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME , resId);
        if (type == DIALOG_TYPE_WITH_LOGO) {
            dialog.setLayoutRatio(0.89f, -1, 0.8f, -1);
        } else {
            dialog.setLayoutRatio(0.89f, -1, -1, -1);
        }
        return dialog;
    }

    /**
     * 设置内容view
     *
     * @param contentViewName 内容view的文件名字
     */
    public void setContentView(String contentViewName,boolean autoAdaptLayout) {
        isAutoAdaptLayout =autoAdaptLayout;
        this.mContentViewName = contentViewName;
    }

    public void setDialogName(String dialogName) {
        this.mDialogName = dialogName;
    }

    public String getDialogName() {
        return mDialogName;
    }

    public void setLayoutRatio(float portraitWidthRatio, float portraitHeightRatio, float landscapeWidthRatio, float landscapeHeightRatio) {
        this.mPortraitWidthRatio = portraitWidthRatio;
        this.mPortraitHeightRatio = portraitHeightRatio;
        this.mLandscapeWidthRatio = landscapeWidthRatio;
        this.mLandscapeHeightRatio = landscapeHeightRatio;
    }

    /**
     * Same as the four-argument form but also sets the width/height ratio; cloneDialog uses this
     * overload to copy all five values.
     */
    public void setLayoutRatio(float portraitWidthRatio, float portraitHeightRatio, float landscapeWidthRatio, float landscapeHeightRatio, float ratio) {
        this.mPortraitWidthRatio = portraitWidthRatio;
        this.mPortraitHeightRatio = portraitHeightRatio;
        this.mLandscapeWidthRatio = landscapeWidthRatio;
        this.mLandscapeHeightRatio = landscapeHeightRatio;
        this.mRatio = ratio;

    }

    public void setCancelDismissListener(CancelDismissListener listener) {
        this.mCancelDismissListener = listener;
    }
    public void setLifeCycleListener(LifeCycleListener listener){
    	this.mLifeCycleListener = listener;
    }

    /**
     * mWidth and mHeight are only filled in onCreateView, which the fragment lifecycle runs before
     * onStart, so the window gets the sizes computed there.
     */
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(mWidth, mHeight);
        }
    }

    public void onResume() {
        super.onStart();
        super.onResume();
        // Each resume hides every stacked dialog except the top one, so a dialog coming back to
        // the foreground does not reveal the ones beneath it.
        DialogStack.getInstance().onStart(getActivity());
        if (mLifeCycleListener != null) {
            mLifeCycleListener.onResume();
        }
    }
    
    public void onPause() {
        super.onPause();
        if (mLifeCycleListener != null) {
            mLifeCycleListener.onPause();
        }
    }
    
    /**
     * 显示
     */
    public void display() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * 隐藏
     */
    public void hide() {
        // Hiding keeps the dialog and its fragment alive so it can be shown again with display;
        // the soft keyboard is closed first so it does not stay on screen over a hidden window.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        if (dialog.getWindow() != null) {
            hideKeyboard(dialog.getWindow().getDecorView());
        }
        dialog.hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Orientation comes from the game config rather than the device: "1" (case-insensitive
            // compare) means portrait and any other value takes the landscape branch.
            String screenOrientation = ConfigService.getService().getGameInfo().getScreenOrientation();
            DisplayMetrics outMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            //竖屏状态
            if (screenOrientation.equalsIgnoreCase("1")) {
                mScreenOrientation= Configuration.ORIENTATION_PORTRAIT;
                if (mPortraitWidthRatio <= 0) {
                    mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
                } else if (mPortraitWidthRatio > 1) {
                    mWidth = WindowManager.LayoutParams.MATCH_PARENT;
                } else {
                    mWidth = (int) (outMetrics.widthPixels * mPortraitWidthRatio);
                }
                if (mPortraitHeightRatio <= 0) {
                    mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
                } else if (mPortraitHeightRatio >= 1) {
                    mHeight = WindowManager.LayoutParams.MATCH_PARENT;
                } else {
                    mHeight = (int) (outMetrics.heightPixels * mPortraitHeightRatio);
                }
            } else {
                //横屏状态
                mScreenOrientation= 0;
                if (mLandscapeWidthRatio <= 0) {
                    mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
                } else if (mLandscapeWidthRatio > 1) {
                    mWidth = WindowManager.LayoutParams.MATCH_PARENT;
                } else {
                    mWidth = (int) (outMetrics.widthPixels * mLandscapeWidthRatio);
                }
                if (mLandscapeHeightRatio <= 0) {
                    mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
                } else if (mLandscapeHeightRatio >= 1) {
                    mHeight = WindowManager.LayoutParams.MATCH_PARENT;
                } else {
                    mHeight = (int) (outMetrics.heightPixels * mLandscapeHeightRatio);
                }
            }

            // Derives only a side that is still WRAP_CONTENT from one that has a real pixel size.
            // For example, width 961 with ratio 1.5 gives height (int)(961 / 1.5) = 640.
            // MATCH_PARENT is negative, so it never drives this derivation.
            if (mRatio > 0) {
                if (mWidth > 0 && mHeight == WindowManager.LayoutParams.WRAP_CONTENT) {
                    mHeight = (int) (mWidth / mRatio);
                } else if (mHeight > 0 && mWidth == WindowManager.LayoutParams.WRAP_CONTENT) {
                    mWidth = (int) (mHeight * mRatio);
                }
            }


            Dialog dialog = getDialog();
            if (dialog != null) {
                // With no content layout name, the window is made fully transparent and no view is
                // inflated.
                if (PreCheck.isAnyBlankOrNull(mContentViewName)) {
                    getDialog().getWindow().setDimAmount(0);
                    return null;
                }
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Every back-key press is consumed, even when the dialog is not
                        // cancelable. When it is cancelable, a registered back listener takes
                        // priority over dismissing.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (mIsCanCancel){
                                if (mBackListener != null){
                                    mBackListener.call(null);
                                }else {
                                    dismissAllowingStateLoss();
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
                // Applies the flags that setCancelable and setCanceledOnTouchOutside may have
                // stored before the dialog existed.
                dialog.setCancelable(mIsCanCancel);
                dialog.setCanceledOnTouchOutside(mIsCanceledOnTouchOutside);
            }


            Activity activity = getActivity();
            int layoutId;
            if(isAutoAdaptLayout){
                layoutId=ResUtil.getResId(activity,"layout",mContentViewName);
            }
            else if(mScreenOrientation ==Configuration.ORIENTATION_PORTRAIT ){
                layoutId=ResUtil.getResId(activity,"layout",mContentViewName+"_portrait");
            }
            else {
                layoutId=ResUtil.getResId(activity,"layout",mContentViewName+"_landscape");
            }

            View view = inflater.inflate(layoutId, container, false);
            // The inflated root always fills the width and wraps its height inside the window,
            // whatever layout params the XML declares.
            view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            if (mOnCreateViewListener != null) {
                // Called after inflation so the listener can bind views and adjust for the chosen
                // orientation.
                mOnCreateViewListener.setViewAction(view,mScreenOrientation);
            }
            return view;
        } catch (Exception e) {
            MLog.e(e);
        }
        return null;
    }

    private IOnCreateViewListener mOnCreateViewListener;
    /**
     * Public and only valid after onCreateView has run; before that it is 0, the same value used
     * for landscape.
     */
    public int mScreenOrientation;

    public void setOnCreateViewListener(IOnCreateViewListener listener) {
        mOnCreateViewListener = listener;
    }

    public interface IOnCreateViewListener{
        void setViewAction(View view,int screenOrientation);
    }

    /**
     * An already-added fragment is simply shown again. Otherwise any earlier instance of this
     * fragment is removed and it is added again under mDialogName as its tag. Both commits allow
     * state loss, so they do not throw after the activity has saved its state.
     */
    public void show(Activity activity) {
        try {
            FragmentManager fm=activity.getFragmentManager();
            if(isAdded()){
                fm.beginTransaction().show(this).commitAllowingStateLoss();
            }
            else{
                fm.beginTransaction().remove(this).commitAllowingStateLoss();
                fm.beginTransaction().add(this, mDialogName).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    @Override
    public void dismiss() {
        try {
            // The activity is put back into full-screen mode before removal, and a failure here is
            // logged without stopping the dismiss.
            PhoneUtil.setFullScreen(getActivity());
        } catch (Exception e) {
           MLog.e(e);
        }

        // Does nothing when the fragment is not attached. On API 24 and above the removal commits
        // synchronously, so the fragment is gone when this method returns.
        if (isAdded()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commitNowAllowingStateLoss();
            } else {
                dismissAllowingStateLoss();
            }
        }

    }

    /**
     * 将布局比例克隆到另一个对话框
     * @param other 目标对话框
     */
    public void cloneDialog(CustomScaleDialog other) {
        // Copies only the five size values; the content layout, listeners and cancel flags stay as
        // they are on the target.
        if (other != null) {
            other.setLayoutRatio(mPortraitWidthRatio, mPortraitHeightRatio, mLandscapeWidthRatio, mLandscapeHeightRatio, mRatio);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelDismissListener != null) {
            mCancelDismissListener.onCancel();
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCancelDismissListener != null) {
            mCancelDismissListener.onDismiss();
        }
    }


    public  static void hideKeyboard(View view) {
        try {
            Context ctx = view.getContext();
            InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly. Any
                // error, such as a null view, is logged rather than thrown.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
          MLog.e(e);
        }
    }

    /**
     * for 监听dialog的back事件
     */
    private SingleCall<Object> mBackListener;
    public void setBackListener(SingleCall onClickBackListener){
        mBackListener = onClickBackListener;
    }

    /**
     * 设置弹框是否能取消
     * @param cancelable 是否能取消
     */
    @Override
    public void setCancelable(boolean cancelable) {
        // The flag is kept even when no dialog exists yet; onCreateView and the back-key handler
        // both read it later.
        mIsCanCancel = cancelable;
        if (getDialog() != null){
            getDialog().setCancelable(mIsCanCancel);
        }
    }

    /**
     * 设置点击旁边取消, 默认是 false
     * @param cancel 是否点击旁边取消
     */
    public void setCanceledOnTouchOutside(boolean cancel){
        // Like setCancelable, the value is stored for onCreateView and also applied at once if the
        // dialog already exists.
        mIsCanceledOnTouchOutside = cancel;
        if (getDialog() != null){
            getDialog().setCanceledOnTouchOutside(mIsCanceledOnTouchOutside);
        }
    }
}

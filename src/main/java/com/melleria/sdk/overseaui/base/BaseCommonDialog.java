/*
 * Builds a framed dialog on a CustomScaleDialog. The constructor sets the frame layout
 * lt_common_dialog and registers initFrame, which runs when the dialog builds its view. initFrame
 * applies back and close visibility and click handling, inflates the subclass content into
 * lt_fl_content and passes it to the sub-view listener. Content name, visibility and the sub-view
 * listener are read only then, so they must be set before the frame is built. show, hide, display
 * and dismiss simply forward to the wrapped dialog.
 */
package com.melleria.sdk.overseaui.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melleria.base.utils.ResUtil;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;

/**
 * 通用弹窗：外框(lt_common_dialog，带返回、关闭按钮)里放子类的内容布局，显示在CustomScaleDialog上
 */
public class BaseCommonDialog implements IDialog {

    public interface IOnCreateSubViewListener {
        void setSubViewAction(View view, int orientation);
    }

    /**
     * The constructor passes these defaults to the dialog. A subclass that assigns them in its own
     * constructor does so after super() has already used them, so it should call setLayoutRatio
     * instead.
     */
    protected float mPortraitWidthRatio = 0.89f;
    protected float mLandscapeWidthRatio = 0.6f;
    protected float mLandscapeHeightRatio = -1;

    private final Activity mActivity;
    private final CustomScaleDialog mDialog;
    private String mSubViewName;
    private boolean mAutoAdapt;
    /**
     * Both frame buttons start as GONE; subclasses turn them on with setCloseVisible and
     * setBackVisible, using View visibility constants.
     */
    private int mCloseVisible = View.GONE;
    private int mBackVisible = View.GONE;
    private SingleCall mBackListener;
    private SingleCall mCloseListener;
    private IOnCreateSubViewListener mSubViewListener;

    public BaseCommonDialog(Activity activity) {
        mActivity = activity;
        mDialog = CustomScaleDialog.newInstance(activity, CustomScaleDialog.DIALOG_TYPE_NORMAL);
        mDialog.setLayoutRatio(mPortraitWidthRatio, -1, mLandscapeWidthRatio, mLandscapeHeightRatio);
        mDialog.setDialogName(getClass().getSimpleName());
        mDialog.setContentView("lt_common_dialog", true);
        // The callback receives the screen orientation that CustomScaleDialog reports, and
        // initFrame uses it to choose the content layout suffix.
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int screenOrientation) {
                initFrame(view, screenOrientation);
            }
        });
    }

    private void initFrame(View frame, int orientation) {
        // A missing id or layout makes a call here throw; the exception is logged and the frame
        // stays partly set up rather than crashing the app.
        try {
            View back = frame.findViewById(ResUtil.getResId(mActivity, "id", "lt_iv_back"));
            back.setVisibility(mBackVisible);
            // onFrameButton reads mBackListener and mCloseListener when the click happens, so a
            // listener set after the frame is built still applies. Visibility, by contrast, is
            // fixed at build time.
            back.setOnClickListener(v -> onFrameButton(mBackListener));
            View close = frame.findViewById(ResUtil.getResId(mActivity, "id", "lt_iv_close"));
            close.setVisibility(mCloseVisible);
            close.setOnClickListener(v -> onFrameButton(mCloseListener));
            ViewGroup content = frame.findViewById(ResUtil.getResId(mActivity, "id", "lt_fl_content"));
            // 与CustomScaleDialog相同：autoAdapt时直接用布局名，否则按方向加_portrait/_landscape
            String name = mAutoAdapt ? mSubViewName
                    : mSubViewName + (orientation == Configuration.ORIENTATION_PORTRAIT ? "_portrait" : "_landscape");
            // With autoAdapt false, any orientation other than portrait, including undefined,
            // picks _landscape; content "foo" becomes foo_landscape. Because attachToRoot is true,
            // inflate returns the root, so subView is lt_fl_content holding the new layout, and
            // its findViewById still reaches the inflated children.
            View subView = LayoutInflater.from(mActivity).inflate(ResUtil.getResId(mActivity, "layout", name), content, true);
            if (mSubViewListener != null) {
                mSubViewListener.setSubViewAction(subView, orientation);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    // 没有设置监听时，返回和关闭都把本弹窗移出弹窗栈
    private void onFrameButton(SingleCall listener) {
        // When a listener is set, the dialog is not popped automatically, so the listener must
        // close it itself if that is wanted.
        if (listener != null) {
            listener.call(null);
        } else {
            DialogStack.getInstance().pop(mActivity);
        }
    }

    /**
     * Forwards straight to the wrapped dialog, replacing the ratios that the constructor applied.
     */
    public void setLayoutRatio(float portraitWidthRatio, float portraitHeightRatio, float landscapeWidthRatio, float landscapeHeightRatio) {
        mDialog.setLayoutRatio(portraitWidthRatio, portraitHeightRatio, landscapeWidthRatio, landscapeHeightRatio);
    }

    /**
     * @param subViewName     内容布局名
     * @param autoAdaptLayout false时按方向加_portrait/_landscape后缀
     */
    public void setContentView(String subViewName, boolean autoAdaptLayout) {
        // These values are only stored here; initFrame reads them when it builds the view, so
        // setting them later has no effect on a view that already exists.
        mSubViewName = subViewName;
        mAutoAdapt = autoAdaptLayout;
    }

    public void setCloseVisible(int visibility) {
        mCloseVisible = visibility;
    }

    public void setBackVisible(int visibility) {
        mBackVisible = visibility;
    }

    public void setOnCreateSubViewListener(IOnCreateSubViewListener listener) {
        mSubViewListener = listener;
    }

    /**
     * 返回按钮和返回键(可取消时)的监听
     */
    public void setBackListener(SingleCall listener) {
        // One listener drives both the back button, through mBackListener, and the wrapped
        // dialog's back key. Passing null sends the back button back to popping DialogStack.
        mBackListener = listener;
        mDialog.setBackListener(listener);
    }

    /**
     * Close has no back-key counterpart; with a null listener the close button pops DialogStack.
     */
    public void setCloseListener(SingleCall listener) {
        mCloseListener = listener;
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    @Override
    public void show() {
        // Only show needs the activity, which comes from construction; the other three lifecycle
        // calls act on the wrapped dialog alone.
        mDialog.show(mActivity);
    }

    @Override
    public void hide() {
        mDialog.hide();
    }

    @Override
    public void display() {
        mDialog.display();
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }
}

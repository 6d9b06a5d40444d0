/*
 * Shows and hides modal progress dialogs for an activity through static state, with one dialog
 * slot per kind. ppd holds a platform ProgressDialog used by the two show overloads that take a
 * title or a gravity. pd holds a CustomProgressDialog shared by show with a message, showTip and
 * showTipSupportCancelable, and pd_payTip and pd_wechatPay each have their own show and dismiss
 * pair. Every show method returns early for a null, finishing or destroyed activity, records the
 * activity in reference, and builds a new dialog only when its slot is empty or its dialog is not
 * showing, so a call made while that dialog is visible changes nothing. Each dismiss method closes
 * its dialogs if their owner activity is still alive, clears the slots and then asks PhoneUtil to
 * restore full screen on the last recorded activity.
 */
package com.melleria.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;

import com.melleria.base.utils.ResUtil;
import com.melleria.sdk.overseaui.dialog.CustomProgressDialog;
import com.pellarix.framework.log.MLog;

import java.lang.ref.WeakReference;

public class ProgressUtil {
    /**
     * Aliases of the Gravity constants for callers of the gravity overload of show; for example
     * passing BOTTOM places that dialog's window at the bottom of the screen.
     */
    public static int TOP = Gravity.TOP;
    public static int BOTTOM = Gravity.BOTTOM;

    /**
     * Shared by both ProgressDialog overloads, so a dialog with a title and one placed by gravity
     * never appear at once; only dismiss closes and clears it.
     */
    private static ProgressDialog ppd;
    /**
     * Shared by three show methods, so the first of them to show wins: a later showTip while a
     * cancelable dialog from show is visible leaves that cancelable dialog and its message in
     * place.
     */
    private static CustomProgressDialog pd;
    private static CustomProgressDialog pd_payTip;
    private static CustomProgressDialog pd_wechatPay;
    /**
     * Held weakly so the static field does not keep a finished activity alive; the dismiss methods
     * read it later to restore full screen, and get may then return null once the activity is
     * collected.
     */
    private static WeakReference<Activity> reference;

    public static void show(final Activity activity, String title, String msg, DialogInterface.OnCancelListener onCancelListener){
        if(isDestroyed(activity)){
            return;
        }
        reference = new WeakReference<>(activity);
        Activity owner = reference.get();
        if(owner == null){
            return;
        }
        if(null == ppd || !ppd.isShowing() ){
            ppd = new ProgressDialog(owner);
            // The owner is stored on the dialog so dismiss can check through getOwnerActivity that
            // the activity is still alive before dismissing the dialog.
            ppd.setOwnerActivity(owner);
            ppd.setTitle(title);
            ppd.setMessage(msg);
            ppd.setCancelable(true);
            ppd.setOnCancelListener(onCancelListener);
            ppd.show();
        }
    }

    /**
     * @param activity 上下文
     * @param gravity  对齐方式 Gravity.BOTTOM
     * @param msg      显示的文字 要传国际化
     * @param onCancelListener 取消事件
     */
    public static void show(final Activity activity, int gravity, String msg, DialogInterface.OnCancelListener onCancelListener){
        if(isDestroyed(activity)){
            return;
        }
        reference = new WeakReference<>(activity);
        Activity owner = reference.get();
        if(owner == null){
            return;
        }
        if(null == ppd || !ppd.isShowing() ){
            // The style is found by name through ResUtil at run time rather than through a
            // compiled resource reference.
            int styleID = ResUtil.getResId(owner, "style", "CustomDialog");
            ppd = new ProgressDialog(owner,styleID);
            ppd.setOwnerActivity(owner);
            ppd.setMessage(msg);
            ppd.setCancelable(true);
            // Gravity is applied to the window before show, so the dialog opens already in place.
            ppd.getWindow().setGravity(gravity);
            ppd.setOnCancelListener(onCancelListener);
            ppd.show();
        }
    }

    public static void show(final Activity activity, String msg, DialogInterface.OnCancelListener onCancelListener){
        if(isDestroyed(activity)){
            return;
        }
        reference = new WeakReference<>(activity);
        Activity owner = reference.get();
        if(owner == null){
            return;
        }
        if(null == pd || !pd.isShowing() ){
            pd = new CustomProgressDialog(owner);
            pd.setOwnerActivity(owner);
            pd.setMessage(msg);
            pd.setCancelable(true);
            pd.setOnCancelListener(onCancelListener);
            pd.show();
        }
    }

    /**
     * 不能点击手机得后退键取消 也不能点击外层取消
     * msg 要传国际化的文字
     */
    public static void showTip(final Activity activity, String msg){
        if(isDestroyed(activity)){
            return;
        }

        reference = new WeakReference<>(activity);
        Activity owner = reference.get();
        if(owner == null){
            return;
        }
        if(null == pd || !pd.isShowing() ){
            pd = new CustomProgressDialog(owner);
            pd.setOwnerActivity(owner);
            pd.setMessage(msg);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }
    }

    /**
     * cancelable 决定能否点击手机得后退键取消
     * msg 要传国际化的文字
     */
    public static void showTipSupportCancelable(final Activity activity, String msg, boolean cancelable){
        if(isDestroyed(activity)){
            return;
        }

        reference = new WeakReference<>(activity);
        Activity owner = reference.get();
        if(owner == null){
            return;
        }
        if(null == pd || !pd.isShowing() ){
            pd = new CustomProgressDialog(owner);
            pd.setOwnerActivity(owner);
            pd.setMessage(msg);
            pd.setCancelable(cancelable);
            // Tapping outside closes this dialog only when it is cancelable, as the back key does.
            // No cancel listener is set, so cancelling just closes it.
            pd.setCanceledOnTouchOutside(cancelable);
            pd.show();
        }
    }

    public static void dismiss(){
        if(ppd != null){
            // A finishing or destroyed owner is skipped rather than dismissed, yet the slot is
            // still cleared below so the next show call builds a fresh dialog.
            if(ppd.isShowing() && !isDestroyed(ppd.getOwnerActivity())){
                ppd.dismiss();
            }
            ppd = null;
        }
        if(pd != null){
            if(pd.isShowing() && !isDestroyed(pd.getOwnerActivity())){
                pd.dismiss();
            }
            pd = null;
        }
        // Any exception from restoring full screen is caught and logged, so dismiss itself does
        // not throw from this step.
        try{
            //如果dialog弹出后恢复了界面状语栏等，需要恢复到沉浸式全屏状态
            if(reference != null) {
                PhoneUtil.setFullScreen(reference.get());
            }
        }catch (Exception e){
            MLog.e(e);
        }
    }

    public static void showPayTip(final Activity activity, String msg){
        if(isDestroyed(activity)){
            return;
        }

        reference = new WeakReference<>(activity);
        Activity owner = reference.get();
        if(owner == null){
            return;
        }
        // pd_payTip is separate from pd and ppd, so a pay tip can show alongside them and is
        // closed only by dismissPayTip, not by dismiss.
        if(null == pd_payTip || !pd_payTip.isShowing() ){
            pd_payTip = new CustomProgressDialog(owner);
            pd_payTip.setOwnerActivity(owner);
            pd_payTip.setMessage(msg);
            pd_payTip.setCancelable(false);
            pd_payTip.setCanceledOnTouchOutside(false);
            pd_payTip.show();
        }
    }

    public static void dismissPayTip(){
        if(pd_payTip != null){
            if(pd_payTip.isShowing() && !isDestroyed(pd_payTip.getOwnerActivity())){
                pd_payTip.dismiss();
            }
            pd_payTip = null;
        }
        try{
            //如果dialog弹出后恢复了界面状语栏等，需要恢复到沉浸式全屏状态
            if(reference != null) {
                PhoneUtil.setFullScreen(reference.get());
            }
        }catch (Exception e){
            MLog.e(e);
        }
    }

    public static void showWechatPayTip(final Activity activity, String msg, DialogInterface.OnCancelListener onCancelListener){
        if(isDestroyed(activity)){
            return;
        }

        reference = new WeakReference<>(activity);
        Activity owner = reference.get();
        if(owner == null){
            return;
        }
        if(null == pd_wechatPay || !pd_wechatPay.isShowing() ){
            pd_wechatPay = new CustomProgressDialog(owner);
            pd_wechatPay.setOwnerActivity(owner);
            pd_wechatPay.setMessage(msg);
            // The back key closes this dialog and fires the cancel listener set below, but a touch
            // outside does not close it.
            pd_wechatPay.setCancelable(true);
            pd_wechatPay.setCanceledOnTouchOutside(false);
            pd_wechatPay.show();
            pd_wechatPay.setOnCancelListener(onCancelListener);
        }
    }

    public static void dismissWechatPayTip(){
        if(pd_wechatPay != null){
            if(pd_wechatPay.isShowing() && !isDestroyed(pd_wechatPay.getOwnerActivity())){
                pd_wechatPay.dismiss();
            }
            pd_wechatPay = null;
        }
        try{
            //如果dialog弹出后恢复了界面状语栏等，需要恢复到沉浸式全屏状态
            if(reference != null) {
                PhoneUtil.setFullScreen(reference.get());
            }
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * An activity counts as destroyed when it is null or finishing; on API 17 and above
     * Activity.isDestroyed is also consulted, and below that a non-finishing activity counts as
     * live. The version check guards that newer API, and the annotation silences the lint warning
     * about it.
     */
    @SuppressLint("NewApi")
    public static boolean isDestroyed(Activity activity) {
        if (null == activity || activity.isFinishing()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        }
        return false;
    }
}

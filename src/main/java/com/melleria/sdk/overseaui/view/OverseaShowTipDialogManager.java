/*
 * Shows localized confirmation and notice dialogs for account, privacy, payment and support flows
 * through a single lazily created instance. Each public method gathers strings from SeaResUtil and
 * passes them to one of the private showDialog overloads. Each overload takes an OverseaTipsDialog
 * from a ten-entry LRU cache keyed by the message text, or builds one for the given activity. It
 * then attaches button listeners and pushes the dialog onto DialogStack. A button click goes
 * through LOnClickListener, which calls the caller's left() or right() and pops the activity's
 * dialog from DialogStack unless that call returns true. Every overload puts its ok argument on
 * the left button and its cancel argument on the right, so methods that pass them swapped show the
 * cancel label on the left.
 */
package com.melleria.sdk.overseaui.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.LruCache;
import android.view.View;
import android.widget.Toast;

import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.OverseaTipsDialog;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;

public class OverseaShowTipDialogManager {
    /**
     * Holds up to ten dialogs, each entry counting as one because sizeOf is not overridden, keyed
     * by message text; showing an eleventh distinct message drops the least recently used one.
     */
    private volatile LruCache<String, OverseaTipsDialog> mMemoryCache;
    /**
     * The JVM initializes this holder, and so builds INSTANCE, on the first getInstance call;
     * class initialization is serialized, so concurrent first calls get the same instance.
     */
    private static class DialogManagerHolder {
        private static final OverseaShowTipDialogManager INSTANCE =
                new OverseaShowTipDialogManager();
    }
    public static OverseaShowTipDialogManager getInstance() {
        return DialogManagerHolder.INSTANCE;
    }

    private OverseaShowTipDialogManager() {
        mMemoryCache = new LruCache<>(10);
    }

    /**
     * Plain two-button prompt with no back or close callbacks; the OK label fires left() and the
     * cancel label fires right().
     */
    public void showGuestCreate(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_android_guest_create_msg");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_other_common_cancel");
        showDialog(activity, title,
                content, okString, cancelString, dClickListener);
    }

    public void showCancelPrivacyPolicy(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_privacy_common_protocol_sure_cancel");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_privacy_common_protocol_back");
        showDialog(activity, title,
                content, okString, cancelString, dClickListener);
    }

    public void showDeleteAccount(Activity activity, String cooling, DClickListener dClickListener,
                                  SingleCall backCall) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        int remainTime = 0;
        if(!PreCheck.isAnyBlankOrNull(cooling)) {
            // cooling is read as milliseconds and cut to whole hours, e.g. "90000000" gives 25;
            // intValue saturates, so anything from 2147483647 ms up gives 596 hours, and
            // non-numeric text throws NumberFormatException out of this method.
            remainTime = Double.valueOf(cooling).intValue() / (1000 * 60 * 60);
        }
        // %D takes the whole days and %H the leftover hours, e.g. 25 hours gives 1 and 1; blank or
        // null cooling yields 0 and 0.
        String content = SeaResUtil.getString("lt_login_common_delete_account_tips")
                .replace("%D", String.valueOf(remainTime / 24))
                .replace("%H", String.valueOf(remainTime % 24));
        String okString = SeaResUtil.getString("lt_login_common_change_account");
        String cancelString = SeaResUtil.getString("lt_login_common_cancel_delete_account");
        // Goes through the icon overload, passing backCall as its close listener; that overload
        // installs no back listener.
        showDialog(activity, title,
                content, okString, cancelString, ResUtil.getResId(activity, "drawable", "lt_popup_cs"),
                dClickListener, backCall);
    }

    public void showSwitchRemind(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_login_common_switch_account_continue");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_other_common_cancel");
        showDialog(activity, title,
                content, okString, cancelString, dClickListener);
    }

    public void showBindRemind(Activity activity, DClickListener dClickListener,
                               SingleCall backCall) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_android_bind_remind_msg");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_other_common_cancel");
        // Labels are passed swapped, so the cancel text sits on the left button and fires left(),
        // while the OK text fires right().
        showDialog(activity, title,
                content, cancelString, okString, dClickListener, null, backCall);
    }

    public void showAccountBinded(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String tagTitle = SeaResUtil.getString("lt_login_common_account_center_title");
        String tagUnBind = SeaResUtil.getString("lt_login_common_unbind");
        String tagContent = SeaResUtil.getString("lt_login_common_has_bind_tips");
        // Joins the two labels with a hyphen to fill the paired placeholder in the message.
        tagTitle += "-" + tagUnBind;
        String content = tagContent;
        if(!PreCheck.isAnyBlank(content)) {
            // Replaces the literal "%@-%@" pair only; a message holding a single %@ is left
            // untouched.
            content = content.replace("%@-%@", tagTitle);
        }

        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_other_common_cancel");
        // Passes isAlone as true and keeps the close button visible.
        showDialog(activity, title,
                content, okString, cancelString, true,
                false, dClickListener,
                null,  null);
    }

    public void showGuestUpgrade(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_android_guest_upgrade_msg");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_other_common_cancel");
        showDialog(activity, title,
                content, okString, cancelString, dClickListener);
    }

    public void showActivateGame(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_android_activate_game_msg");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_other_common_cancel");
        showDialog(activity, title,
                content, okString, cancelString, dClickListener);
    }


    public void showAutoLoginFail(Activity activity, DClickListener dClickListener,
                                  SingleCall backCall) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_android_auto_login_fail_msg");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_other_common_cancel");
        showDialog(activity, title,
                content, okString, cancelString, dClickListener,  null, backCall);
    }

    public void showBanLoginForViolationRecharge(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_android_account_recharge_due_nologin");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_customer_common_contact");
        // The contact label is passed as ok, so it sits on the left and fires left(); the OK label
        // fires right().
        showDialog(activity, title,
                content, cancelString, okString, dClickListener);
    }

    public void showBanRecharge(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_android_account_recharge_due");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_customer_common_contact");
        showDialog(activity, title,
                content, cancelString, okString, dClickListener);
    }

    public void showGuestGotoBind(Activity activity,  DClickListener dClickListener,
                                  SingleCall backCall, SingleCall closeCall) {
        String content = SeaResUtil.getString("lt_android_guest_no_bind_content");

        // The next-time text labels the left button, and the string keyed guest_no_bind_left is
        // passed as cancel, so it labels the right button.
        showDialog(activity, SeaResUtil.getString("lt_android_guest_no_bind_title"),
                content, SeaResUtil.getString("lt_android_next_time_text"),
                SeaResUtil.getString("lt_android_guest_no_bind_left"),
                dClickListener, backCall, closeCall);
    }


    public void showNotOverseasUsersDialog(Activity activity, DClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_login_common_intercept_mainland_tips");
        String okString = SeaResUtil.getString("lt_customer_common_contact");
        String cancelString = SeaResUtil.getString("lt_customer_common_contact");
        // Both buttons carry the same contact label, and hideClose true hides the close button.
        showDialog(activity, title,
                content, okString, cancelString, true,
                true, dClickListener,
                null,  null);
    }

    public OverseaTipsDialog showGpPayNoResponseTipDialog(Activity activity, DAddTextClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_android_pay_no_notify_content");
        String okString = SeaResUtil.getString("lt_pay_common_finished");
        String cancelString = SeaResUtil.getString("lt_pay_common_retry");

        String helpText = SeaResUtil.getString("lt_android_pay_no_notify_help");
        // Returns the dialog so the caller can keep a handle on it; helpText reaches only the
        // constructor, so it applies only when no cached dialog exists for this message and
        // activity.
        return showDialog(activity, title,
                content, okString, cancelString, false,
                helpText, dClickListener,
                null,  null);
    }

    public void showPleaseUserEmailTipDialog(final Activity activity, DAddTextClickListener dClickListener) {
        String title = SeaResUtil.getString("lt_android_remind_text");
        String content = SeaResUtil.getString("lt_login_common_email_contact");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_login_common_copy_email");
        String helperEmail = SdkConfigManager.getInstance().getHelperEmail();
        // Every %@ becomes the support address, so the cache key includes it and a changed address
        // builds a fresh dialog.
        if(!PreCheck.isAnyBlank(content)) {
            content = content.replace("%@", helperEmail);
        }
        // The address is also passed as the extra text shown by the dialog.
        showDialog(activity, title,
                content, okString, cancelString, false,
                helperEmail, dClickListener,
                null,  new SingleCall() {
                    // Installed as the close listener, popping this activity's dialog from
                    // DialogStack when the close control fires.
                    @Override
                    public void call(Object o) {
                        DialogStack.getInstance().pop(activity);
                    }
                });
    }

    public void showEmailTipsDialog(final Activity activity) {
        // Looked up once here and captured by the right() handler below.
        final ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        showPleaseUserEmailTipDialog(activity, new OverseaShowTipDialogManager.DAddTextClickListener() {
            @Override
            public boolean left() {
                // Pops here and returns true, so LOnClickListener does not pop a second time.
                DialogStack.getInstance().pop(activity);
                return true;
            }

            @Override
            public boolean right() {
                // 将文本内容放到系统剪贴板里。
                try {
                    // Copies the address as read at click time, not the value substituted into the
                    // message when it was built.
                    ClipData clipData = ClipData.newPlainText("simple text", SdkConfigManager.getInstance().getHelperEmail());
                    // Without a clipboard service nothing is copied and no toast appears.
                    if(clipboardManager != null) {
                        clipboardManager.setPrimaryClip(clipData);
                        String string = SeaResUtil.getString("lt_login_common_copy_email_success");
                        Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
                    MLog.e(e);
                }
                // Returning true keeps the dialog open after copying, whether the copy succeeded
                // or not.
                return true;
            }

            @Override
            public boolean onClickContent() {
                // LOnClickListener ignores this result; a tap on the message never pops the
                // dialog.
                return true;
            }
        });
    }

    public void showGuestSwitchTipsDialog(Activity activity, DClickListener dClickListener, SingleCall backCall, SingleCall closeCall) {
        String title = SeaResUtil.getString("lt_other_common_tips");
        String content = SeaResUtil.getString("lt_common_switch_account_tip");
        String okString = SeaResUtil.getString("lt_other_common_ok");
        String cancelString = SeaResUtil.getString("lt_login_common_account_center_bind");
        // Swapped like the other methods: the bind label sits on the left and fires left().
        showDialog(activity, title,
                content, cancelString, okString, dClickListener, backCall, closeCall);
    }

    /**
     * Public pass-through to the full overload for callers that supply their own strings, flags
     * and callbacks.
     */
    public void showCommonTipsDialog(Activity activity, String title,
                                     String content, String ok, String cancel, boolean isAlone,
                                     boolean hideClose, DClickListener dClickListener,
                                     SingleCall backCall, SingleCall closeCall) {
        showDialog(activity, title,
                content, ok, cancel, isAlone, hideClose, dClickListener, backCall, closeCall);
    }

    /**
     * Defaults isAlone and hideClose to false and sets no back or close callbacks, so a cached
     * dialog drops any left by an earlier caller.
     */
    private void showDialog(Activity activity,
                            String title, String content, String ok, String cancel,
                            DClickListener dClickListener) {
        showDialog(activity, title, content, ok, cancel,
                false, false, dClickListener,
                null, null);
    }

    /**
     * Same defaults, but forwards the caller's back and close callbacks.
     */
    private void showDialog(Activity activity,
                            String title, String content, String ok, String cancel,
                            DClickListener dClickListener,
                            SingleCall backCall, SingleCall closeCall) {
        showDialog(activity, title, content, ok, cancel,
                false, false, dClickListener,
                backCall, closeCall);
    }


    private void showDialog(Activity activity,
                            String title, String content, String ok, String cancel, boolean isAlone,
                            boolean hideClose, DClickListener dClickListener,
                            SingleCall backCall, SingleCall closeCall) {
        // Lookup is by message text, so title, message and isAlone take effect only when the
        // dialog is first created. Buttons, listeners and back/close calls are set on every call
        // and replace those of earlier callers. A dialog is reused only on the activity it was
        // built with; on another one (e.g. after rotation) a new dialog replaces it.
        OverseaTipsDialog alertDialog = mMemoryCache.get(content);
        if(alertDialog == null || alertDialog.getActivity() != activity) {
            alertDialog = new OverseaTipsDialog(activity, isAlone);
            alertDialog.setTitle(title).setMessage(content);
            mMemoryCache.put(content, alertDialog);
        }
        // Both listeners wrap the same dialog; the last argument, false for left and true for
        // right, decides which callback a click calls.
        alertDialog.setLeftButton(ok,
                        new LOnClickListener(activity, dClickListener, alertDialog, false))
                .setRightButton(cancel,
                        new LOnClickListener(activity,  dClickListener, alertDialog, true));
        alertDialog.setBackListener(backCall);
        alertDialog.setCloseListener(closeCall);
        // Set on every call, so a cached dialog shows the close button again for a call that
        // passes false.
        alertDialog.setCloseVisible(hideClose ? View.INVISIBLE : View.VISIBLE);

        DialogStack.getInstance().push(alertDialog, activity);
    }

    /**
     * isAlone, title and the extra text content2 are applied only when a dialog is built, so a
     * cached one keeps its first values, while buttons, message and callbacks are set again on
     * every call.
     */
    private OverseaTipsDialog showDialog(Activity activity,
                                         String title, String content, String ok, String cancel, boolean isAlone,
                                         String content2, DAddTextClickListener dClickListener,
                                         SingleCall backCall, SingleCall closeCall) {
        OverseaTipsDialog alertDialog = mMemoryCache.get(content);
        if(alertDialog == null || alertDialog.getActivity() != activity) {
            alertDialog = new OverseaTipsDialog(activity, isAlone, true, content2);
            alertDialog.setTitle(title);
            mMemoryCache.put(content, alertDialog);
        }

        // Fresh listeners replace those of any earlier caller on every call; the message gets one
        // flagged as content, which calls onClickContent instead of left().
        alertDialog.setLeftButton(ok,
                new LOnClickListener(activity, dClickListener, alertDialog, false,
                        false))
                .setRightButton(cancel,
                        new LOnClickListener(activity, dClickListener, alertDialog, true,
                                false))
                .setMessage(content, new LOnClickListener(activity,  dClickListener, alertDialog, false, true));
        // No setCloseVisible call in this overload, so the close button keeps whatever visibility
        // the dialog already has.
        alertDialog.setBackListener(backCall);
        alertDialog.setCloseListener(closeCall);

        DialogStack.getInstance().push(alertDialog, activity);
        // Returned whether it came from the cache or was just built.
        return alertDialog;
    }

    /**
     * Always built with isAlone false; sets a close icon and a close listener but never a back
     * listener, so a cached dialog keeps any back listener it already had.
     */
    private void showDialog(final Activity activity,
                            String title, String content, String ok, String cancel,
                            int icon, DClickListener dClickListener,
                            SingleCall closeCall) {
        OverseaTipsDialog alertDialog = mMemoryCache.get(content);
        if(alertDialog == null || alertDialog.getActivity() != activity) {
            alertDialog = new OverseaTipsDialog(activity, false);
            alertDialog.setTitle(title).setMessage(content);
            mMemoryCache.put(content, alertDialog);
        }
        alertDialog.setLeftButton(ok,
                        new LOnClickListener(activity,  dClickListener, alertDialog, false))
                .setRightButton(cancel,
                        new LOnClickListener(activity,  dClickListener, alertDialog, true));
        // Applied on every call, so a cached dialog takes the icon of the latest caller.
        alertDialog.setCloseIcon(icon);
        alertDialog.setBtn(false, true);
        alertDialog.setCloseListener(closeCall);

        DialogStack.getInstance().push(alertDialog, activity);
    }

    /**
     * Bridges a button or message click to the caller's listener; each constructor sets only one
     * of listener and aListener.
     */
    private class LOnClickListener implements View.OnClickListener {
        private Activity activity;
        private DClickListener listener;
        private DAddTextClickListener aListener;
        private OverseaTipsDialog alertDialog;
        private boolean isRight = false;
        private boolean isContent = false;

        /**
         * Used by the plain overloads; isContent stays false, so only the two buttons are handled.
         */
        public LOnClickListener(Activity activity, DClickListener listener,
                                OverseaTipsDialog alertDialog,  boolean isRight) {
            this.activity = activity;
            this.listener = listener;
            this.alertDialog = alertDialog;
            this.isRight = isRight;
        }

        /**
         * Used by the text overload; isContent true marks the listener attached to the message
         * view.
         */
        public LOnClickListener(Activity activity, DAddTextClickListener listener,
                                OverseaTipsDialog alertDialog,  boolean isRight, boolean isContent) {
            this.activity = activity;
            this.aListener = listener;
            this.alertDialog = alertDialog;
            this.isRight = isRight;
            this.isContent = isContent;
        }

        @Override
        public void onClick(View v) {
            // A DAddTextClickListener takes precedence; without one the click falls through to the
            // DClickListener branch.
            if(aListener != null) {
                if(isRight) {
                    // A true result means the caller handled the click itself, so the dialog stays
                    // open.
                    if(aListener.right()) {
                        return;
                    }
                    // The dialog reference is only null-checked; the pop itself goes through
                    // DialogStack by activity.
                    if(alertDialog != null && activity != null) {
                        DialogStack.getInstance().pop(activity);
                    }
                } else {
                    // Content taps never pop, whatever onClickContent returns.
                    if(isContent) {
                        aListener.onClickContent();
                    } else {
                        if (aListener.left()) {
                            return;
                        }
                        if (alertDialog != null && activity != null) {
                            DialogStack.getInstance().pop(activity);
                        }
                    }
                }
            } else {
                if (isRight) {
                    // With no listener set, either button simply pops the dialog.
                    if (listener != null) {
                        if (listener.right()) {
                            return;
                        }
                    }
                    if (alertDialog != null && activity != null) {
                        DialogStack.getInstance().pop(activity);
                    }
                } else {
                    if (listener != null) {
                        if (listener.left()) {
                            return;
                        }
                    }
                    if (alertDialog != null && activity != null) {
                        DialogStack.getInstance().pop(activity);
                    }
                }
            }
        }
    }

    /**
     * Return true to keep the dialog open and false to let LOnClickListener pop it; left() belongs
     * to the ok argument and right() to the cancel argument.
     */
    public interface DClickListener {
        boolean left();
        boolean right();
    }

    public interface DAddTextClickListener extends DClickListener {
        /**
         * Called when the message text is tapped; its return value is not read.
         */
        boolean onClickContent();
    }
}

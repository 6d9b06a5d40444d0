/*
 * Keeps a single process-wide stack of IDialog instances in which only the top entry is visible.
 * push hides the current top and shows the new dialog, pop dismisses the top and displays the one
 * below it, and onStart hides everything under the top. Each activity-taking method first stores a
 * weak reference to the given activity and, from API 17 on, does nothing when that activity is
 * gone or destroyed. All stack methods are synchronized on the single instance, so they do not
 * interleave.
 */
package com.melleria.sdk.overseaui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.pellarix.framework.log.MLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 弹窗堆栈管理类，主要用于对话框的叠加、移除等工具方法
 */
public class DialogStack {

    /**
     * Static and created in the private constructor, so it exists once getInstance has been
     * called; the last element is the top of the stack.
     */
    private static volatile List<IDialog> dialogStack;
    private static volatile DialogStack _instance;
    private WeakReference<Activity> mReference;

    /**
     * Private so instances come only from getInstance.
     */
    private DialogStack() {
        dialogStack = new ArrayList<>();
    }

    /**
     * Double-checked locking on the class, with the volatile field, creates the instance once even
     * when several threads call at the same time.
     */
    public static DialogStack getInstance() {
        if (_instance == null) {
            synchronized (DialogStack.class) {
                if (_instance == null) {
                    _instance = new DialogStack();
                }
            }
        }
        return _instance;
    }

    /**
     * 添加一个对话框到弹窗堆栈
     *
     * @param dialog 要添加的对话框，如果与堆栈已有的对话框相同将无法添加
     */
    public synchronized void push(IDialog dialog, Context activity) {
        try {
            // A context that is not an Activity fails the cast and is only logged. mReference then
            // keeps the activity stored by an earlier call, and the checks below use that one.
            mReference = new WeakReference<Activity>((Activity) activity);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mReference == null || mReference.get() == null || mReference.get().isDestroyed()) {
                return;
            }
        }
        if (dialog == null) {
            return;
        }
        int size = dialogStack.size();
        if (size > 0) {
            // Duplicates are found with contains, meaning equals, so an equal dialog already
            // anywhere in the stack is rejected and nothing is hidden or shown.
            if (dialogStack.contains(dialog)) {
                MLog.e("弹窗栈中已有相同的弹窗，无法添加");
                return;
            }
            // The current top is hidden before the new dialog is added, so for example [A, B]
            // becomes [A, B, C] with B hidden and C shown.
            dialogStack.get(size - 1).hide();
        }
        dialogStack.add(dialog);
        dialog.show();
    }

    /**
     * 将栈顶的弹窗移除堆栈
     *
     * @return 对话框
     */
    public synchronized IDialog pop(Context activity) {
        try {
            mReference = new WeakReference<Activity>((Activity) activity);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mReference == null || mReference.get() == null || mReference.get().isDestroyed()) {
                return null;
            }
        }
        int size = dialogStack.size();
        if (size < 1) {
            return null;
        }
        // Removes and dismisses the top, then displays the new top; for example [A, B, C] pops C
        // and displays B. An empty stack returns null.
        IDialog dlg = dialogStack.remove(size - 1);
        dlg.dismiss();
        size = dialogStack.size();
        if (size > 0) {
            dialogStack.get(size - 1).display();
        }
        return dlg;
    }

    /**
     * 检查是否是堆栈顶部的弹窗
     */
    public synchronized boolean isShow(IDialog iDialog, Context activity) {
        if (iDialog == null) {
            return false;
        }
        try {
            mReference = new WeakReference<Activity>((Activity) activity);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mReference == null || mReference.get() == null || mReference.get().isDestroyed()) {
                return false;
            }
        }
        int size = dialogStack.size();
        if (size < 1) {
            return false;
        }
        // Compares by reference, unlike the equals-based check in push, and only the top entry
        // counts.
        return dialogStack.get(size - 1) == iDialog;
    }

    /**
     * 清空弹窗堆栈
     */
    public synchronized void clear() {
        // Dismisses from the top down without checking any activity and without displaying
        // anything, leaving the stack empty.
        IDialog dlg;
        while (dialogStack.size() > 0) {
            dlg = dialogStack.remove(dialogStack.size() - 1);
            dlg.dismiss();
        }
    }

    /**
     * 隐藏除最上层以外的所有弹窗
     */
    public synchronized void onStart(Context activity) {
        try {
            mReference = new WeakReference<Activity>((Activity) activity);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mReference == null || mReference.get() == null || mReference.get().isDestroyed()) {
                return;
            }
        }
        int size = dialogStack.size();
        // With one dialog or none there is nothing to hide; otherwise every entry below the top is
        // hidden and the top itself is left as it is.
        if (size > 1) {
            for (int i = 0; i < size - 1; i++) {
                dialogStack.get(i).hide();
            }
        }
    }
}

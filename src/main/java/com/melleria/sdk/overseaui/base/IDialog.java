package com.melleria.sdk.overseaui.base;

/**
 * DialogStack管理的弹窗
 */
public interface IDialog {
    /** 首次显示 */
    void show();

    /** 被新弹窗盖住时隐藏 */
    void hide();

    /** 上层弹窗移除后重新显示 */
    void display();

    /** 关闭 */
    void dismiss();
}

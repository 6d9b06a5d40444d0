/*
 * Gives a view a press effect by scaling it down while it is touched.
 */
package com.melleria.base.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * 界面工具
 */
public class UIUtil {

    private static final float TOUCH_SCALE = 0.95f;

    /**
     * 按下时控件缩小，松开或取消时还原；不消费触摸事件，点击照常触发
     */
    public static void setOnTouchScale(View view) {
        if (view == null) {
            return;
        }
        // This replaces any OnTouchListener set earlier, since a View keeps only one.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Scaling is around the pivot, the centre by default: a 200-pixel view
                        // draws at 190 while pressed, and its layout size is unchanged.
                        v.setScaleX(TOUCH_SCALE);
                        v.setScaleY(TOUCH_SCALE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                        break;
                    default:
                        break;
                }
                // Returning false lets the view's own touch handling run, so clicks still fire;
                // ACTION_MOVE leaves the scale as it is.
                return false;
            }
        });
    }
}

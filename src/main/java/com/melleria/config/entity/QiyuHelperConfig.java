/*
 * Plain bean of four strings: an open switch, two notice display flags and a screen orientation,
 * each with getter and setter. All are text, so callers must parse the flags and orientation. This
 * screenOrientation is separate from the one in GameConfig.
 */
package com.melleria.config.entity;

public class QiyuHelperConfig {
    private String openSwitch;
    private String showNoticeBackground;
    private String showServerPushNotice;
    private String screenOrientation;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(String openSwitch) {
        this.openSwitch = openSwitch;
    }

    public String getShowNoticeBackground() {
        return showNoticeBackground;
    }

    public void setShowNoticeBackground(String showNoticeBackground) {
        this.showNoticeBackground = showNoticeBackground;
    }

    public String getShowServerPushNotice() {
        return showServerPushNotice;
    }

    public void setShowServerPushNotice(String showServerPushNotice) {
        this.showServerPushNotice = showServerPushNotice;
    }

    public String getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(String screenOrientation) {
        this.screenOrientation = screenOrientation;
    }
}

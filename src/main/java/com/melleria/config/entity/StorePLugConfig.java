/*
 * Holds one String switch for the store plugin's review button, with plain accessors.
 */
package com.melleria.config.entity;

public class StorePLugConfig {
    //商店插件--商店审核按钮开关
    private String reviewSwitch;

    public String getReviewSwitch() {
        return reviewSwitch;
    }

    public void setReviewSwitch(String reviewSwitch) {
        this.reviewSwitch = reviewSwitch;
    }
}

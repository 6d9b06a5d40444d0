/*
 * Holds one String switch for also reporting Firebase events to shushu, passed through unparsed.
 */
package com.melleria.config.entity;

public class FirebaseConfig {
    //firebase事件上报shushu
    private String reportToShushuSwitch;

    public String getReportToShushuSwitch() {
        return reportToShushuSwitch;
    }

    public void setReportToShushuSwitch(String reportToShushuSwitch) {
        this.reportToShushuSwitch = reportToShushuSwitch;
    }
}

/*
 * Carries the backup-domain settings read by HttpNetHelper.setBackupDomains: an on/off switch held
 * as a string, plus two domain lists, each held as a JSON array string, one for config requests
 * and one for business requests.
 */
package com.melleria.base.http;

public class BackupDomainsModel {
    /**
     * Only the exact string "1" counts as on, because setBackupDomains compares it with equals.
     */
    private String openSwitch = "1";//能否走备份域名的功能，1：打开，其他值：关闭。默认打开
    private String sdkConfigBackupDomains;//SDKConfig请求用的备份域名
    private String businessBackupDomains;//业务的备份域名

    public String getOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(String openSwitch) {
        this.openSwitch = openSwitch;
    }

    public String getSdkConfigBackupDomains() {
        return sdkConfigBackupDomains;
    }

    public void setSdkConfigBackupDomains(String sdkConfigBackupDomains) {
        this.sdkConfigBackupDomains = sdkConfigBackupDomains;
    }

    public String getBusinessBackupDomains() {
        return businessBackupDomains;
    }

    public void setBusinessBackupDomains(String businessBackupDomains) {
        this.businessBackupDomains = businessBackupDomains;
    }
}

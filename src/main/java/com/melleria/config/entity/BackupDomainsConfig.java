/*
 * Holds backup-domain settings: an enable switch, backup domains for fetching SDK config, and
 * backup domains for business requests. All three are single Strings with plain accessors, so any
 * list format or switch value is interpreted by the caller, and unset fields stay null.
 */
package com.melleria.config.entity;

public class BackupDomainsConfig {

    //备用域名启用开关
    private String openSwitch;
    //sdk配置备用域名
    private String sdkConfigBackupDomains;
    //业务备用域名
    private String businessBackupDomains;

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

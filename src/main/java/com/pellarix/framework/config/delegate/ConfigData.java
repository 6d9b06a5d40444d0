/*
 * Carries the merged config map with an md5 string; M.registerConfigData copies the map, so later
 * changes to this object's map are not seen by the framework.
 */
package com.pellarix.framework.config.delegate;

import java.util.Map;

/**
 * 注册到框架的合并配置
 */
public class ConfigData {

    private String md5;
    private Map<String, Object> configData;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Map<String, Object> getConfigData() {
        return configData;
    }

    public void setConfigData(Map<String, Object> configData) {
        this.configData = configData;
    }
}

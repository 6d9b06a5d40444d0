/*
 * Read-only language and area pair; getQiyuLanguageCode builds it with a lower-case language and
 * an upper-case or default area.
 */
package com.melleria.sdk.plug.bean;

/**
 * 七鱼客服的语言：language（如 en）与地区 area（如 US），交给 Unicorn.setLocalLanguage
 */
public class QiyuLanguageBean {

    private String language;
    private String area;

    public QiyuLanguageBean(String language, String area) {
        this.language = language;
        this.area = area;
    }

    public String getLanguage() {
        return language;
    }

    public String getArea() {
        return area;
    }
}

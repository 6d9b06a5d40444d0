package com.melleria.sdk.plug.bean;

/**
 * 支持的语言：code 与显示名，以 Gson 转成 {"code","name"} 交给游戏
 */
public class LanguageTypeBean {

    private String code;
    private String name;

    public LanguageTypeBean(String code, String name) {
        this.code = code;
        this.name = name;
    }
}

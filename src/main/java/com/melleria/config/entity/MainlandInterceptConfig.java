/*
 * Plain bean holding a single URL string.
 */
package com.melleria.config.entity;

public class MainlandInterceptConfig {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Plain bean holding one unvalidated language string, with getter and setter.
 */
package com.melleria.config.entity;

public class BirthyearConfig {
    private String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}

/*
 * Carries game information as nine strings with getters and setters and no logic. Every field
 * stays null until set, and orientation and version values are kept as text for callers to
 * interpret.
 */
package com.melleria.config.entity;

/**
 * 游戏信息，由 ConfigRequest 从 application 的 meta-data 读取
 */
public class GameConfig {
    /**
     * ActivityLifecycle compares this with getClass().getName(), so it must hold the fully
     * qualified class name, e.g. com.example.GameActivity; when it is null, no activity matches.
     */
    private String mainactivity;
    private String game;
    private String gameName;
    private String channel;
    private String screenOrientation;
    private String sdkVer;
    private String channels;
    private String defaultLanguage;
    private String media;

    public String getMainactivity() {
        return mainactivity;
    }

    public void setMainactivity(String mainactivity) {
        this.mainactivity = mainactivity;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(String screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public String getChannels() {
        return channels;
    }

    public void setChannels(String channels) {
        this.channels = channels;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }
}

/*
 * Single access point for configuration: getConfigInfo asks BaseManager for the config as IConfig,
 * and getGameInfo returns ConfigRequest's game info, which ActivityLifecycle uses to find the game
 * activity.
 */
package com.melleria.config;

import com.melleria.base.BaseManager;
import com.melleria.config.entity.GameConfig;
import com.melleria.config.task.ConfigRequest;

/**
 * 配置服务：点位配置与游戏信息的入口
 */
public class ConfigService {

    /**
     * Holder idiom: the instance is created once, on the first getService call.
     */
    private static class ConfigServiceHolder {
        private static final ConfigService INSTANCE = new ConfigService();
    }

    public static ConfigService getService() {
        return ConfigServiceHolder.INSTANCE;
    }

    private ConfigService() {
    }

    /**
     * 点位配置（合并后的配置文件）
     */
    public IConfig getConfigInfo() {
        return BaseManager.getInstance().getConfigInfo(IConfig.class);
    }

    /**
     * 游戏信息（manifest 中的 meta-data）
     */
    public GameConfig getGameInfo() {
        return ConfigRequest.getInstance().getGameInfo();
    }
}

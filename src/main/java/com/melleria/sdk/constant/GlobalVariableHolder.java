/*
 * Process-wide singleton holding two runtime switch strings. The nested holder class creates the
 * instance lazily, the first time getInstance runs. Both fields are volatile, so a value written
 * on one thread is seen by later reads on other threads. The setters store any string as given,
 * with no checks.
 */
package com.melleria.sdk.constant;

/**
 * 游戏运行期间设置的全局开关（进程内，不持久化）
 */
public class GlobalVariableHolder {

    private static class GlobalVariableHolderHolder {
        private static final GlobalVariableHolder INSTANCE = new GlobalVariableHolder();
    }

    public static GlobalVariableHolder getInstance() {
        return GlobalVariableHolderHolder.INSTANCE;
    }

    private GlobalVariableHolder() {
    }

    /**
     * 大陆地区拦截检测：默认关闭
     */
    private volatile String mMainlandInterceptStatus = OverseaBaseConstant.MAINLAND_INTERCEPT_CLOSE;
    /**
     * 无感知（静默）登录：默认游戏未设置，跟随远程配置
     */
    private volatile String mSilentLoginStatus = OverseaBaseConstant.SILENT_LOGIN_GAME_NOT_SET;

    public String getMainlandInterceptStatus() {
        return mMainlandInterceptStatus;
    }

    public void setMainlandInterceptStatus(String status) {
        mMainlandInterceptStatus = status;
    }

    public String getSilentLoginStatus() {
        return mSilentLoginStatus;
    }

    public void setSilentLoginStatus(String status) {
        mSilentLoginStatus = status;
    }
}

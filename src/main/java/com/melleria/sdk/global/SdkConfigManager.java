/*
 * Holds per-session SDK state in one shared instance and answers customer-service and region-check
 * questions from the remote configuration. The login, init and device fields are plain values that
 * other code sets and reads back; nothing here fills them on its own. The three config lookups
 * each read from ConfigService, catch and log any exception, and fall back to a default, so
 * callers always get a usable value. Only getHelperEmail can still throw, since its plugin call
 * runs outside the try block.
 */
package com.melleria.sdk.global;

import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.IConfig;
import com.melleria.config.entity.CustomerServiceConfig;
import com.melleria.config.entity.MainlandInterceptConfig;
import com.melleria.sdk.bean.DeviceInfoBean;
import com.melleria.sdk.bean.UserBean;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;

public class SdkConfigManager {
    private long mInitTime=0;
    private String mLoginIsAuto="";
    private String mLoginChannelType;
    private String mInitLanguageCode;
    private String mSwitchFromSolo="";
    /**
     * Static, unlike the other fields, so the login user lives on the class rather than on the
     * instance; with a single instance this makes no difference to callers.
     */
    private static UserBean mUserBean;
    private DeviceInfoBean mDeviceInfoBean;
    //是否是本次登陆让转到海外隐私
    private boolean mIsShowSeaPolicy=false;

    /**
     * The holder field starts null and is filled lazily by getInstance rather than at class load.
     */
    private static class SdkConfigManagerHolder{
        private static SdkConfigManager sInstance=null;
    }
    /**
     * 获取单例引用
     */
    public static synchronized SdkConfigManager getInstance() {
        // The method is synchronized, so the null check and creation run under the class lock and
        // only one instance is ever built.
        if(SdkConfigManagerHolder.sInstance == null) {
            SdkConfigManagerHolder.sInstance = new SdkConfigManager();
        }
        return SdkConfigManagerHolder.sInstance;
    }

    /**
     * 是否支持在线客服
     */
    public boolean isSupportCustomerService(){
        try {
            CustomerServiceConfig config = ConfigService.getService().getConfigInfo().getCustomerServiceConfig();
            // The switch defaults to "1", so a missing config or a blank switch counts as
            // supported; only an explicit value other than "1", such as "0", turns the service
            // off.
            String openSwitch = "1";
            if (config != null && !PreCheck.isAnyBlankOrNull(config.getOpenSwitch())){
                openSwitch = config.getOpenSwitch();
            }
            return "1".equals(openSwitch);
        }catch (Exception e){
            MLog.e(e);
        }
        // Reached only when the config lookup throws, and then support is reported as on.
        return true;
    }


    /**
     * 获取助手邮箱
     */
    public String getHelperEmail(){
        // The default comes from a synchronous plugin call and is cast to String. It runs before
        // the try block, so an exception here reaches the caller instead of being logged.
        String defaultEmail = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getDefaultHelperEmail");

        try {
            CustomerServiceConfig config = ConfigService.getService().getConfigInfo().getCustomerServiceConfig();
            if (config == null){
                return defaultEmail;
            }
            String email = config.getEmail();
            // A blank or null configured email falls back to the plugin default as well, not only
            // a missing config.
            if (PreCheck.isAnyBlankOrNull(email)){
                return defaultEmail;
            }
            return email;
        }catch (Exception e){
            MLog.e(e);
        }
        return defaultEmail;
    }

    /**
     * 获取大陆检测地址
     */
    public String getMainlandCheckUrl(){
        try {
            IConfig config = ConfigService.getService().getConfigInfo();
            if (config != null){
                MainlandInterceptConfig mainlandInterceptConfig = config.getMainlandInterceptConfig();
                if (mainlandInterceptConfig != null){
                    String url = mainlandInterceptConfig.getUrl();
                    // The configured URL must be non-blank and contain the substring "http"; any
                    // other value falls through to the built-in default below.
                    if (!PreCheck.isAnyBlankOrNull(url) && url.contains("http")){
                        return url;
                    }
                }
            }

        }catch (Exception e){
            MLog.e("SdkConfigManager_getMainlandCheckUrl:",e);
        }

        // Fixed fallback returned whenever the config, its intercept section or its URL is
        // missing, invalid, or throws while being read.
        return "https://zh.wikipedia.org";
    }

    public void setLoginUserBean(UserBean userBean) {
        mUserBean = userBean;
    }

    public UserBean getLoginUserBean() {
        // Creates an empty bean on first read, so this getter never returns null even before a
        // login has been set.
        if (mUserBean==null){
            mUserBean =new UserBean();
        }
        return mUserBean;
    }

    public long getInitTime() {
        return mInitTime;
    }

    public void setInitTime(long initTime) {
        mInitTime = initTime;
    }

    public String getLoginIsAuto() {
        return mLoginIsAuto;
    }

    public void setLoginIsAuto(String loginIsAuto) {
        mLoginIsAuto = loginIsAuto;
    }

    public String getLoginChannelType() {
        return mLoginChannelType;
    }

    public void setLoginChannelType(String loginChannelType) {
        mLoginChannelType = loginChannelType;
    }

    public String getInitLanguageCode() {
        return mInitLanguageCode;
    }

    public void setInitLanguageCode(String initLanguageCode) {
        mInitLanguageCode = initLanguageCode;
    }

    public String getSwitchFromSolo() {
        return mSwitchFromSolo;
    }

    public void setSwitchFromSolo(String switchFromSolo) {
        mSwitchFromSolo = switchFromSolo;
    }

    public boolean isThisTimeShowSeaPolicy() {
        return mIsShowSeaPolicy;
    }

    public void setThisTimeShowSeaPolicy(boolean showSeaPolicy) {
        mIsShowSeaPolicy = showSeaPolicy;
    }

    public void setDeviceInfoBean(DeviceInfoBean deviceInfoBean) {
        mDeviceInfoBean = deviceInfoBean;
    }
    public DeviceInfoBean getDeviceInfoBean() {
        return mDeviceInfoBean;
    }
}

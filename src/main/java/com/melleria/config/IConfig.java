/*
 * Lists the configuration sections the SDK reads, one getter per section, each returning an entity
 * class whose String fields hold that section's values. The @config string on each getter is the
 * section name, and it often differs from the method and class names, so renaming either side
 * means checking that the annotation string still names the section it should read.
 */
package com.melleria.config;

import com.melleria.config.entity.AccountConfig;
import com.melleria.config.entity.AihelpConfig;
import com.melleria.config.entity.AppsflyerConfig;
import com.melleria.config.entity.AptoidePayConfig;
import com.melleria.config.entity.BackupDomainsConfig;
import com.melleria.config.entity.BirthyearConfig;
import com.melleria.config.entity.CloudTranslateConfig;
import com.melleria.config.entity.CommunityConfig;
import com.melleria.config.entity.CustomerServiceConfig;
import com.melleria.config.entity.FirebaseConfig;
import com.melleria.config.entity.FlyingAdLogConfig;
import com.melleria.config.entity.FlyingKeySendBackConfig;
import com.melleria.config.entity.FlyingPayPerfConfig;
import com.melleria.config.entity.GameShuShuConfig;
import com.melleria.config.entity.GooglePlayPayConfig;
import com.melleria.config.entity.GzoneEntityConfig;
import com.melleria.config.entity.IPResolutionConfig;
import com.melleria.config.entity.LocalizationConfig;
import com.melleria.config.entity.LogConfig;
import com.melleria.config.entity.MainlandInterceptConfig;
import com.melleria.config.entity.OfficialAdConfig;
import com.melleria.config.entity.OneStorePayConfig;
import com.melleria.config.entity.PrivacyConfig;
import com.melleria.config.entity.QiyuHelperConfig;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.config.entity.SdkShuShuConfig;
import com.melleria.config.entity.SilentLoginConfig;
import com.melleria.config.entity.StorePLugConfig;
import com.pellarix.framework.config.annotation.config;

/**
 * 点位配置接口
 */
public interface IConfig {

    @config("aptoidePay")
    AptoidePayConfig getAptoidePayConfig();

    @config("googlePlayPay")
    GooglePlayPayConfig getGooglePlayPayConfig();

    @config("privacy")
    PrivacyConfig getPrivacyConfig();

    /**
     * The section officialAd is returned through a method named for sea ads; its entity holds
     * ironSource switches and a key.
     */
    @config("officialAd")
    OfficialAdConfig getOfficialSeaAdConfig();

    @config("cloudTranslate")
    CloudTranslateConfig getCloudTranslateConfig();

    @config("mainlandIntercept")
    MainlandInterceptConfig getMainlandInterceptConfig();

    @config("community")
    CommunityConfig getCommunityConfig();

    /**
     * This key ends in Plug while the class name does not; the same holds for aiHelpPlug below.
     */
    @config("qiyuHelperPlug")
    QiyuHelperConfig getQiyuHelperConfig();

    @config("aiHelpPlug")
    AihelpConfig getAihelpConfig();

    @config("gameShuShu")
    GameShuShuConfig getGameShuShuConfig();

    @config("sdkShuShu")
    SdkShuShuConfig getSdkShuShuConfig();

    /**
     * Only this key carries a Config suffix; the entity holds console output, simple mode and
     * proxy address strings.
     */
    @config("logConfig")
    LogConfig getLogConfig();

    @config("birthyear")
    BirthyearConfig getBirthyearConfig();

    /**
     * The section named viConfig feeds GzoneEntityConfig, the entity-account settings.
     */
    @config("viConfig")
    GzoneEntityConfig getGzoneEntityConfig();

    @config("customerService")
    CustomerServiceConfig getCustomerServiceConfig();

    @config("storePlug")
    StorePLugConfig getStorePLugConfig();

    @config("account")
    AccountConfig getAccountConfig();

    @config("silentLogin")
    SilentLoginConfig getSilentLoginConfig();

    @config("sdkDomain")
    SdkDomainConfig getSdkDomainConfig();

    /**
     * The key flying alone selects the ad-log entity; flyingPurchasePerf and flyingKeySendBack
     * below are separate sections.
     */
    @config("flying")
    FlyingAdLogConfig getFlyingAdLogConfig();

    @config("appsflyer")
    AppsflyerConfig getAppsflyerConfig();

    @config("backupDomains")
    BackupDomainsConfig getBackupDomainsConfig();

    @config("firebase")
    FirebaseConfig getFirebaseConfig();

    /**
     * onestorePay is written with a lowercase s, unlike the OneStore class and method names.
     */
    @config("onestorePay")
    OneStorePayConfig getOneStorePayConfig();

    @config("localization")
    LocalizationConfig getLocalizationConfig();

    @config("flyingPurchasePerf")
    FlyingPayPerfConfig getFlyingPayPerfConfig();

    /**
     * Unlike the other keys, IPResolution starts with capitals.
     */
    @config("IPResolution")
    IPResolutionConfig getIPResolutionConfig();

    @config("flyingKeySendBack")
    FlyingKeySendBackConfig getFlyingKeySendBackConfig();

}

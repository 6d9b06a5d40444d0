/*
 * Supplies fixed service endpoints, a corporate name and a support email through methods marked
 * @APlugFunc, so other code can look these values up by name through the plugin framework. Only
 * getLanguageUrl takes input: it appends "/language" to the given base, or returns a fixed default
 * when the base is null or blank. init and every lifecycle override are empty, so the values are
 * available without any setup order.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.utils.PreCheck;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

@APlug
public class CompanyentityPlugin extends Plug {

    @Override
    public void init(Context activity) {
    }

    /**
     * The base is joined as given: base "X" yields "X/language", and "X/" yields "X//language".
     * Null or blank input returns the default language address.
     */
    @APlugFunc
    public String getLanguageUrl(String baseUrl) {
        return PreCheck.isAnyBlankOrNull(baseUrl) ? "https://cfgsdkos.acmestudiogames.example/acmestudio/language" : baseUrl + "/language";
    }

    @APlugFunc
    public String getCorporateName() {
        return "acmestudio";
    }

    @APlugFunc
    public String getDefaultHelperEmail() {
        return "CS@acmestudio.example";
    }

    /**
     * getPayDefaultUrl and getLoginDefaultUrl return the same host.
     */
    @APlugFunc
    public String getPayDefaultUrl() {
        return "https://sdkoverseas.acmestudiogames.example";
    }

    @APlugFunc
    public String getConfigUrl() {
        return "https://cfgsdkos.acmestudiogames.example";
    }

    @APlugFunc
    public String getLoginDefaultUrl() {
        return "https://sdkoverseas.acmestudiogames.example";
    }

    @APlugFunc
    public String getCancelDestroyAccountUrl() {
        return "https://loginwebos.acmestudiogames.example";
    }

    /**
     * getCancelDestroyAccountUrl and this method point at different hosts, and only this one
     * includes a path.
     */
    @APlugFunc
    public String getDestroyAccountUrl() {
        return "https://sdkos.acmestudiogames.example/logout/index";
    }

    @APlugFunc
    public String getShuShuDefaultUrl() {
        return "https://acmestudiosdkosshushu.statsnet.example/sync_data";
    }

    /**
     * The three ad-network getters share one domain: getFlyingDomainUrl returns it bare, while
     * this method and getFlyingDefaultUrl add different API paths.
     */
    @APlugFunc
    public String getFlyingPayPerfDefaultUrl() {
        return "https://adsapi.adnetwork.example/api/pay_optimize/search";
    }

    @APlugFunc
    public String getFlyingDomainUrl() {
        return "https://adsapi.adnetwork.example";
    }

    @APlugFunc
    public String getFlyingDefaultUrl() {
        return "https://adsapi.adnetwork.example/api/monetize_data/ironsource_v2";
    }

    @APlugFunc
    public String getProtocolUrl() {
        return "https://agreement.acmestudio.example";
    }

    /**
     * The lifecycle hooks from here on are empty.
     */
    @Override
    public void initOnApplication(Application application) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

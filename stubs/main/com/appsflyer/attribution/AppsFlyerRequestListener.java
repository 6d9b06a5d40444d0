// Stand-in for AppsFlyer's request listener (the AppsFlyer SDK is not available here).
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {

    void onSuccess();

    void onError(int errorCode, String errorDesc);
}

/*
 * Initializes MelleRiaSdk with this application object only when running in the main process;
 * other processes of the app skip it.
 */
package com.fenrilio;

import com.melleria.MelleRiaSdk;
import com.melleria.base.utils.ApkUtil;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if(ApkUtil.isMainProcess(this)){
            MelleRiaSdk.initApplication(this);
        }
    }
}

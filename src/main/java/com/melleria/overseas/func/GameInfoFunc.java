/*
 * Exposes static entry points that read values from the config service's game info, add an
 * on-screen log exporter over the main activity, and set the HTTP helper's backup-domain switch
 * from a string flag.
 */
package com.melleria.overseas.func;

import com.melleria.base.BaseManager;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.log.export.UIExporter;
import com.pellarix.framework.plug.annotation.AFunc;
import com.pellarix.framework.plug.annotation.AFuncMethod;

/**
 * Game info method
 */
@AFunc
public class GameInfoFunc {

    @AFuncMethod
    public static String getGame(){
        return ConfigService.getService().getGameInfo().getGame();
    }

    @AFuncMethod
    public static String getGameName(){
        return ConfigService.getService().getGameInfo().getGameName();
    }

    @AFuncMethod
    public static String getChannel(){
        return ConfigService.getService().getGameInfo().getChannel();
    }

    @AFuncMethod
    public static String getMedia(){
        return ConfigService.getService().getGameInfo().getMedia();
    }

    @AFuncMethod
    public static String getScreenOrientation(){
        return ConfigService.getService().getGameInfo().getScreenOrientation();
    }

    /**
     * Activate logcat print control
     */
    @AFuncMethod
    public static void showLogcat() {
        // The exporter gets the full screen width and half the screen height. For example, a
        // 1080x2340 display gives a 1080x1170 panel.
        int width = BaseManager.getInstance().getMainActivity().getResources().getDisplayMetrics().widthPixels;
        int height = BaseManager.getInstance().getMainActivity().getResources().getDisplayMetrics().heightPixels;
        MLog.addExporter(new UIExporter(BaseManager.getInstance().getMainActivity(), width, height / 2, false));
    }

    @AFuncMethod
    public static void switchBackupDomainsFunction(String switchBackupDomains) {
        // Only the exact strings "1" and "0" are accepted. Blank, null or any other value, such as
        // "true", is logged and leaves the switch as it was.
        if (PreCheck.isAnyBlankOrNull(switchBackupDomains)
                || (!switchBackupDomains.equals("1") && !switchBackupDomains.equals("0"))) {
            MLog.e("调用【switchBackupDomainsFunction】接口参数非法！");
            return;
        }
        // "1" opens the backup domains and "0" closes them.
        HttpNetHelper.getInstance().setIsOpen(switchBackupDomains.equals("1"));
    }

}

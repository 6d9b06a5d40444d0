/*
 * Base for plugs: the framework sets name and priority, then forwards application and activity
 * lifecycle events through the abstract hooks. M registers every scanned plug with MBus, so a
 * plug's @Subscribe methods receive events without the plug registering itself.
 */
package com.pellarix.framework.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * 插件基类：插件须直接继承本类，由框架创建并分发生命周期
 */
public abstract class Plug {

    private String plugName;
    /**
     * Lower values come first in PlugRouter.getPlugs, so those plugs are initialized first.
     */
    private int priority;

    public String getPlugName() {
        return plugName;
    }

    public void setPlugName(String plugName) {
        this.plugName = plugName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public abstract void init(Context context);

    /**
     * PlugRouter calls this in priority order and logs any exception without stopping the other
     * plugs.
     */
    public abstract void initOnApplication(Application application);

    public abstract void onStart();

    public abstract void onRestart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onNewIntent(Intent intent);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

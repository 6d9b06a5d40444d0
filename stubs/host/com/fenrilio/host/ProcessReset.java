// Plays the part of Android's process end: under Robolectric every test, and the host's restart,
// starts the app again in the same JVM, so what a new process would not remember (lifecycle
// callbacks, start steps, config tasks, bus subscribers, log exporters, open dialogs, the logged-in
// user, the tip dialogs built on the old activity) is forgotten here before the next start.
package com.fenrilio.host;

import android.util.LruCache;

import com.melleria.config.task.ConfigRequest;
import com.melleria.overseas.DataReportExporter;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.pellarix.framework.M;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.intercept.InterceptDepatch;
import com.pellarix.framework.log.Exporter;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.log.export.UIExporter;
import com.qiyukf.unicorn.api.Unicorn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import log.dispatch.LogDispatcher;

public final class ProcessReset {

    private ProcessReset() {
    }

    /** A new process: the old one's memory is forgotten and Android creates the Application again; files and preferences stay. */
    public static void newProcess() {
        forget();
        RuntimeEnvironment.getApplication().onCreate();
    }

    public static void forget() {
        M.getInstance().unRegisterActivityLifecycleCallbacks(RuntimeEnvironment.getApplication());
        InterceptDepatch.intercept().interceptors.clear();
        ReflectionHelpers.<List<?>>getField(ConfigRequest.getInstance(), "configTasks").clear();
        ReflectionHelpers.<List<?>>getField(MBus.getDefault(), "subscriptions").clear();
        ReflectionHelpers.<List<?>>getField(MBus.getDefault(), "subscribers").clear();
        LogDispatcher.Impl logs = ReflectionHelpers.getStaticField(MLog.class, "logDispatcher");
        for (Exporter exporter : logs.exporterList) {
            if (exporter instanceof DataReportExporter || exporter instanceof UIExporter) logs.removeExporter(exporter);
        }
        DialogStack.getInstance().clear();
        // the customer-service library's listeners went with the old process
        ReflectionHelpers.<List<?>>getStaticField(Unicorn.class, "sUnreadListeners").clear();
        ReflectionHelpers.<List<?>>getStaticField(Unicorn.class, "sPushListeners").clear();
        UserManager.getInstance().setLoginUser(null);
        ReflectionHelpers.setStaticField(AccountManager.class, "mLastShowTime", 0L);
        // the tips dialogs are cached with the activity they were built on
        ReflectionHelpers.setField(OverseaShowTipDialogManager.getInstance(), "mMemoryCache", new LruCache<String, Object>(10));
    }
}

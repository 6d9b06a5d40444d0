// Plays the part of Android's process end: under Robolectric every test starts the app again in the
// same JVM, so what a new process would not remember (start steps, config tasks, bus subscribers,
// log exporters, open dialogs) is forgotten here before the next start.
package com.fenrilio.host;

import com.melleria.config.task.ConfigRequest;
import com.melleria.overseas.DataReportExporter;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.intercept.InterceptDepatch;
import com.pellarix.framework.log.Exporter;
import com.pellarix.framework.log.MLog;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import log.dispatch.LogDispatcher;

public final class ProcessReset {

    private ProcessReset() {
    }

    public static void forget() {
        InterceptDepatch.intercept().interceptors.clear();
        ReflectionHelpers.<List<?>>getField(ConfigRequest.getInstance(), "configTasks").clear();
        ReflectionHelpers.<List<?>>getField(MBus.getDefault(), "subscriptions").clear();
        ReflectionHelpers.<List<?>>getField(MBus.getDefault(), "subscribers").clear();
        LogDispatcher.Impl logs = ReflectionHelpers.getStaticField(MLog.class, "logDispatcher");
        for (Exporter exporter : logs.exporterList) {
            if (exporter instanceof DataReportExporter) logs.removeExporter(exporter);
        }
        DialogStack.getInstance().clear();
    }
}

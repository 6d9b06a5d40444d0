package com.pellarix.framework;

import android.app.Application;
import android.content.Context;

import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.config.annotation.config;
import com.pellarix.framework.config.delegate.ConfigData;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.annotation.AFunc;
import com.pellarix.framework.plug.annotation.AFuncMethod;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.obnerix.DexClassScanner;
import pelrivex.PlugInfo;
import pelrivex.PlugRegistry;

/**
 * 框架核心：宿主上下文、插件与功能扫描、配置、生命周期注册、系统关闭
 */
public class M {

    private static final Singleton<M> singleton = new Singleton<M>() {
        @Override
        public M create() {
            return new M();
        }
    };

    public static M getInstance() {
        return singleton.get();
    }

    private Application mApplication;
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    private volatile boolean mShutDown = false;
    private volatile PlugRegistry mPlugRegistry;
    private volatile Map<String, Method> mFuncMethods = new HashMap<>();
    private volatile Map<String, Object> mConfigData = new HashMap<>();

    private M() {
    }

    /**
     * A new start also lifts an earlier shutDownSystem.
     */
    public void initialize(Application application) {
        mApplication = application;
        mShutDown = false;
    }

    public Context getHostContext() {
        return mApplication;
    }

    /*-----------------------扫描----------------------*/

    /**
     * Builds the plug registry and the AFunc table from the classes under the prefixes, then
     * registers every plug with MBus, since plugs with @Subscribe methods do not register
     * themselves.
     */
    public void scanFuncOrPLugPathScope(String[] prefixes) {
        List<Class> classes = DexClassScanner.getInstance().getClassesFromDex(mApplication, prefixes);
        PlugRegistry registry = new PlugRegistry(classes);
        Map<String, Method> funcs = new HashMap<>();
        for (Class<?> clazz : classes) {
            if (clazz.getAnnotation(AFunc.class) == null) {
                continue;
            }
            for (Method method : clazz.getMethods()) {
                if (method.getAnnotation(AFuncMethod.class) != null && Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    funcs.put(method.getName(), method);
                }
            }
        }
        mPlugRegistry = registry;
        mFuncMethods = funcs;
        for (PlugInfo info : registry.getPlugs().values()) {
            MBus.getDefault().register(info.getPlug());
        }
    }

    public PlugRegistry getPlugRegistry() {
        return mPlugRegistry;
    }

    public Map<String, Method> getFuncMethods() {
        return mFuncMethods;
    }

    /*-----------------------生命周期----------------------*/

    public void registerActivityLifecycleCallbacks(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        mLifecycleCallbacks = callbacks;
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    public void unRegisterActivityLifecycleCallbacks(Application application) {
        if (mLifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            mLifecycleCallbacks = null;
        }
    }

    /*-----------------------配置----------------------*/

    /**
     * Keeps a copy: the caller clears and refills its own map when the config is updated.
     */
    public void registerConfigData(ConfigData data) {
        if (data != null && data.getConfigData() != null) {
            mConfigData = new HashMap<>(data.getConfigData());
        }
    }

    /**
     * Each method annotated with @config("key") returns the registered value of key converted to
     * its return type, or null when the key is absent or the value does not convert.
     */
    @SuppressWarnings("unchecked")
    public <T> T getConfig(Class<T> clazz) {
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            config key = method.getAnnotation(config.class);
            Object value = key == null ? null : mConfigData.get(key.value());
            if (value == null) {
                return null;
            }
            try {
                if (value instanceof String) {
                    return GsonUtil.fromJson((String) value, method.getGenericReturnType());
                }
                return GsonUtil.fromJson(GsonUtil.toJson(value), method.getGenericReturnType());
            } catch (Exception e) {
                MLog.e("config " + key.value() + " does not convert", e);
                return null;
            }
        });
    }

    /*-----------------------关闭----------------------*/

    /**
     * Marks the framework down: the router refuses every call from now on. The process keeps
     * running.
     */
    public void shutDownSystem() {
        mShutDown = true;
        MLog.e("framework shut down, SDK calls are refused");
    }

    public boolean isShutDown() {
        return mShutDown;
    }
}

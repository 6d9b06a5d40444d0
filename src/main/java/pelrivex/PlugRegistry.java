/*
 * Holds every loaded plugin and dispatches calls to its annotated methods by name. The constructor
 * runs each scanned class through initChannel and then registerPlug. Registration validates the
 * APlug annotation and creates the instance. It files the plugin by name in plugs and, when it has
 * a category, into a priority-ordered set in categories, then caches each APlugFunc method in
 * PlugMethod lists keyed by call name. callPlug and callPlugAsync look up those lists, try each
 * candidate whose parameter count fits, and report misses and errors to the optional
 * resultListener.
 */
package pelrivex;

import com.pellarix.framework.M;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Channel;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugExecuteResultListener;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 所有插件缓存注册到这里
 */
public
class PlugRegistry {

    /**
     * Keyed by the name chosen in registerPlug; a second class with the same name replaces the
     * earlier entry.
     */
    public  Map<String, PlugInfo> plugs = new ConcurrentHashMap<>();
    public  Map<String, TreeSet<Plug>> categories = new ConcurrentHashMap<>();
    /**
     * May stay null, in which case reportEvent drops every event.
     */
    public  PlugExecuteResultListener resultListener;

    /**
     * Each class is handled as a channel and then as a plugin before the next class is processed;
     * an exception on one class is logged and the rest still register.
     */
    public PlugRegistry(List<Class> scanClassList) {
        // 先初始化渠道，再注册插件
        for (Class clazz : scanClassList) {
            try {
                initChannel(clazz);
                registerPlug(clazz);
            } catch (Exception e) {
                MLog.e(e);
            }
        }
    }

    public Map<String, TreeSet<Plug>> getCategories() {
        return categories;
    }

    public Map<String, PlugInfo> getPlugs() {
        return plugs;
    }

    public void setResultListener(PlugExecuteResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Classes without APlug are ignored. Validation failures throw IllegalArgumentException, a
     * RuntimeException, so they log, shut the system down and register nothing.
     */
    public final void registerPlug(Class clazz) {
        APlug aPlug;
        String plugName;
        try {
            aPlug = (APlug) clazz.getAnnotation(APlug.class);
            if (aPlug == null) {
                return;
            }
            //检查继承的父类
            if (clazz.getSuperclass() == null || clazz.getSuperclass() != Plug.class) {
                throw new IllegalArgumentException(clazz.getName() + " need extend Plug !!!");
            }

            // 名字处理   com.x.yPlugin => yPlugin
            plugName = clazz.getName().substring(clazz.getName().lastIndexOf(".") + 1);
            if (!"".equals(aPlug.name().trim())) {
                // 名字声明 => yPlugin
                plugName = aPlug.name().trim();
            }
            // The name only has to contain "Plugin" somewhere, so "PluginCore" passes while
            // "yPlug" leads to shutdown.
            if (!plugName.contains("Plugin")) {
                throw new IllegalArgumentException(clazz.getName() + " Plugin names must end with \"Plugin\"!");
            }
        } catch (RuntimeException e) {
            MLog.e(e);
            M.getInstance().shutDownSystem();
            return;
        } catch (Exception e) {
            MLog.e(e);
            return;
        }
        Plug plug;
        try {
            // If Class.newInstance fails, the declared no-arg constructor is made accessible and
            // used, so a private constructor still works. A class with no no-arg constructor
            // raises the checked NoSuchMethodException, which is logged and skipped without
            // shutdown.
            plug = (Plug) clazz.newInstance();
        } catch (Exception x) {
            try {
                Constructor<?> declaredConstructor = clazz.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                plug = (Plug) declaredConstructor.newInstance();
            } catch (RuntimeException r) {
                MLog.e(r);
                M.getInstance().shutDownSystem();
                return;
            } catch (Exception e) {
                MLog.e(e);
                return;
            }
        }
        try {
            plug.setPlugName(plugName);
            plug.setPriority(aPlug.priority());

            PlugInfo plugInfo = new PlugInfo();
            plugInfo.setName(plugName);
            plugInfo.setPlug(plug);
            plugInfo.setPriority(aPlug.priority());
            // The plug is stored before its methods are scanned, so if scanning later throws, it
            // stays registered with only the methods cached so far.
            plugs.put(plugName, plugInfo);

            if (!"".equals(aPlug.category())) {
                // 一个分类一系列插件,并按照优先级排列
                String category = aPlug.category();
                TreeSet<Plug> categoryPlugs = categories.get(category);
                if (categoryPlugs == null) {
                    // The comparator never returns 0, so plugs with equal priority are all kept,
                    // each new one after those already present; e.g. priorities 5, 1, 5 iterate as
                    // 1, 5, 5.
                    categoryPlugs = new TreeSet<>((o1, o2) -> {
                        int i = o1.getPriority() - o2.getPriority();
                        if (i == 0) {
                            return 1;
                        }
                        return i;
                    });
                    categories.put(category, categoryPlugs);
                }
                categoryPlugs.add(plug);
            }

            // 注册方法到缓存,方法用列表缓存，允许插入的方法，执行异常时，尝试从备用方法中调用
            Map<String, List<PlugMethod>> map = plugInfo.getMethods();
            // getMethods returns only public methods, inherited ones included, so an APlugFunc on
            // a non-public method is never cached.
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                APlugFunc aPlugFunc = method.getAnnotation(APlugFunc.class);
                if (aPlugFunc != null) {
                    method.setAccessible(true);

                    PlugMethod plugMethod = new PlugMethod();
                    plugMethod.setMethod(method);

                    // Overloads, or methods sharing one annotation value, land in a single list
                    // under that name and become alternatives tried in order by the call methods.
                    if (!"".equals(aPlugFunc.value().trim())) {
                        plugMethod.setMethodName(aPlugFunc.value().trim());
                    } else {
                        plugMethod.setMethodName(method.getName());
                    }

                    List<PlugMethod> methodList = map.get(plugMethod.getMethodName());
                    if (methodList == null) {
                        methodList = new ArrayList<>();
                        map.put(plugMethod.getMethodName(), methodList);
                    }
                    Class<?>[] pTypes = method.getParameterTypes();
                    // parametersLength stays 0 here, which is what the call methods compare
                    // against an empty argument array.
                    if (pTypes == null || pTypes.length < 1) {
                        plugMethod.setNoParameters(true);
                    } else {
                        plugMethod.setParametersLength(pTypes.length);
                        // OptCallBack is accepted only as the first parameter, matched by exact
                        // class name: (OptCallBack, String) sets isNeedCall, while (String,
                        // OptCallBack) throws and shuts the system down.
                        for (Class<?> c : pTypes) {
                            if (c.getName().equals(OptCallBack.class.getName())) {
                                if (pTypes[0].getName().equals(OptCallBack.class.getName())) {
                                    plugMethod.setNeedCall(true);
                                } else {
                                    throw new IllegalArgumentException("Class: " + plugName + " Method: " + method.getName()+" OptCallBack must be placed first！！！");
                                }
                            }
                        }
                    }
                    methodList.add(plugMethod);
                }
            }
        } catch (RuntimeException e) {
            MLog.e(e);
            M.getInstance().shutDownSystem();
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Compares the direct superclass with Channel by name and, on a match, creates an instance
     * through its accessible no-arg constructor. This method does not keep the instance, and any
     * failure is only logged.
     */
    public final void initChannel(Class clazz) {
        try {
            if (clazz != null && clazz.getSuperclass() != null
                    && clazz.getSuperclass().getName().equals(Channel.class.getName())) {
                clazz.newInstance();
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Returns the target method's result, or null when the plug or method is missing, no candidate
     * fits or the call fails.
     */
    public Object callPlug(String pluginName, String methodName, Object... params) {
        Object result = null;
        try {
            // A call with no varargs arrives as an empty array, so params is null only when null
            // is passed explicitly.
            if (params == null) {
                reportEvent("no_found_params", pluginName, methodName);
                throw new Exception(String.format("Method(%s) 数据异常，参数为空", methodName));
            } else {
                // 同步方法不许传回调
                for (Object o : params) {
                    // Callbacks belong only to callPlugAsync. An argument whose runtime class is
                    // exactly OptCallBack or SingleCall throws IllegalArgumentException, which
                    // leads to shutdown.
                    if (o.getClass().getName().equals(OptCallBack.class.getName()) || o.getClass().getName().equals(SingleCall.class.getName())) {
                        throw new IllegalArgumentException("Synchronous methods are not allowed to pass in callbacks, please use asynchronous method calls!");
                    }
                }
            }
            PlugInfo pi = plugs.get(pluginName);
            if (pi != null) {
                List<PlugMethod> list = pi.getMethods().get(methodName);
                if (list == null || list.size() < 1) {
                    reportEvent("no_found_method", pluginName, methodName);
                    throw new Exception("No Found Method(-1002): " + methodName);
                }
                for (int i = 0; i < list.size(); i++) {
                    PlugMethod plugMethod = list.get(i);
                    // Candidates are matched purely by count: for arguments ("a", 1), only
                    // two-parameter methods are tried, in registration order.
                    if (params.length != plugMethod.getParametersLength()) {
                        continue;
                    }
                    try {
                        // 目标方法没有参数时，不传递参数
                        if (plugMethod.isNoParameters()) {
                            result = plugMethod.getMethod().invoke(pi.getPlug());
                        } else {
                            result = plugMethod.getMethod().invoke(pi.getPlug(), params);
                        }
                        return result;
                    } catch (InvocationTargetException error) {
                        // An exception thrown inside the plugin method is rewrapped as a checked
                        // exception. It stops the search, is logged and reported as ERROR, and
                        // null is returned without shutdown.
                        throw new InvocationTargetException(error, String.format("The Target Method<%s> Error（-1003）", methodName));
                    } catch (Throwable error) {
                        if (i == list.size() - 1) {
                            StringBuilder methodInfos = new StringBuilder();
                            for (PlugMethod pm : list) {
                                methodInfos.append(pm.toString());
                                methodInfos.append(",");
                            }
                            StringBuilder paramTypes = new StringBuilder();
                            for (Object p : params) {
                                paramTypes.append(p.getClass().getName());
                                paramTypes.append(",");
                            }
                            throw new Exception(String.format("No Found Method(-1004): \nplugName:%s  \nmethodName:%s  \nparams: %s   \nmethodCacheList: %s ", pluginName, methodName, paramTypes, methodInfos), error);
                        }
                    }
                }
            } else {
                reportEvent("no_found_plug", pluginName, methodName);
                throw new Exception("No Found Plug(-1001): " + pluginName);
            }
        } catch (RuntimeException e) {
            MLog.e(e);
            // 高危错误
            M.getInstance().shutDownSystem();
        } catch (Exception e) {
            MLog.e(e);
            reportEvent("ERROR", pluginName, methodName, e);
        }
        // Also reached when every candidate was skipped for its count, in which case null comes
        // back with no report.
        return result;
    }

    /**
     * Passes callBack into methods that declare OptCallBack as their first parameter. Every error
     * caught here goes to callBack.onError when a callback is given, and all exceptions, runtime
     * ones included, are logged and reported without shutdown.
     */
    public void callPlugAsync(OptCallBack callBack, String pluginName, String methodName, Object... params) {
        try {
            if (params == null) {
                reportEvent("no_found_params", pluginName, methodName);
                throw new Exception(String.format("Method(%s) 数据异常，参数为空", methodName));
            }
            PlugInfo pi = plugs.get(pluginName);
            // 插件有的
            if (pi != null) {
                List<PlugMethod> list = pi.getMethods().get(methodName);
                if (list == null || list.size() < 1) {
                    reportEvent("no_found_method", pluginName, methodName);
                    throw new Exception("No Found Method(-2002): " + methodName);
                }
                // 依次尝试缓存的方法
                for (int i = 0; i < list.size(); i++) {
                    PlugMethod plugMethod = list.get(i);
                    // collect参数是（params.length + 1）, without a callback it is params.length
                    if (params.length != plugMethod.getParametersLength() - (plugMethod.isNeedCall() ? 1 : 0)) {
                        if (i == list.size() - 1) {
                            throw new Exception("No Found Method(-2003): " + methodName);
                        } else {
                            continue;
                        }
                    }
                    try {
                        // 目标方法没有参数时，不传递参数
                        if (plugMethod.isNoParameters()) {
                            plugMethod.getMethod().invoke(pi.getPlug());
                        } else if (plugMethod.isNeedCall()) {
                            // 回调放在第一个参数
                            if (plugMethod.getParametersLength() > 1) {
                                // Puts the callback first, e.g. params ("id", 7) become (callBack,
                                // "id", 7); a method whose only parameter is the callback gets
                                // callBack alone.
                                Object[] newParam = new Object[params.length + 1];
                                newParam[0] = callBack;
                                for (int k = 1; k <= params.length; k++) {
                                    newParam[k] = params[k - 1];
                                }
                                plugMethod.getMethod().invoke(pi.getPlug(), newParam);
                            } else {
                                plugMethod.getMethod().invoke(pi.getPlug(), callBack);
                            }
                        } else {
                            plugMethod.getMethod().invoke(pi.getPlug(), params);
                        }
                        return;
                    } catch (InvocationTargetException error) {
                        // As in callPlug, a failure inside the plugin method ends the search and
                        // reaches callBack.onError; other invocation failures fall through to the
                        // next candidate.
                        throw new InvocationTargetException(error, String.format("The Target Method<%s> Error（-2004）", methodName));
                    } catch (Throwable error) {
                        if (i == list.size() - 1) {
                            StringBuilder methodInfos = new StringBuilder();
                            for (PlugMethod pm : list) {
                                methodInfos.append(pm.toString());
                                methodInfos.append(",");
                            }
                            StringBuilder paramTypes = new StringBuilder();
                            for (Object p : params) {
                                paramTypes.append(p.getClass().getName());
                                paramTypes.append(",");
                            }
                            throw new Exception(String.format("No Found Method(-2005): \nplugName:%s  \nmethodName:%s  \nparams: %s   \nmethodCacheList: %s ", pluginName, methodName, paramTypes, methodInfos), error);
                        }
                    }
                }
            } else {
                reportEvent("no_found_plug", pluginName, methodName);
                throw new Exception("No Found Plug(-2001): " + pluginName);
            }
        } catch (Exception e) {
            MLog.e(e);
            if (callBack != null) {
                callBack.onError(e);
            }
            reportEvent("ERROR", pluginName, methodName, e);
        }

    }

    public final void reportEvent(String message, String pluginName, String methodName) {
        reportEvent(message, pluginName, methodName, null, null);
    }

    public final void reportEvent(String message, String pluginName, String methodName, Throwable e) {
        reportEvent(message, pluginName, methodName, null, e);
    }

    public final void reportEvent(String message, String pluginName, String methodName, Object data, Throwable e) {
        // The field is read once into a local, so the null check and the call see the same
        // listener even if setResultListener runs in between.
        PlugExecuteResultListener listener = resultListener;
        if (listener != null) {
            listener.executeResult(message, pluginName, methodName, data, e);
        }
    }

}

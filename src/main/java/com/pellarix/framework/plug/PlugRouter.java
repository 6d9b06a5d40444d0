/*
 * All four public entry points reduce to a name plus an argument array, with the two-name forms
 * putting the method name first; callSync and callAsync then apply the same routing. Every call
 * reads the registry, function table and shutdown flag from M afresh, so nothing works until M has
 * scanned, and a missing registry is treated like shutdown. Failures are logged: the sync path
 * returns null and the async path reports onError, with reflection wrappers removed.
 */
package com.pellarix.framework.plug;

import android.app.Application;

import com.pellarix.framework.M;
import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import pelrivex.PlugInfo;
import pelrivex.PlugRegistry;

/**
 * 功能调度器。两种调用形式共用一条规则：
 * 1. 第一个名字是已注册插件、且后面跟着方法名：调用插件方法；
 * 2. 否则第一个名字是已注册功能（AFunc）：其余参数全部交给功能方法；
 * 3. 否则名字含 "Plugin"：仍交给插件注册表，由它报告找不到插件/方法；
 * 4. 否则记录日志，同步返回 null，异步回调 onError。
 * 系统关闭后拒绝一切调用。
 */
public class PlugRouter implements IRouter {

    private static final Singleton<PlugRouter> singleton = new Singleton<PlugRouter>() {
        @Override
        public PlugRouter create() {
            return new PlugRouter();
        }
    };

    public static PlugRouter getRouter() {
        return singleton.get();
    }

    private PlugRouter() {
    }

    /*-----------------------插件----------------------*/

    /**
     * Every registered plug, lowest priority value first.
     */
    public List<Plug> getPlugs() {
        // A fresh list is built on each call, so sorting it leaves the registry untouched.
        List<Plug> list = new ArrayList<>();
        PlugRegistry registry = M.getInstance().getPlugRegistry();
        if (registry != null) {
            for (PlugInfo info : registry.getPlugs().values()) {
                list.add(info.getPlug());
            }
        }
        // Collections.sort is stable, so plugs with equal priority keep the registry's iteration
        // order.
        Collections.sort(list, Comparator.comparingInt(Plug::getPriority));
        return list;
    }

    public void initOnApplication(Application application) {
        // Each plug has its own try block, so one failing plug does not stop the initialization of
        // the rest.
        for (Plug plug : getPlugs()) {
            try {
                plug.initOnApplication(application);
            } catch (Exception e) {
                MLog.e(plug.getPlugName() + " initOnApplication", e);
            }
        }
    }

    /**
     * The plugs of a category in priority order; empty when the category has none.
     */
    public Set<Plug> getPlugsByCategory(String category) {
        PlugRegistry registry = M.getInstance().getPlugRegistry();
        Set<Plug> plugs = registry == null ? null : registry.getCategories().get(category);
        // When the category is unknown or no scan has run, the result is a new empty set ordered
        // by priority, never null.
        return plugs != null ? plugs : new TreeSet<>(Comparator.comparingInt(Plug::getPriority));
    }

    public boolean isSupportPlug(String plugName) {
        PlugRegistry registry = M.getInstance().getPlugRegistry();
        return plugName != null && registry != null && registry.getPlugs().containsKey(plugName);
    }

    public void registerPlugExecuteResultListener(PlugExecuteResultListener listener) {
        PlugRegistry registry = M.getInstance().getPlugRegistry();
        if (registry != null) {
            // Before scanning there is no registry, and the listener is not stored anywhere.
            registry.setResultListener(listener);
        }
    }

    /*-----------------------调用----------------------*/

    @Override
    public Object executeSDKFuncSync(String funcName, Object... args) {
        // A null varargs array becomes an empty one, so the length checks in routing are safe.
        return callSync(funcName, args == null ? new Object[0] : args);
    }

    @Override
    public Object executeSDKFuncSync(String plugName, String methodName, Object... args) {
        // For example, ("p", "m", x) becomes callSync("p", {"m", x}), so the method name is read
        // back from rest[0].
        return callSync(plugName, prepend(methodName, args));
    }

    @Override
    public void executeSDKFuncAsync(OptCallBack callBack, String funcName, Object... args) {
        callAsync(callBack, funcName, args == null ? new Object[0] : args);
    }

    @Override
    public void executeSDKFuncAsync(OptCallBack callBack, String plugName, String methodName, Object... args) {
        callAsync(callBack, plugName, prepend(methodName, args));
    }

    private Object callSync(String name, Object[] rest) {
        PlugRegistry registry = M.getInstance().getPlugRegistry();
        // A null registry means no scan has run yet, and it is refused the same way as a shutdown.
        if (M.getInstance().isShutDown() || registry == null) {
            MLog.e("Router refused " + name + ": the system is down");
            return null;
        }
        Method func = funcOf(name);
        // A registered plug with a String method name wins over a function of the same name. A
        // name containing Plugin with no matching function also goes to the registry, which
        // reports what is missing, e.g. an unregistered "LoginPlugin".
        if (isPlugCall(registry, name, rest) || (func == null && name != null && name.contains("Plugin"))) {
            // methodOf gives null when rest is empty or starts with null, and the registry
            // receives it as is.
            return registry.callPlug(name, methodOf(rest), tail(rest));
        }
        if (func != null) {
            try {
                // A null receiver works because M keeps only static methods in the table; an
                // argument count error thrown by fit lands in the catch below.
                return func.invoke(null, fit(func, null, rest));
            } catch (Exception e) {
                // unwrap logs the function's own exception rather than the
                // InvocationTargetException around it.
                MLog.e("Func " + name + " failed", unwrap(e));
                return null;
            }
        }
        MLog.e("No Found Func: " + name);
        return null;
    }

    private void callAsync(OptCallBack callBack, String name, Object[] rest) {
        PlugRegistry registry = M.getInstance().getPlugRegistry();
        if (M.getInstance().isShutDown() || registry == null) {
            fail(callBack, new IllegalStateException("Router refused " + name + ": the system is down"));
            return;
        }
        Method func = funcOf(name);
        if (isPlugCall(registry, name, rest) || (func == null && name != null && name.contains("Plugin"))) {
            registry.callPlugAsync(callBack, name, methodOf(rest), tail(rest));
            return;
        }
        if (func != null) {
            try {
                // A function whose first parameter is an OptCallBack gets the caller's callback
                // there and answers through it.
                Object result = func.invoke(null, fit(func, callBack, rest));
                // A function that takes no callback answers through its return value.
                if (!takesCallBack(func) && callBack != null) {
                    callBack.onComplete(result);
                }
            } catch (Exception e) {
                fail(callBack, unwrap(e));
            }
            return;
        }
        // Unlike the sync path, the message here becomes the exception handed to onError.
        fail(callBack, new Exception("No Found Func: " + name));
    }

    private static Method funcOf(String name) {
        return name == null ? null : M.getInstance().getFuncMethods().get(name);
    }

    private static boolean isPlugCall(PlugRegistry registry, String name, Object[] rest) {
        // The first argument must be a String to count as a method name: {42} for a registered
        // plug skips this branch and is tried as a function.
        return name != null && registry.getPlugs().containsKey(name) && rest.length > 0 && rest[0] instanceof String;
    }

    private static String methodOf(Object[] rest) {
        // String.valueOf turns a non-String first element into text; this only matters on the
        // Plugin-name path.
        return rest.length > 0 && rest[0] != null ? String.valueOf(rest[0]) : null;
    }

    private static Object[] tail(Object[] rest) {
        // Math.max keeps the size at 0 for an empty rest instead of a negative size that would
        // throw.
        Object[] t = new Object[Math.max(rest.length - 1, 0)];
        if (t.length > 0) {
            System.arraycopy(rest, 1, t, 0, t.length);
        }
        return t;
    }

    private static Object[] prepend(String first, Object[] args) {
        // A null args array gives an array holding only the first element.
        Object[] all = new Object[(args == null ? 0 : args.length) + 1];
        all[0] = first;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    private static boolean takesCallBack(Method func) {
        Class<?>[] types = func.getParameterTypes();
        // isAssignableFrom also accepts a first parameter typed as a subclass of OptCallBack.
        return types.length > 0 && OptCallBack.class.isAssignableFrom(types[0]);
    }

    /**
     * Lays the arguments out for the function: the callback first when its first parameter is an
     * OptCallBack (null for a sync call), and for a varargs function the arguments past the fixed
     * parameters packed into its array, e.g. (cb, "a", "b") for (OptCallBack, Object...) gives
     * {cb, ["a", "b"]}.
     */
    private static Object[] fit(Method func, OptCallBack callBack, Object[] args) {
        List<Object> given = new ArrayList<>();
        if (takesCallBack(func)) {
            given.add(callBack);
        }
        Collections.addAll(given, args);
        Class<?>[] types = func.getParameterTypes();
        if (!func.isVarArgs()) {
            // A fixed-arity function needs an exact count, counting the callback: (OptCallBack,
            // String) called async with "a", "b" gets 3 against 2 and throws.
            if (given.size() != types.length) {
                throw new IllegalArgumentException(String.format("Func %s takes %d arguments, got %d", func.getName(), types.length, given.size()));
            }
            return given.toArray();
        }
        int fixed = types.length - 1;
        // Zero arguments past the fixed ones is allowed and yields an empty array.
        if (given.size() < fixed) {
            throw new IllegalArgumentException(String.format("Func %s takes at least %d arguments, got %d", func.getName(), fixed, given.size()));
        }
        Object[] packed = new Object[types.length];
        for (int i = 0; i < fixed; i++) {
            packed[i] = given.get(i);
        }
        // The array has the parameter's component type, so Array.set throws
        // IllegalArgumentException for an argument that does not fit, such as an Integer into
        // String[].
        Object varargs = Array.newInstance(types[fixed].getComponentType(), given.size() - fixed);
        for (int i = fixed; i < given.size(); i++) {
            Array.set(varargs, i - fixed, given.get(i));
        }
        packed[fixed] = varargs;
        return packed;
    }

    private static Throwable unwrap(Exception e) {
        // Only an InvocationTargetException with a cause is unwrapped; any other exception is
        // returned unchanged.
        return e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
    }

    private static void fail(OptCallBack callBack, Throwable e) {
        // The failure is logged even when there is no callback, so it still shows up somewhere.
        MLog.e(e);
        if (callBack != null) {
            callBack.onError(e);
        }
    }
}

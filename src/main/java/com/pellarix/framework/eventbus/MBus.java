/*
 * Delivers events to subscriber objects by reflection. register scans an object's public methods
 * once and records a Subscription for each @Subscribe method with one parameter. post walks those
 * records in registration order and calls every method whose parameter class accepts the event. A
 * MAIN subscription posted from a background thread is queued on the main looper, so it runs after
 * post returns; every other delivery runs inline on the posting thread. A subscriber that throws
 * is logged, and delivery to the rest continues.
 */
package com.pellarix.framework.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.log.MLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 事件总线：register 订阅对象的 @Subscribe 方法，post 按方法参数的类分发事件
 */
public class MBus {

    private static final Singleton<MBus> singleton = new Singleton<MBus>() {
        @Override
        public MBus create() {
            return new MBus();
        }
    };

    public static MBus getDefault() {
        return singleton.get();
    }

    private static class Subscription {
        final Object subscriber;
        final Method method;
        final Class<?> eventType;
        final ThreadMode threadMode;

        Subscription(Object subscriber, Method method, ThreadMode threadMode) {
            this.subscriber = subscriber;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
            this.threadMode = threadMode;
        }
    }

    /**
     * Copy-on-write lists let post iterate without the lock that register holds; each loop sees a
     * snapshot taken when it starts.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    private MBus() {
    }

    /**
     * Registering the same object again does nothing. Only public methods with one parameter
     * count; generic type arguments are erased, so MBusEvent<A> and MBusEvent<B> both receive
     * every MBusEvent.
     */
    public synchronized void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        // This is an identity comparison, so two distinct objects that are equal() are both
        // registered.
        for (Object o : subscribers) {
            if (o == subscriber) {
                return;
            }
        }
        subscribers.add(subscriber);
        for (Method method : subscriber.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterTypes().length == 1) {
                method.setAccessible(true);
                subscriptions.add(new Subscription(subscriber, method, subscribe.threadMode()));
            }
        }
    }

    public void post(Object event) {
        if (event == null) {
            return;
        }
        for (final Subscription s : subscriptions) {
            // isInstance also matches subclasses, so a method taking Object receives every event.
            if (!s.eventType.isInstance(event)) {
                continue;
            }
            if (s.threadMode == ThreadMode.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> invoke(s, event));
            } else {
                invoke(s, event);
            }
        }
    }

    private void invoke(Subscription s, Object event) {
        try {
            s.method.invoke(s.subscriber, event);
        } catch (Exception e) {
            MLog.e("MBus deliver to " + s.subscriber.getClass().getName() + "." + s.method.getName(), e);
        }
    }
}

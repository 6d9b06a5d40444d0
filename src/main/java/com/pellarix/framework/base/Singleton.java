/*
 * Uses double-checked locking: the volatile field lets get skip the lock once set, and the value
 * is read again inside the lock so two threads racing on the first get do not both create.
 */
package com.pellarix.framework.base;

/**
 * 懒加载单例：首次 get() 时调用 create()，线程安全
 */
public abstract class Singleton<T> {

    private volatile T instance;

    public abstract T create();

    public final T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    result = create();
                    instance = result;
                }
            }
        }
        return result;
    }
}

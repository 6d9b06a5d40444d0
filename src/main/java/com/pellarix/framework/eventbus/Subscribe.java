/*
 * Runtime-kept marker that MBus.register looks for on public methods; threadMode defaults to
 * POSTING, which runs the method on the posting thread.
 */
package com.pellarix.framework.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 订阅方法：public，只有一个参数，按参数的类匹配事件
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    ThreadMode threadMode() default ThreadMode.POSTING;
}

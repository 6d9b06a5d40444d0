package com.pellarix.framework.plug.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 插件声明：名字（空则用类名）、分类、优先级（小的在前）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface APlug {
    String name() default "";

    String category() default "";

    int priority() default 0;
}

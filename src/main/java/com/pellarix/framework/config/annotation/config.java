/*
 * Runtime-kept method annotation whose value is the key that the proxy from M.getConfig looks up
 * in the registered config map.
 */
package com.pellarix.framework.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 配置接口方法对应的配置键
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface config {
    String value();
}

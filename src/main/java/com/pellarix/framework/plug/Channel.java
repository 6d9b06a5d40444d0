package com.pellarix.framework.plug;

/**
 * 渠道基类：扫描到的直接子类在注册时创建一次
 */
public class Channel {
}

// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.msg.PushMessageExtension
// (its server can't be had here). What comes with a pushed message; the stand-in carries nothing.
package com.qiyukf.unicorn.api.msg;

public class PushMessageExtension {
}

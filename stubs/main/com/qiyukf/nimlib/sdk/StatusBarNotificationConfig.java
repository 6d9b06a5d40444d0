// Stand-in for the Qiyu customer-service library's com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
// (its server can't be had here). The status-bar notification settings; the stand-in shows none.
package com.qiyukf.nimlib.sdk;

public class StatusBarNotificationConfig {
}

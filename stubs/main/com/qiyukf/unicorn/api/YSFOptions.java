// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.YSFOptions (its
// server can't be had here). The options given to Unicorn.init.
package com.qiyukf.unicorn.api;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;

public class YSFOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
    public UICustomization uiCustomization;
}

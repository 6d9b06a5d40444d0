// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.msg.OnPushMessageListener
// (its server can't be had here). Told each message the service pushes.
package com.qiyukf.unicorn.api.msg;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

public interface OnPushMessageListener {
    void onReceive(IMMessage message, PushMessageExtension extension);
}

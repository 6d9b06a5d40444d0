// Stand-in for the Qiyu customer-service library's com.qiyukf.nimlib.sdk.msg.model.IMMessage (its
// server can't be had here). A chat message: the session it belongs to and its text.
package com.qiyukf.nimlib.sdk.msg.model;

public interface IMMessage {
    String getSessionId();

    String getContent();
}

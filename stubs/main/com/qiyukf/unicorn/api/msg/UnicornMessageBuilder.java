// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.msg.UnicornMessageBuilder
// (its server can't be had here). Builds plain text messages for the one local session.
package com.qiyukf.unicorn.api.msg;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

public class UnicornMessageBuilder {

    private static final String SESSION_ID = "local_session";

    public static String getSessionId() {
        return SESSION_ID;
    }

    public static IMMessage buildTextMessage(final String sessionId, final String text) {
        return new IMMessage() {
            @Override
            public String getSessionId() {
                return sessionId;
            }

            @Override
            public String getContent() {
                return text;
            }
        };
    }
}

// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.msg.MessageService (its
// server can't be had here). Sent messages are kept in a list instead of going to a server.
package com.qiyukf.unicorn.api.msg;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageService {

    private static final List<IMMessage> sSentMessages = new ArrayList<>();

    public static void sendMessage(IMMessage message) {
        synchronized (sSentMessages) {
            sSentMessages.add(message);
        }
        System.out.println("Qiyu <- " + message.getSessionId() + " " + message.getContent());
    }

    /**
     * A copy of the messages sent so far, oldest first.
     */
    public static List<IMMessage> sentMessages() {
        synchronized (sSentMessages) {
            return new ArrayList<>(sSentMessages);
        }
    }
}

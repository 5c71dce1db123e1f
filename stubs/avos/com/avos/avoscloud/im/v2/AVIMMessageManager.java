// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2;

/** The one process-wide message handler and conversation event handler, used for every client. */
public class AVIMMessageManager {
    static volatile AVIMMessageHandler messageHandler;
    static volatile AVIMConversationEventHandler eventHandler;

    public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        messageHandler = handler;
    }

    public static void setConversationEventHandler(AVIMConversationEventHandler handler) {
        eventHandler = handler;
    }
}

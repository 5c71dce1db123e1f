// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2;

/** Called on the main thread. Does nothing unless overridden. */
public class AVIMMessageHandler {
    public AVIMMessageHandler() {
    }

    /** A message from another member of the conversation. */
    public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
    }

    /** A message this client sent with the receipt flag reached a receiver. */
    public void onMessageReceipt(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
    }
}

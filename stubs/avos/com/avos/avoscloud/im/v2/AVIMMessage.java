// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2;

/**
 * A message. The content string travels unchanged. Id, sender, conversation and timestamp are
 * set once the server accepted it (null / 0 before); the receipt time once a receiver got it.
 */
public class AVIMMessage {
    String content, messageId, from, conversationId;
    long timestamp, receiptTimestamp;

    public AVIMMessage() {
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getFrom() {
        return from;
    }

    public String getConversationId() {
        return conversationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getReceiptTimestamp() {
        return receiptTimestamp;
    }
}

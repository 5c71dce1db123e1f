// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation as seen by one client: its id, members and attributes, kept up to date from the
 * server's replies and events. Calls go through the stub server; callbacks run on the main thread.
 */
public class AVIMConversation {
    /** The flag the app passes to sendMessage (17): the sender gets onMessageReceipt once a receiver has it. */
    public static final int RECEIPT_MESSAGE_FLAG = 17;

    private final AVIMClient client;
    private final String conversationId;
    private volatile String creator;
    private volatile List<String> members = Collections.emptyList();
    private volatile Map<String, Object> attributes = Collections.emptyMap();

    AVIMConversation(AVIMClient client, String conversationId) {
        this.client = client;
        this.conversationId = conversationId;
    }

    @SuppressWarnings("unchecked")
    void update(String creator, List<String> members, String attrsJson) {
        this.creator = creator;
        this.members = Collections.unmodifiableList(new ArrayList<String>(members));
        Map<String, Object> a = null;
        try {
            a = new Gson().fromJson(attrsJson, Map.class);
        } catch (RuntimeException ignored) {
            // not JSON: no attributes
        }
        this.attributes = a == null ? new HashMap<String, Object>() : a;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getCreator() {
        return creator;
    }

    public List<String> getMembers() {
        return members;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /** The other members get onMessage; the message gets its id, sender and timestamp. */
    public void sendMessage(final AVIMMessage message, final int messageFlag, final AVIMConversationCallback cb) {
        ImWire.background(() -> {
            AVException err = null;
            try {
                String[] r = ImWire.call("send", "client", client.getClientId(), "conv", conversationId,
                        "content", message.getContent(), "flag", Integer.toString(messageFlag)).get(0);
                message.messageId = ImWire.dec(r[0]);
                message.timestamp = Long.parseLong(r[1]);
                message.from = client.getClientId();
                message.conversationId = conversationId;
                if (messageFlag == RECEIPT_MESSAGE_FLAG) client.awaitReceipt(message);
            } catch (AVException e) {
                err = e;
            }
            done(cb, err);
        });
    }

    /** The kicked members get onKicked; the members who stay get onMemberLeft. */
    public void kickMembers(final List<String> clientIds, final AVIMConversationCallback cb) {
        List<String> params = new ArrayList<String>();
        params.add("client");
        params.add(client.getClientId());
        params.add("conv");
        params.add(conversationId);
        for (String m : clientIds) {
            params.add("member");
            params.add(m);
        }
        change("kick", params.toArray(new String[0]), cb);
    }

    /** This client leaves; the members who stay get onMemberLeft. */
    public void quit(final AVIMConversationCallback cb) {
        change("quit", new String[]{"client", client.getClientId(), "conv", conversationId}, cb);
    }

    private void change(final String op, final String[] params, final AVIMConversationCallback cb) {
        ImWire.background(() -> {
            AVException err = null;
            try {
                client.conversation(ImWire.call(op, params).get(0), 0);
            } catch (AVException e) {
                err = e;
            }
            done(cb, err);
        });
    }

    private static void done(final AVIMConversationCallback cb, final AVException e) {
        if (cb != null) ImWire.main(() -> cb.done(e));
    }
}

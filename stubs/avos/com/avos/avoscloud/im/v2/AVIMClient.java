// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per client id. Calls go to the stub server in order on one background worker;
 * every callback and handler call runs on the main thread. While open, a background thread
 * polls the server for this client's events (also those queued while it was closed) and hands
 * them to the handlers registered in AVIMMessageManager, one at a time, EVENT_GAP_MS apart.
 */
public class AVIMClient {
    static final long POLL_MS = 300, EVENT_GAP_MS = 200, RETRY_MS = 2000;

    private static final Map<String, AVIMClient> instances = new HashMap<String, AVIMClient>();

    private final String clientId;
    private final Map<String, AVIMConversation> conversations = new HashMap<String, AVIMConversation>();
    private final Map<String, AVIMMessage> awaitingReceipt = new HashMap<String, AVIMMessage>();
    private Thread poller;          // guarded by this
    private volatile long acked;    // last event seq handed to the handlers

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient c = instances.get(clientId);
        if (c == null) {
            c = new AVIMClient(clientId);
            instances.put(clientId, c);
        }
        return c;
    }

    /** The stand-in's own: drops every client, as a new start of the app process does (AVOSCloud.initialize). */
    public static synchronized void forgetAll() {
        for (AVIMClient c : instances.values()) c.stopPolling();
        instances.clear();
    }

    public String getClientId() {
        return clientId;
    }

    public void open(final AVIMClientCallback cb) {
        ImWire.background(() -> {
            try {
                if (clientId == null) throw new AVException(400, "no client id");
                ImWire.call("open", "client", clientId);
                startPolling();
                ImWire.main(() -> cb.done(this, null));
            } catch (AVException e) {
                ImWire.main(() -> cb.done(null, e));
            }
        });
    }

    public void close(final AVIMClientCallback cb) {
        stopPolling();
        ImWire.background(() -> {
            AVException err = null;
            try {
                if (clientId != null) ImWire.call("close", "client", clientId, "ack", Long.toString(acked));
            } catch (AVException e) {
                err = e;
            }
            final AVException e = err;
            if (cb != null) ImWire.main(() -> cb.done(this, e));
        });
    }

    /** The members get onInvited; this client is made a member if it is not listed. */
    public void createConversation(final List<String> members, final Map<String, Object> attributes,
                                   final AVIMConversationCreatedCallback cb) {
        ImWire.background(() -> {
            List<String> params = new ArrayList<String>();
            params.add("client");
            params.add(clientId);
            params.add("attrs");
            params.add(new Gson().toJson(attributes == null ? new HashMap<String, Object>() : attributes));
            for (String m : members) {
                params.add("member");
                params.add(m);
            }
            try {
                List<String[]> r = ImWire.call("create", params.toArray(new String[0]));
                AVIMConversation c = conversation(r.get(0), 0);
                ImWire.main(() -> cb.done(c, null));
            } catch (AVException e) {
                ImWire.main(() -> cb.done(null, e));
            }
        });
    }

    /** The conversation with the id in f[i] (one object per id), updated from the fields f[i..i+3]. */
    synchronized AVIMConversation conversation(String[] f, int i) {
        String id = ImWire.dec(f[i]);
        AVIMConversation c = conversations.get(id);
        if (c == null) {
            c = new AVIMConversation(this, id);
            conversations.put(id, c);
        }
        c.update(ImWire.dec(f[i + 1]), ImWire.list(f[i + 2]), ImWire.dec(f[i + 3]));
        return c;
    }

    synchronized void awaitReceipt(AVIMMessage m) {
        awaitingReceipt.put(m.messageId, m);
    }

    private synchronized AVIMMessage takeAwaiting(String id) {
        return awaitingReceipt.remove(id);
    }

    private synchronized void startPolling() {
        if (poller != null) return;
        poller = new Thread(this::poll, "im-stand-in-poll-" + clientId);
        poller.setDaemon(true);
        poller.start();
    }

    private synchronized void stopPolling() {
        if (poller != null) poller.interrupt();
        poller = null;
    }

    private synchronized boolean polling() {
        return poller == Thread.currentThread();
    }

    /**
     * Unlike the SDK, which gets events pushed over its open connection, this stub asks the stub
     * server for them every POLL_MS and waits EVENT_GAP_MS after each one. A failed call is
     * retried after RETRY_MS with no notice to any handler, so events here can arrive late by up
     * to those delays.
     */
    private void poll() {
        while (polling()) {
            try {
                try {
                    for (String[] ev : ImWire.call("poll", "client", clientId, "ack", Long.toString(acked))) {
                        if (!polling()) return;
                        deliver(ev);
                        acked = Long.parseLong(ev[0]);
                        Thread.sleep(EVENT_GAP_MS);
                    }
                    Thread.sleep(POLL_MS);
                } catch (AVException e) {
                    Thread.sleep(RETRY_MS);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One event line: seq type conversation(4 fields) more... (see stubs/server/ImHub.java). */
    private void deliver(String[] f) {
        final AVIMConversation conv = conversation(f, 2);
        switch (f[1]) {
            case "message": {
                final AVIMMessage m = new AVIMMessage();
                m.messageId = ImWire.dec(f[6]);
                m.from = ImWire.dec(f[7]);
                m.timestamp = Long.parseLong(f[8]);
                m.content = ImWire.dec(f[9]);
                m.conversationId = conv.getConversationId();
                ImWire.main(() -> {
                    AVIMMessageHandler h = AVIMMessageManager.messageHandler;
                    if (h != null) h.onMessage(m, conv, this);
                });
                break;
            }
            case "receipt": {
                AVIMMessage sent = takeAwaiting(ImWire.dec(f[6]));
                final AVIMMessage m = sent != null ? sent : new AVIMMessage();
                m.messageId = ImWire.dec(f[6]);
                m.from = ImWire.dec(f[7]);
                m.timestamp = Long.parseLong(f[8]);
                m.receiptTimestamp = Long.parseLong(f[9]);
                m.content = ImWire.dec(f[10]);
                m.conversationId = conv.getConversationId();
                ImWire.main(() -> {
                    AVIMMessageHandler h = AVIMMessageManager.messageHandler;
                    if (h != null) h.onMessageReceipt(m, conv, this);
                });
                break;
            }
            case "invited": {
                final String by = ImWire.dec(f[6]);
                ImWire.main(() -> {
                    AVIMConversationEventHandler h = AVIMMessageManager.eventHandler;
                    if (h != null) h.onInvited(this, conv, by);
                });
                break;
            }
            case "kicked": {
                final String by = ImWire.dec(f[6]);
                ImWire.main(() -> {
                    AVIMConversationEventHandler h = AVIMMessageManager.eventHandler;
                    if (h != null) h.onKicked(this, conv, by);
                });
                break;
            }
            case "left": {
                final List<String> who = ImWire.list(f[6]);
                final String by = ImWire.dec(f[7]);
                ImWire.main(() -> {
                    AVIMConversationEventHandler h = AVIMMessageManager.eventHandler;
                    if (h != null) h.onMemberLeft(this, conv, who, by);
                });
                break;
            }
            default:
                break;
        }
    }
}

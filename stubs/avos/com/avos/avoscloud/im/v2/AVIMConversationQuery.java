// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.List;

/** Finds, on the stub server, the conversations that hold all the given members, newest first. */
public class AVIMConversationQuery {
    private final AVIMClient client;
    private final List<String> members = new ArrayList<String>();

    public AVIMConversationQuery(AVIMClient client) {
        this.client = client;
    }

    /**
     * Only this member filter is kept. The SDK's conversation query also takes other conditions,
     * such as where clauses and a limit, which this stub does not offer.
     */
    public AVIMConversationQuery containsMembers(List<String> clientIds) {
        members.addAll(clientIds);
        return this;
    }

    public void findInBackground(final AVIMConversationQueryCallback cb) {
        ImWire.background(() -> {
            try {
                if (client == null) throw new AVException(400, "no client");
                List<String> params = new ArrayList<String>();
                params.add("client");
                params.add(client.getClientId());
                for (String m : members) {
                    params.add("member");
                    params.add(m == null ? "" : m);
                }
                final List<AVIMConversation> found = new ArrayList<AVIMConversation>();
                for (String[] line : ImWire.call("query", params.toArray(new String[0]))) {
                    found.add(client.conversation(line, 0));
                }
                ImWire.main(() -> cb.done(found, null));
            } catch (AVException e) {
                ImWire.main(() -> cb.done(null, e));
            }
        });
    }
}

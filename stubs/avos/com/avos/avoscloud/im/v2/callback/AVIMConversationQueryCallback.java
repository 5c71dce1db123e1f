// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;

import java.util.List;

/** Runs on the main thread: (list, null) on success, (null, e) on failure. */
public abstract class AVIMConversationQueryCallback {
    public abstract void done(List<AVIMConversation> conversations, AVException e);
}

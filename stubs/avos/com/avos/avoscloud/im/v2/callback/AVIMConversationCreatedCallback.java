// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;

/** Runs on the main thread: (conversation, null) on success, (null, e) on failure. */
public abstract class AVIMConversationCreatedCallback {
    public abstract void done(AVIMConversation conversation, AVException e);
}

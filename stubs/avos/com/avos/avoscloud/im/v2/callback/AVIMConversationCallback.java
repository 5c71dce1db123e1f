// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;

/** Runs on the main thread: e is null on success. */
public abstract class AVIMConversationCallback {
    public abstract void done(AVException e);
}

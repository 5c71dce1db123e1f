// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;

/** Runs on the main thread: (client, null) on success, (null, e) when open fails. */
public abstract class AVIMClientCallback {
    public abstract void done(AVIMClient client, AVException e);
}

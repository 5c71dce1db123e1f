// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud;

/** Runs on the main thread; e is null on success. */
public abstract class SignUpCallback {
    public abstract void done(AVException e);
}

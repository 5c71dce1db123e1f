// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud;

/** Runs on the main thread: (user, null) on success, (null, e) on failure. */
public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}

// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud;

import android.content.Context;

/** Keeps the application context; the sign-in stand-in keeps its small user file in its files dir. */
public class AVOSCloud {
    static Context context;

    /** Called at each start of the app: the IM clients of a start before it are gone. */
    public static void initialize(Context ctx, String appId, String appKey) {
        context = ctx == null ? null : ctx.getApplicationContext();
        com.avos.avoscloud.im.v2.AVIMClient.forgetAll();
    }
}

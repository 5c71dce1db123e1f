// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud;

/**
 * The error every callback gets (null on success). Codes used by this stand-in:
 * 100 the IM server cannot be reached, 202 username taken, 203 email taken, 210 wrong password,
 * 211 no such user, 400/403/404/500 the IM server refused the call (its HTTP status).
 */
public class AVException extends Exception {
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

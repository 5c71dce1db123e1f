// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * A plain sign-in service: the users live in this process and, once AVOSCloud.initialize gave a
 * context, in the small file avos-users.properties in the app's files dir (so that the current
 * user and the accounts outlast a restart). Callbacks run on the main thread.
 */
public class AVUser {
    private static final String FILE = "avos-users.properties";
    private static Properties users;   // "user.<username>" = objectId \t password \t email; "current" = username
    private static AVUser current;

    private String objectId, username, email, password;

    public AVUser() {
    }

    public String getObjectId() {
        return objectId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static synchronized AVUser getCurrentUser() {
        load();
        return current;
    }

    /** Fails with 203 when the email is taken, 202 when the username is. Success makes the user current. */
    public void signUpInBackground(final SignUpCallback cb) {
        new Thread(() -> {
            AVException e = signUp();
            onMain(() -> cb.done(e));
        }).start();
    }

    /** Fails with 211 for an unknown user, 210 for a wrong password. Success makes the user current. */
    public static void logInInBackground(final String username, final String password, final LogInCallback<AVUser> cb) {
        new Thread(() -> {
            AVUser user = null;
            AVException e = null;
            synchronized (AVUser.class) {
                load();
                String rec = username == null ? null : users.getProperty("user." + username);
                if (rec == null) {
                    e = new AVException(211, "Could not find user " + username);
                } else {
                    String[] f = rec.split("\t", -1);
                    if (!f[1].equals(password)) {
                        e = new AVException(210, "The username and password mismatch.");
                    } else {
                        user = new AVUser();
                        user.objectId = f[0];
                        user.username = username;
                        user.email = f[2].isEmpty() ? null : f[2];
                        makeCurrent(user);
                    }
                }
            }
            final AVUser u = user;
            final AVException err = e;
            onMain(() -> cb.done(u, err));
        }).start();
    }

    private AVException signUp() {
        synchronized (AVUser.class) {
            load();
            if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                return new AVException(200, "username and password are required");
            }
            if (email != null) {
                for (String key : users.stringPropertyNames()) {
                    if (key.startsWith("user.") && email.equals(users.getProperty(key).split("\t", -1)[2])) {
                        return new AVException(203, "This email is already taken.");
                    }
                }
            }
            if (users.getProperty("user." + username) != null) {
                return new AVException(202, "Username has already been taken.");
            }
            objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            users.setProperty("user." + username, objectId + "\t" + password + "\t" + (email == null ? "" : email));
            makeCurrent(this);
            return null;
        }
    }

    private static void makeCurrent(AVUser user) {
        current = user;
        users.setProperty("current", user.username);
        File f = file();
        if (f == null) return;
        try (OutputStream out = new FileOutputStream(f)) {
            users.store(out, "users of the sign-in stand-in");
        } catch (IOException ignored) {
            // kept in the process only
        }
    }

    private static void load() {
        if (users != null) return;
        users = new Properties();
        File f = file();
        if (f != null && f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                users.load(in);
            } catch (IOException ignored) {
                // start empty
            }
        }
        String name = users.getProperty("current");
        String rec = name == null ? null : users.getProperty("user." + name);
        if (rec != null) {
            String[] fields = rec.split("\t", -1);
            current = new AVUser();
            current.objectId = fields[0];
            current.username = name;
            current.email = fields[2].isEmpty() ? null : fields[2];
        }
    }

    private static File file() {
        if (AVOSCloud.context == null) return null;
        File dir = AVOSCloud.context.getFilesDir();
        return dir == null ? null : new File(dir, FILE);
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

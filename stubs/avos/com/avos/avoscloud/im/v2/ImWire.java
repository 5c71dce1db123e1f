// Stand-in for the AVOSCloud SDK (cloud sign-in and IM), written from the app's calls only.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The IM stand-in's wire to the stub server's /im/ endpoints (see stubs/server/ImHub.java for the
 * protocol), its one background worker (calls run in order) and its hop to the main thread.
 */
final class ImWire {
    static final String BASE = "http://backend.example:8080/im/";

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "im-stand-in-worker");
            t.setDaemon(true);
            return t;
        }
    });

    private ImWire() {
    }

    static void background(Runnable r) {
        worker.execute(r);
    }

    static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * POSTs op with the form params (name, value, name, value...; a name may repeat) and returns
     * the reply's lines, each split into its raw (still URL-encoded) fields.
     */
    static List<String[]> call(String op, String... params) throws AVException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(enc(params[i])).append('=').append(enc(params[i + 1]));
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE + op).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = c.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = c.getResponseCode();
            String body = read(status >= 400 ? c.getErrorStream() : c.getInputStream());
            if (status != 200) throw new AVException(status, body);
            List<String[]> lines = new ArrayList<String[]>();
            for (String line : body.split("\n")) {
                if (!line.isEmpty()) lines.add(line.split(" ", -1));
            }
            return lines;
        } catch (IOException e) {
            throw new AVException(100, "IM server unreachable: " + e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> list(String field) {
        List<String> out = new ArrayList<String>();
        for (String s : field.split(",")) {
            if (!s.isEmpty()) out.add(dec(s));
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }
}

// ImPeer: a tiny command-line peer for the IM part of the stub server (ImHub). It acts as the other
// user in a second process, so that a person or a test can chat with the app.
//
//   java -Djdk.net.hosts.file=stubs/hosts -cp target/stubserver ImPeer CLIENT_ID [--with OTHER_ID] [--server URL]
//
// It opens CLIENT_ID (the user's email), and with --with creates a conversation [OTHER_ID, CLIENT_ID].
// The conversation it sends to is the last one it created, was invited to, or found with /query.
// Standard input, one line a command:
//   TEXT         sends the app's chat message {"content":TEXT,"type":1,"createTime":now} (flag 17)
//   /like        sends the app's like message (type -2)
//   /raw TEXT    sends TEXT unchanged
//   /kick [ID]   kicks ID (default: the other user) out of the conversation: the app reads it as a pass
//   /quit        leaves the conversation
//   /query ID    finds the conversations holding CLIENT_ID and ID and takes the newest
//   end of input closes the client and exits.
// Standard output, one line an event:
//   OPENED id | CREATED conv=C members=A,B | INVITED conv=C by=A members=A,B
//   SENT conv=C id=M time=T content=... | MESSAGE conv=C id=M from=A time=T content=...
//   RECEIPT conv=C id=M from=A time=T receipt=T content=... | KICKED conv=C by=A
//   LEFT conv=C members=A by=A | FOUND conv=C members=A,B | NOTFOUND | CLOSED | ERROR reason
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ImPeer {
    static String base = "http://backend.example:8080/im/";
    static String me, other;
    static volatile String conv;
    static volatile long acked;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--with") && i + 1 < args.length) other = args[++i];
            else if (args[i].equals("--server") && i + 1 < args.length) base = args[++i].replaceAll("/+$", "") + "/im/";
            else me = args[i];
        }
        if (me == null) {
            System.err.println("usage: ImPeer CLIENT_ID [--with OTHER_ID] [--server URL]");
            System.exit(2);
        }
        call("open", "client", me);
        out("OPENED " + me);
        if (other != null) {
            String[] c = call("create", "client", me, "member", other, "member", me, "attrs", "{\"type\":0}").get(0);
            conv = dec(c[0]);
            out("CREATED conv=" + conv + " members=" + members(c[2]));
        }
        Thread poller = new Thread(ImPeer::poll);
        poller.setDaemon(true);
        poller.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command(line);
            } catch (IOException e) {
                out("ERROR " + e.getMessage());
            }
        }
        call("close", "client", me, "ack", Long.toString(acked));
        out("CLOSED");
        System.exit(0);
    }

    static void command(String line) throws IOException {
        if (line.equals("/like")) {
            send(chat("like", -2));
        } else if (line.startsWith("/raw ")) {
            send(line.substring(5));
        } else if (line.equals("/kick") || line.startsWith("/kick ")) {
            String who = line.length() > 6 ? line.substring(6).trim() : other;
            call("kick", "client", me, "conv", need(), "member", who);
        } else if (line.equals("/quit")) {
            call("quit", "client", me, "conv", need());
        } else if (line.startsWith("/query ")) {
            List<String[]> found = call("query", "client", me, "member", me, "member", line.substring(7).trim());
            if (found.isEmpty()) {
                out("NOTFOUND");
            } else {
                conv = dec(found.get(0)[0]);
                out("FOUND conv=" + conv + " members=" + members(found.get(0)[2]));
            }
        } else if (!line.isEmpty()) {
            send(chat(line, 1));
        }
    }

    static void send(String content) throws IOException {
        String[] r = call("send", "client", me, "conv", need(), "content", content, "flag", "17").get(0);
        out("SENT conv=" + conv + " id=" + dec(r[0]) + " time=" + r[1] + " content=" + content);
    }

    static String need() throws IOException {
        if (conv == null) throw new IOException("no conversation yet (use --with, wait for INVITED, or /query)");
        return conv;
    }

    /** The app's message content: {"content":TEXT,"type":TYPE,"createTime":now}. */
    static String chat(String text, int type) {
        StringBuilder sb = new StringBuilder("{\"content\":\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append("\",\"type\":").append(type).append(",\"createTime\":").append(System.currentTimeMillis()).append('}').toString();
    }

    /** Polls this client's events every 300 ms and prints them; the next poll acknowledges them. */
    static void poll() {
        while (true) {
            try {
                for (String[] f : call("poll", "client", me, "ack", Long.toString(acked))) {
                    String c = dec(f[2]);
                    switch (f[1]) {
                        case "invited":
                            conv = c;
                            if (other == null) other = dec(f[6]);
                            out("INVITED conv=" + c + " by=" + dec(f[6]) + " members=" + members(f[4]));
                            break;
                        case "message":
                            out("MESSAGE conv=" + c + " id=" + dec(f[6]) + " from=" + dec(f[7]) + " time=" + f[8] + " content=" + dec(f[9]));
                            break;
                        case "receipt":
                            out("RECEIPT conv=" + c + " id=" + dec(f[6]) + " from=" + dec(f[7]) + " time=" + f[8] + " receipt=" + f[9] + " content=" + dec(f[10]));
                            break;
                        case "kicked":
                            out("KICKED conv=" + c + " by=" + dec(f[6]));
                            break;
                        case "left":
                            out("LEFT conv=" + c + " members=" + members(f[6]) + " by=" + dec(f[7]));
                            break;
                        default:
                            out("EVENT " + String.join(" ", f));
                    }
                    acked = Long.parseLong(f[0]);
                }
                Thread.sleep(300);
            } catch (IOException e) {
                out("ERROR " + e.getMessage());
                sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** POSTs the form (name, value, ...) to /im/OP; returns the reply's lines split into raw fields. */
    static List<String[]> call(String op, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(enc(params[i])).append('=').append(enc(params[i + 1] == null ? "" : params[i + 1]));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + op).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        if (status != 200) throw new IOException("HTTP " + status + " " + op + ": " + body);
        List<String[]> lines = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (!line.isEmpty()) lines.add(line.split(" ", -1));
        }
        return lines;
    }

    static String members(String field) {
        List<String> out = new ArrayList<>();
        for (String s : field.split(",")) {
            if (!s.isEmpty()) out.add(dec(s));
        }
        return String.join(",", out);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}

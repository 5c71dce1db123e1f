// The IM part of the stub server. It stands in for the cloud IM service that the app's chat uses
// (through the stand-in SDK in stubs/avos) and that ImPeer uses from a second process.
// State is kept in memory: conversations and, per client id, a queue of events not yet acknowledged.
//
// Protocol: POST (or GET) http://HOST:8080/im/<op>, parameters form-encoded in the body or the query.
// Replies are text/plain UTF-8, one record a line, fields separated by one space. Each field is
// URL-encoded (UTF-8); a list field is its items URL-encoded and joined with ','.
// A conversation is written as 4 fields: id creator members attrs (attrs: opaque text, the app's JSON).
//   open   client                          -> ok
//   close  client [ack]                    -> ok          (ack as in poll)
//   create client member... [attrs]        -> conversation   (client is added to the members)
//   send   client conv content [flag]      -> msgId timestamp
//   kick   client conv member...           -> conversation
//   quit   client conv                     -> conversation
//   query  member...                       -> one conversation a line: those holding all the members, newest first
//   poll   client [ack]                    -> one event a line: seq type conversation(4 fields) more...
//       Events with seq <= ack are dropped first (the client has them). Events:
//       invited  conv operator
//       message  conv msgId from timestamp content
//       receipt  conv msgId from timestamp receiptTimestamp content   (to the sender of a message sent
//                with flag 17, once a receiver acknowledged it)
//       kicked   conv kickedBy
//       left     conv members by                                      (to the members who stay)
// Errors: HTTP 400 (missing parameter), 403 (not a member), 404 (no such conversation), body = the reason.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImHub {

    /** The flag the app passes to sendMessage: the sender wants a receipt. */
    static final int RECEIPT_FLAG = 17;

    static class Conv {
        String id, creator, attrs;
        List<String> members = new ArrayList<>();
    }

    static class Event {
        long seq;
        String line;          // without the seq
        String receiptTo;     // sender to tell once this message is acknowledged, or null
        String msgId, from, content;
        long timestamp;
        Conv conv;
    }

    static class Fail extends Exception {
        final int status;
        Fail(int status, String why) { super(why); this.status = status; }
    }

    private static final Map<String, Conv> convs = new LinkedHashMap<>();
    private static final Map<String, List<Event>> queues = new HashMap<>();
    private static long seq, ids;

    public static void mount(HttpServer s) {
        s.createContext("/im/", ImHub::handle);
    }

    static void handle(HttpExchange x) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, List<String>> p = params(x);
            String op = x.getRequestURI().getPath().substring("/im/".length());
            synchronized (ImHub.class) {
                body = dispatch(op, p);
            }
        } catch (Fail f) {
            status = f.status;
            body = f.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    static String dispatch(String op, Map<String, List<String>> p) throws Fail {
        switch (op) {
            case "open": {
                queue(one(p, "client"));
                return "ok";
            }
            case "close": {
                ack(one(p, "client"), num(p, "ack"));
                return "ok";
            }
            case "create": {
                String client = one(p, "client");
                Conv c = new Conv();
                c.id = "c" + (++ids);
                c.creator = client;
                c.attrs = opt(p, "attrs", "");
                for (String m : all(p, "member")) {
                    if (!m.isEmpty() && !c.members.contains(m)) c.members.add(m);
                }
                if (!c.members.contains(client)) c.members.add(client);
                convs.put(c.id, c);
                for (String m : c.members) {
                    if (!m.equals(client)) push(m, "invited " + conv(c) + " " + enc(client));
                }
                return conv(c);
            }
            case "send": {
                String client = one(p, "client");
                Conv c = member(p, client);
                String content = one(p, "content");
                boolean receipt = num(p, "flag") == RECEIPT_FLAG;
                String id = "m" + (++ids);
                long ts = System.currentTimeMillis();
                for (String m : c.members) {
                    if (m.equals(client)) continue;
                    Event e = push(m, "message " + conv(c) + " " + enc(id) + " " + enc(client) + " " + ts + " " + enc(content));
                    if (receipt) {
                        e.receiptTo = client;
                        e.msgId = id;
                        e.from = client;
                        e.content = content;
                        e.timestamp = ts;
                        e.conv = c;
                    }
                }
                return enc(id) + " " + ts;
            }
            case "kick": {
                String client = one(p, "client");
                Conv c = member(p, client);
                List<String> kicked = new ArrayList<>();
                for (String m : all(p, "member")) {
                    if (c.members.remove(m)) kicked.add(m);
                }
                for (String k : kicked) push(k, "kicked " + conv(c) + " " + enc(client));
                if (!kicked.isEmpty()) {
                    for (String m : c.members) {
                        if (!m.equals(client)) push(m, "left " + conv(c) + " " + list(kicked) + " " + enc(client));
                    }
                }
                return conv(c);
            }
            case "quit": {
                String client = one(p, "client");
                Conv c = member(p, client);
                c.members.remove(client);
                for (String m : c.members) {
                    push(m, "left " + conv(c) + " " + list(List.of(client)) + " " + enc(client));
                }
                return conv(c);
            }
            case "query": {
                List<String> want = all(p, "member");
                List<String> lines = new ArrayList<>();
                for (Conv c : convs.values()) {
                    if (c.members.containsAll(want)) lines.add(0, conv(c));
                }
                return String.join("\n", lines);
            }
            case "poll": {
                String client = one(p, "client");
                ack(client, num(p, "ack"));
                StringBuilder sb = new StringBuilder();
                for (Event e : queue(client)) sb.append(e.seq).append(' ').append(e.line).append('\n');
                return sb.toString();
            }
            default:
                throw new Fail(404, "no such operation: " + op);
        }
    }

    /** Drops the client's events up to ack; a dropped message that wants a receipt sends one to its sender. */
    static void ack(String client, long ack) {
        Iterator<Event> it = queue(client).iterator();
        while (it.hasNext()) {
            Event e = it.next();
            if (e.seq > ack) continue;
            it.remove();
            if (e.receiptTo != null) {
                push(e.receiptTo, "receipt " + conv(e.conv) + " " + enc(e.msgId) + " " + enc(e.from) + " "
                        + e.timestamp + " " + System.currentTimeMillis() + " " + enc(e.content));
            }
        }
    }

    static List<Event> queue(String client) {
        return queues.computeIfAbsent(client, k -> new ArrayList<>());
    }

    static Event push(String client, String line) {
        Event e = new Event();
        e.seq = ++seq;
        e.line = line;
        queue(client).add(e);
        return e;
    }

    static Conv member(Map<String, List<String>> p, String client) throws Fail {
        String id = one(p, "conv");
        Conv c = convs.get(id);
        if (c == null) throw new Fail(404, "no such conversation: " + id);
        if (!c.members.contains(client)) throw new Fail(403, client + " is not a member of " + id);
        return c;
    }

    static String conv(Conv c) {
        return enc(c.id) + " " + enc(c.creator) + " " + list(c.members) + " " + enc(c.attrs);
    }

    static String list(List<String> items) {
        List<String> out = new ArrayList<>();
        for (String s : items) out.add(enc(s));
        return String.join(",", out);
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String one(Map<String, List<String>> p, String name) throws Fail {
        List<String> v = p.get(name);
        if (v == null || v.isEmpty() || v.get(0).isEmpty()) throw new Fail(400, "missing parameter: " + name);
        return v.get(0);
    }

    static String opt(Map<String, List<String>> p, String name, String dflt) {
        List<String> v = p.get(name);
        return v == null || v.isEmpty() ? dflt : v.get(0);
    }

    static long num(Map<String, List<String>> p, String name) throws Fail {
        try {
            return Long.parseLong(opt(p, name, "0"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + name);
        }
    }

    static List<String> all(Map<String, List<String>> p, String name) {
        return p.getOrDefault(name, List.of());
    }

    static Map<String, List<String>> params(HttpExchange x) throws IOException {
        Map<String, List<String>> p = new HashMap<>();
        parse(x.getRequestURI().getRawQuery(), p);
        parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    static void parse(String form, Map<String, List<String>> p) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            p.computeIfAbsent(k, key -> new ArrayList<>()).add(v);
        }
    }
}

// A stand-in for the app's backend server: the in-memory state (accounts, sessions, posts,
// comments, notifications, match queue, voice clips) and the /service11/* and /app11/newsess1
// endpoints. StubServer.java does the HTTP side, the data folder and the outside parties.
// Replies follow the app's parsers: one JSON object a line, {"code":..,"info":..} = Result.
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;

public class Store {

    static class User {
        int id, status = -1, partner;          // status: -1 registered, -2 email verified, 1 school verified, 2 paired
        String email, pass, checkCode, schoolNo, session;
        String nickname, sex, birthday, university, grade, major = "-1", hobby = "", monologue = "";  // as sent (text percent-encoded)
        long sessionUntil, queuedWindow = -1, pairedAt;
        boolean liked;
        byte[] voice; int tlen = -1; long tin;
    }

    static class Post {
        int id, uid, sex; String content; long intime;
        Set<Integer> likers = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
        Map<Integer, String> labels = new HashMap<>();   // commenter uid -> label under this post
    }

    static class Comment { int id, uid, usex, level; String content, label; long intime; }

    final Map<Integer, User> users = new HashMap<>();
    final Map<String, User> byEmail = new HashMap<>();
    final Map<String, User> bySession = new HashMap<>();
    final Map<String, Integer> schoolNos = new HashMap<>();          // school number -> account that used it
    final TreeMap<Integer, Post> posts = new TreeMap<>();
    final Map<Integer, LinkedHashMap<Integer, int[]>> newsNotes = new HashMap<>();  // author -> nid -> {comment, zan, atedid, aterid}
    final Map<Integer, List<int[]>> comNotes = new HashMap<>();                    // uid -> {nid, aterid, atedid}
    final List<Integer> queue = new ArrayList<>();
    final List<String> inbox = new ArrayList<>();                                  // feedback, reports, chat logs
    int nextUid = 1, nextNid = 1, nextCid = 1;
    final Random rnd = new SecureRandom();

    // ---- entry points ----

    synchronized StubServer.Reply service(String op, StubServer.Params p) {
        switch (op) {
            case "login1": return login(p);
            case "register": return register(p);
            case "findpass": return findpass(p);
        }
        User u = auth(p.get("session"));
        if (op.equals("logout")) { logout(u); return text(res(1, "logged out")); }
        if (u == null) return text(res(-5, "session expired"));
        String id = p.get("id");
        if (id != null && !id.equals(String.valueOf(u.id))) return text(res(0, "id does not match the session"));
        switch (op) {
            case "chpass": return text(chpass(u, p));
            case "confirm": return text(confirm(u, p));
            case "confirm1": return text(res(1, "no check code needed"));   // the school system asks for no captcha
            case "confirm2": return text(confirm2(u, p));
            case "myinfo": return text("1".equals(p.get("type")) ? writeInfo(u, p) : userJson(u));
            case "tainfo": return text(partner(u) != null ? userJson(partner(u)) : "{\"code\":-1}");
            case "upload": return text(upload(u, p));
            case "download": return text(res(1, String.valueOf(u.id)) + "\n" + res(1, String.valueOf(u.tlen)) + "\n" + res(1, String.valueOf(u.tin)));
            case "news1": return text(news(u, p));
            case "comment1": return text(comments(u, p));
            case "mynews": return text(mynews(u, p));
            case "chat": return text(chat(u, p));
            case "sysmsg": return text(StubServer.sysmsgLines(num(p.get("sysidtop"), 0)));
            case "newsnotify": return text(newsNotify(u));
            case "comnotify": return text(comNotify(u));
            case "fdback": return text(note(u, "feedback", p.get("content")));
            case "report": return text(report(u, p));
            case "chknew": return text(StubServer.checkNew(p.get("version")));
            case "chatlog": inbox.add("chatlog " + u.id + " " + new Date()); return text(res(1, "logged"));
        }
        return new StubServer.Reply(404, "text/plain; charset=UTF-8", ("no such service: " + op).getBytes(StandardCharsets.UTF_8));
    }

    /** http://app.example:8080/app11/newsess1: id, email, passwd (MD5) -> {code 1, info = the new session} + cookie. */
    synchronized StubServer.Reply renewSession(StubServer.Params p) {
        User u = byEmail.get(trim(p.get("email")));
        if (u == null || !String.valueOf(u.id).equals(p.get("id"))) return text(res(-1, "no such account"));
        if (!md5(u.pass).equalsIgnoreCase(trim(p.get("passwd")))) return text(res(-2, "wrong password"));
        StubServer.Reply r = text(res(1, newSession(u)));
        r.cookie = "JSESSIONID=" + token(16) + "; Path=/";
        return r;
    }

    synchronized StubServer.Reply voice(String id) {
        User u = users.get((int) num(id, -1));
        if (u == null || u.voice == null) return null;
        return new StubServer.Reply(200, "audio/3gpp", u.voice);
    }

    // ---- accounts ----

    StubServer.Reply login(StubServer.Params p) {
        User u = byEmail.get(trim(p.get("email")));
        if (u == null) return text(res(-1, "no such account"));
        if (!md5(u.pass).equalsIgnoreCase(trim(p.get("passwd")))) return text(res(-2, "wrong password"));
        String poem = StubServer.poemOfToday();
        User ta = u.status == 2 ? users.get(u.partner) : null;
        StubServer.Reply r = text(String.join("\n",
                poem == null ? res(0, "") : res(1, poem),
                res(1, newSession(u) + u.id),
                res(1, String.valueOf(System.currentTimeMillis())),
                res(u.status, ta == null ? "" : ta.email),
                res(1, StubServer.todayWindows()),
                res(0, "")));
        r.cookie = "JSESSIONID=" + token(16) + "; Path=/";
        return r;
    }

    StubServer.Reply register(StubServer.Params p) {
        String email = trim(p.get("email")), pass = p.get("passwd");
        if (email.indexOf('@') < 1 || pass == null || pass.isEmpty()) return text(res(0, "email and password needed"));
        if (byEmail.containsKey(email)) return text(res(-1, "email already registered"));
        User u = new User();
        u.email = email; u.pass = pass;
        String bad = setProfile(u, p, false);
        if (bad != null) return text(res(0, "bad " + bad));
        u.id = nextUid++;
        u.checkCode = String.format("%06d", rnd.nextInt(1000000));
        users.put(u.id, u); byEmail.put(email, u);
        StubServer.mail(email, "Your check code", "Your email check code is " + u.checkCode
                + "\nEnter it in the app to verify this email address.");
        return text(res(1, "registered"));
    }

    StubServer.Reply findpass(StubServer.Params p) {
        User u = byEmail.get(trim(p.get("email")));
        if (u == null) return text(res(-1, "no such account"));
        StubServer.mail(u.email, "Your password", "The password of your account " + u.email + " is: " + u.pass);
        return text(res(1, "mail sent"));
    }

    String chpass(User u, StubServer.Params p) {
        String old = p.get("passwdold"), nw = p.get("passwdnew");
        if (old == null || !old.equals(u.pass)) return res(-1, "old password wrong");
        if (nw == null || nw.isEmpty()) return res(0, "new password empty");
        u.pass = nw;
        return res(1, "succed changed");   // the app checks this exact text
    }

    String confirm(User u, StubServer.Params p) {
        if (u.status >= 1) return res(2, "account already active");
        if (!u.email.equals(trim(p.get("email")))) return res(0, "email does not match the account");
        if (!u.checkCode.equals(trim(p.get("chkcode")))) return res(0, "wrong check code");
        u.status = -2;
        return res(1, "email verified");
    }

    /** The school's system stand-in: any school number with a non-empty password, once per number. */
    String confirm2(User u, StubServer.Params p) {
        if (u.status == -1) return res(0, "verify the email first");
        String no = trim(p.get("schoolno")), plain;
        try {   // passwd = Base64(random 0-999 + password), with line breaks
            plain = new String(Base64.getMimeDecoder().decode(trim(p.get("passwd"))), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { return res(0, "bad password encoding"); }
        if (no.isEmpty() || plain.length() < 2 || !Character.isDigit(plain.charAt(0))) return res(0, "school number or password missing");
        Integer owner = schoolNos.get(no);
        if (owner != null && owner != u.id) return res(-2, "school account already used");
        schoolNos.put(no, u.id);
        u.schoolNo = no;
        if (u.status == -2) u.status = 1;
        return res(1, "school account verified");
    }

    String writeInfo(User u, StubServer.Params p) {
        User t = new User();
        String bad = setProfile(t, p, true);
        if (bad != null) return res(0, "bad " + bad);
        u.nickname = t.nickname; u.sex = t.sex; u.birthday = t.birthday; u.university = t.university;
        u.grade = t.grade; u.major = t.major; u.hobby = t.hobby; u.monologue = t.monologue;
        return res(1, "saved");
    }

    /** Checks and copies the profile fields; returns the name of a bad field, or null. */
    String setProfile(User u, StubServer.Params p, boolean full) {
        u.nickname = field(p.get("nickname"));
        u.sex = p.get("sex");
        u.birthday = p.get("birthday");
        u.university = p.get("university");
        u.grade = p.get("grade");
        if (full) {
            u.major = p.get("major");
            u.hobby = field(p.get("hobby"));
            u.monologue = field(p.get("monologue"));
        }
        if (!"0".equals(u.sex) && !"1".equals(u.sex)) return "sex";
        for (String[] f : new String[][]{{"birthday", u.birthday}, {"university", u.university}, {"grade", u.grade}, {"major", u.major}})
            if (f[1] == null || !f[1].matches("-?\\d{1,15}")) return f[0];
        return null;
    }

    String userJson(User u) {
        return json("code", 1, "nickname", u.nickname, "sex", u.sex, "birthday", u.birthday, "university", u.university,
                "grade", u.grade, "monologue", u.monologue, "hobby", u.hobby, "major", u.major);
    }

    String upload(User u, StubServer.Params p) {
        byte[] file = StubServer.multipartFile(p);
        if (file == null || file.length == 0) return res(0, "no file");
        u.voice = file;
        u.tlen = (int) num(p.get("tlen"), 0);
        u.tin = num(p.get("tin"), System.currentTimeMillis());
        return res(1, "uploaded");
    }

    // ---- posts ----

    String news(User u, StubServer.Params p) {
        String type = p.get("type");
        if ("0".equals(type)) {                        // list: fresh 1 = newer than nid, 0 = older than nid, 2 = latest
            int nid = (int) num(p.get("nid"), 0), fresh = (int) num(p.get("fresh"), 2);
            Collection<Post> c = fresh == 1 ? posts.tailMap(nid, false).values()
                    : fresh == 0 && nid > 0 ? posts.headMap(nid, false).values() : posts.values();
            List<Post> l = new ArrayList<>(c);
            Collections.reverse(l);
            if (l.isEmpty()) return fresh == 1 ? res(0, "nothing new") : res(-1, "no more");
            return postLines(l.subList(0, Math.min(10, l.size())));
        }
        if ("1".equals(type)) {                        // publish
            if (u.status < 1) return res(-1, "account not active");
            String content = field(p.get("content"));
            if (content.isEmpty()) return res(0, "empty");
            Post n = new Post();
            n.id = nextNid++; n.uid = u.id; n.sex = (int) num(u.sex, -1); n.content = content; n.intime = System.currentTimeMillis();
            posts.put(n.id, n);
            return res(1, String.valueOf(n.id));
        }
        Post n = posts.get((int) num(p.get("nid"), -1));
        if ("2".equals(type)) {                        // comment: code = new comment id, info = the commenter's label
            if (u.status < 1) return res(-1, "account not active");
            String content = field(p.get("content"));
            if (n == null || content.isEmpty()) return res(0, n == null ? "no such post" : "empty");
            Comment c = new Comment();
            c.id = nextCid++; c.uid = u.id; c.usex = (int) num(u.sex, -1); c.content = content;
            c.intime = System.currentTimeMillis(); c.level = n.comments.size() + 1;
            c.label = n.labels.computeIfAbsent(u.id, k -> k == n.uid ? "楼主" : "同学" + (n.labels.size() + (n.labels.containsKey(n.uid) ? 0 : 1)));
            Set<Integer> ated = new HashSet<>();
            for (String a : p.all("atid")) ated.add((int) num(a, 0));
            Set<Integer> joined = new HashSet<>();
            for (Comment o : n.comments) joined.add(o.uid);
            n.comments.add(c);
            if (n.uid != u.id) {
                int[] s = newsNotes.computeIfAbsent(n.uid, k -> new LinkedHashMap<>()).computeIfAbsent(n.id, k -> new int[4]);
                s[0]++;
                if (ated.contains(n.uid)) { s[2] = n.uid; s[3] = u.id; }
            }
            joined.addAll(ated);
            for (int j : joined)
                if (j != u.id && j != n.uid && users.containsKey(j))
                    comNotes.computeIfAbsent(j, k -> new ArrayList<>()).add(new int[]{n.id, u.id, ated.contains(j) ? j : 0});
            return res(c.id, enc(c.label));
        }
        if ("3".equals(type)) {                        // like
            if (n == null) return res(0, "no such post");
            if (!n.likers.add(u.id)) return res(-1, "already liked");
            if (n.uid != u.id) newsNotes.computeIfAbsent(n.uid, k -> new LinkedHashMap<>()).computeIfAbsent(n.id, k -> new int[4])[1]++;
            return res(1, "liked");
        }
        return res(0, "unknown type");
    }

    String comments(User u, StubServer.Params p) {
        Post n = posts.get((int) num(p.get("nid"), -1));
        if (n == null) return res(-1, "no such post");
        int page = (int) num(p.get("time"), 0);
        if (page == 0) {                               // the user opened the post: its notifications are read
            LinkedHashMap<Integer, int[]> mine = newsNotes.get(u.id);
            if (mine != null) mine.remove(n.id);
            List<int[]> com = comNotes.get(u.id);
            if (com != null) com.removeIf(c -> c[0] == n.id);
        }
        StringBuilder b = new StringBuilder();
        for (int i = page * 15; i >= 0 && i < Math.min(n.comments.size(), page * 15 + 15); i++) {
            Comment c = n.comments.get(i);
            b.append(json("code", 1, "id", c.id, "uid", c.uid, "level", c.level, "usex", c.usex, "nid", n.id,
                    "content", c.content, "label", enc(c.label), "isHost", c.uid == n.uid, "intime", c.intime)).append('\n');
        }
        return b + res(1, n.likers.size() + " " + n.comments.size());
    }

    String mynews(User u, StubServer.Params p) {
        String type = p.get("type");
        if ("2".equals(type)) {                        // delete my post
            Post n = posts.get((int) num(p.get("nid"), -1));
            if (n == null || n.uid != u.id) return res(0, "not your post");
            posts.remove(n.id);
            for (LinkedHashMap<Integer, int[]> m : newsNotes.values()) m.remove(n.id);
            for (List<int[]> l : comNotes.values()) l.removeIf(c -> c[0] == n.id);
            return res(1, "deleted");
        }
        List<Post> l = new ArrayList<>();
        for (Post n : posts.descendingMap().values()) {
            boolean commented = n.comments.stream().anyMatch(c -> c.uid == u.id);
            if ("1".equals(type) ? n.uid != u.id && commented : n.uid == u.id) l.add(n);
        }
        int page = (int) num(p.get("time"), 0), from = page * 10;
        if (page < 0 || from >= l.size()) return "";    // empty body = no more (the app stops on it)
        return postLines(l.subList(from, Math.min(l.size(), from + 10)));
    }

    String postLines(List<Post> l) {
        StringBuilder b = new StringBuilder();
        for (Post n : l)
            b.append(json("code", 1, "id", n.id, "uid", n.uid, "zan", n.likers.size(), "comment", n.comments.size(),
                    "content", n.content, "intime", n.intime, "sex", n.sex)).append('\n');
        return b.toString();
    }

    String newsNotify(User u) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        LinkedHashMap<Integer, int[]> m = newsNotes.getOrDefault(u.id, new LinkedHashMap<>());
        for (Map.Entry<Integer, int[]> e : m.entrySet()) {
            int[] s = e.getValue();
            j.add(json("code", 1, "nid", e.getKey(), "comment", s[0], "zan", s[1], "atedid", s[2], "aterid", s[3]));
        }
        return j.toString();   // never empty: "[]" when there is nothing
    }

    String comNotify(User u) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (int[] c : comNotes.getOrDefault(u.id, List.of()))
            j.add(json("code", 1, "nid", c[0], "aterid", c[1], "atedid", c[2]));
        return j.toString();
    }

    String report(User u, StubServer.Params p) {
        if ("0".equals(p.get("type"))) {
            if (!posts.containsKey((int) num(p.get("nid"), -1))) return res(0, "no such post");
            return note(u, "report post " + p.get("nid"), p.get("content"));
        }
        if ("1".equals(p.get("type"))) {
            if (!byEmail.containsKey(trim(p.get("email")))) return res(0, "no such user");
            return note(u, "report user " + p.get("email"), p.get("content"));
        }
        return res(0, "unknown type");
    }

    String note(User u, String what, String content) {
        String t = field(content);
        if (t.isEmpty()) return res(0, "empty");
        String line = what + " from " + u.id + ": " + URLDecoder.decode(t, StandardCharsets.UTF_8);
        inbox.add(line);
        System.out.println("[stub] " + line);
        return res(1, "received");
    }

    // ---- matching ----

    String chat(User u, StubServer.Params p) {
        long w = StubServer.currentWindow(System.currentTimeMillis());
        queue.removeIf(id -> users.get(id).queuedWindow != w);
        User ta = partner(u);
        switch (String.valueOf(p.get("type"))) {
            case "0":                                  // join the queue
                if (u.status != 1 || ta != null) return res(0, u.status == 2 || ta != null ? "already paired" : "account not active");
                if (w < 0) return res(0, "not match time");
                if (u.queuedWindow == w) return res(-1, "already queued");
                u.queuedWindow = w;
                queue.add(u.id);
                return res(1, "queued");
            case "1":                                  // the result: pairs the asker with another queued user
                if (ta != null) return res(1, ta.email);
                if (!queue.contains(u.id)) return res(0, "not queued");
                for (int id : queue) {
                    User v = users.get(id);
                    if (v != u && v.partner == 0 && !Objects.equals(v.sex, u.sex)) {
                        u.partner = v.id; v.partner = u.id;
                        u.pairedAt = v.pairedAt = System.currentTimeMillis();
                        u.liked = v.liked = false;
                        queue.remove((Integer) u.id); queue.remove((Integer) v.id);
                        return res(1, v.email);
                    }
                }
                return res(0, "no partner yet");
            case "2":                                  // pass: ends the pairing for both
                if (ta != null) {
                    ta.partner = 0; ta.liked = false;
                    if (ta.status == 2) ta.status = 1;
                }
                u.partner = 0; u.liked = false;
                if (u.status == 2) u.status = 1;
                return res(1, "passed");
            case "3":                                  // like: both liked -> both status 2
                if (ta == null) return res(0, "no partner");
                u.liked = true;
                if (ta.liked) { u.status = 2; ta.status = 2; return res(1, "both liked"); }
                return res(1, "liked");
        }
        return res(0, "unknown type");
    }

    /** The current partner; a pairing not liked by both ends after the app's chat time (15 min). */
    User partner(User u) {
        User ta = users.get(u.partner);
        if (ta != null && u.status != 2 && System.currentTimeMillis() - u.pairedAt > 15 * 60_000L) {
            u.partner = ta.partner = 0;
            u.liked = ta.liked = false;
            return null;
        }
        return ta;
    }

    // ---- sessions ----

    User auth(String session) {
        User u = session == null ? null : bySession.get(session);
        if (u == null || u.sessionUntil < System.currentTimeMillis()) return null;
        u.sessionUntil = System.currentTimeMillis() + StubServer.SESSION_MS;
        return u;
    }

    String newSession(User u) {
        if (u.session != null) bySession.remove(u.session);
        u.session = token(10);
        u.sessionUntil = System.currentTimeMillis() + StubServer.SESSION_MS;
        bySession.put(u.session, u);
        return u.session;
    }

    void logout(User u) {
        if (u == null) return;
        bySession.remove(u.session);
        u.session = null;
        queue.remove((Integer) u.id);
    }

    // ---- helpers ----

    static StubServer.Reply text(String s) {
        return new StubServer.Reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static String res(int code, String info) { return json("code", code, "info", info); }

    /** A JSON object from key, value pairs (strings quoted, numbers and booleans as they are). */
    static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append('"').append(kv[i]).append("\":");
            Object v = kv[i + 1];
            if (v instanceof Number || v instanceof Boolean) { b.append(v); continue; }
            b.append('"');
            for (char c : String.valueOf(v == null ? "" : v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
        return b.append('}').toString();
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** A text field as the app sends it (URL-encoded once more), kept in one canonical encoded form. */
    static String field(String v) {
        if (v == null) return "";
        try { return enc(URLDecoder.decode(v, StandardCharsets.UTF_8).trim()); }
        catch (IllegalArgumentException e) { return enc(v.trim()); }
    }

    static String trim(String s) { return s == null ? "" : s.trim(); }

    static long num(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return def; }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    String token(int n) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(a.charAt(rnd.nextInt(a.length())));
        return b.toString();
    }
}

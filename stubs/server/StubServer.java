/*
 * StubServer: a stand-in for the app's backend server (the real one can't be had), small and
 * in memory, plain JDK 17 (com.sun.net.httpserver), no dependencies.
 *
 * It answers every request the app makes, in the forms the app's code sends and parses:
 *   http://backend.example:8080/service11/<op>   login1 register findpass chpass confirm confirm1
 *       confirm2 myinfo tainfo upload download news1 comment1 mynews chat sysmsg newsnotify
 *       comnotify fdback report chknew logout chatlog                     (Store.java)
 *   http://app.example:8080/app11/newsess1       session renewal after a {"code":-5} reply
 *   http://{backend,voice-host,app-server}.example:8080/yugh_e34_tmpvoice/<id>   uploaded voice clips
 *   http://poems.example/backcms/poemimg/<name>  the poem image named in login line 0
 *   http://upload-server.example/backcms/php/upload/<name>   system-message images
 *   http://backend.example/sysmsg.php?id=<id>    system-message detail page
 *   http://{updates,app-server}.example/apps/index.php?version=<v>   the apk of a version
 *   /im/*                                        IM endpoints, added by ImHub.mount (ImHub.java)
 *   /stub/mail?to=<email>                        the latest mail sent to that address (for tests)
 *   /stub/fail?path=<path>&status=<n>[&body=<text>]   from now on, requests to that path fail (for
 *                                                tests): status 0 closes the connection unanswered,
 *                                                any other status answers with it and the body;
 *                                                without status the path works again, without
 *                                                path all do
 * The host names resolve to 127.0.0.1 through stubs/hosts; paths don't collide, so one handler
 * serves all hosts on both ports.
 *
 * Start (from the repository root, as root for port 80):
 *   javac -d target/stubserver stubs/server/*.java && java -cp target/stubserver StubServer
 * Settings (a system property -DNAME=value or an environment variable NAME):
 *   PORTS            ports to listen on, on 127.0.0.1 (default 8080,80; ImHub goes on the first)
 *   MATCH_WINDOWS    daily match windows, server clock, "HH:mm-HH:mm,HH:mm-HH:mm" ascending
 *                    (default 00:00-23:59: matching open all day)
 *   MAIL_DIR         where the mail stand-in writes, one file per address (default target/stubmail)
 *   DATA_DIR         the data folder (default stubs/server/data)
 *   SESSION_MINUTES  a session's idle lifetime; after it requests get {"code":-5} (default 60)
 *
 * Outside parties are plain stand-ins here: mail is written to MAIL_DIR (and /stub/mail), the
 * school's account system accepts any school number with a non-empty password once (Store.confirm2),
 * system messages, the latest version, poems and apks come from DATA_DIR (see data/README).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

public class StubServer {

    static String setting(String name, String def) {
        String v = System.getProperty(name, System.getenv(name));
        return v == null || v.isBlank() ? def : v.trim();
    }

    static final File DATA = new File(setting("DATA_DIR", "stubs/server/data"));
    static final File MAIL = new File(setting("MAIL_DIR", "target/stubmail"));
    static final String WINDOWS = setting("MATCH_WINDOWS", "00:00-23:59");
    static final long SESSION_MS = 60_000L * Long.parseLong(setting("SESSION_MINUTES", "60"));
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final Store store = new Store();
    static final Map<String, String> lastMail = new HashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final Map<String, Reply> failing = new java.util.concurrent.ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        todayWindows();   // a bad MATCH_WINDOWS fails here
        String[] ports = setting("PORTS", "8080,80").split(",");
        for (int i = 0; i < ports.length; i++) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(ports[i].trim())), 50);
            s.createContext("/", StubServer::handle);
            if (i == 0) ImHub.mount(s);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("[stub] serving on ports " + String.join(",", ports) + ", match windows " + WINDOWS
                + ", mail in " + MAIL + ", data in " + DATA);
    }

    // ---- HTTP ----

    static class Reply {
        int status; String type; byte[] body; String cookie;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static class Params {
        final Map<String, List<String>> map = new HashMap<>();
        byte[] body; String contentType = "";
        String get(String k) { List<String> l = map.get(k); return l == null ? null : l.get(0); }
        List<String> all(String k) { return map.getOrDefault(k, List.of()); }
        void parse(String s, Charset cs) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int e = kv.indexOf('=');
                String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), cs);
                map.computeIfAbsent(k, x -> new ArrayList<>()).add(e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), cs));
            }
        }
    }

    static void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            Params p = new Params();
            p.parse(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            p.body = x.getRequestBody().readAllBytes();
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            p.contentType = ct == null ? "" : ct;
            if (p.contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                int c = p.contentType.toLowerCase().indexOf("charset=");   // HttpClient sends ISO-8859-1
                Charset cs = c < 0 ? StandardCharsets.UTF_8 : Charset.forName(p.contentType.substring(c + 8).replace("\"", "").split(";")[0].trim());
                p.parse(new String(p.body, StandardCharsets.ISO_8859_1), cs);
            }
            String path = x.getRequestURI().getPath();
            Reply fail = failing.get(path);
            if (fail != null && fail.status == 0) { x.close(); return; }
            if (fail != null) r = fail;
            else if (path.startsWith("/service11/")) r = store.service(path.substring(11), p);
            else if (path.equals("/app11/newsess1")) r = store.renewSession(p);
            else if (path.startsWith("/yugh_e34_tmpvoice/")) r = store.voice(path.substring(19));
            else if (path.startsWith("/backcms/poemimg/")) r = poemImage(path.substring(17));
            else if (path.startsWith("/backcms/php/upload/")) r = uploadImage(path.substring(20));
            else if (path.equals("/sysmsg.php")) r = sysmsgPage(p.get("id"));
            else if (path.equals("/apps/index.php")) r = apk(p.get("version"));
            else if (path.equals("/stub/mail")) r = lastMail(p.get("to"));
            else if (path.equals("/stub/fail")) r = fail(p.get("path"), p.get("status"), p.get("body"));
            else r = null;
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (r == null) r = new Reply(404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
        x.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) x.getResponseHeaders().add("Set-Cookie", r.cookie);
        x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);   // -1: Content-Length 0
        try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
    }

    /** /stub/fail: makes requests to the path fail as given, or work again without a status (all paths without a path). */
    static Reply fail(String path, String status, String body) {
        if (path == null) failing.clear();
        else if (status == null) failing.remove(path);
        else failing.put(path, new Reply(Integer.parseInt(status), "text/plain; charset=UTF-8", (body == null ? "" : body).getBytes(StandardCharsets.UTF_8)));
        return new Reply(200, "text/plain; charset=UTF-8", "ok\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The file of a multipart/form-data upload (commons-httpclient's FilePart), or null. */
    static byte[] multipartFile(Params p) {
        int b = p.contentType.indexOf("boundary=");
        if (b < 0) return null;
        byte[] sep = ("\r\n--" + p.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[p.body.length + 2];   // a leading CRLF lets the first boundary match sep too
        body[0] = '\r'; body[1] = '\n';
        System.arraycopy(p.body, 0, body, 2, p.body.length);
        int start = indexOf(body, sep, 0);
        if (start < 0) return null;
        int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start + sep.length);
        if (data < 0) return null;
        int end = indexOf(body, sep, data + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, data + 4, end);
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- the mail stand-in: a file per address in MAIL_DIR, and GET /stub/mail?to= ----

    static synchronized void mail(String to, String subject, String text) {
        String m = "To: " + to + "\nSubject: " + subject + "\nDate: " + new Date() + "\n\n" + text + "\n";
        lastMail.put(to, m);
        try {
            MAIL.mkdirs();
            Files.writeString(new File(MAIL, to.replaceAll("[^A-Za-z0-9@._-]", "_")).toPath(), m);
        } catch (IOException e) { e.printStackTrace(); }
        System.out.println("[stub] mail to " + to + ": " + subject);
    }

    static synchronized Reply lastMail(String to) {
        String m = to == null ? null : lastMail.get(to);
        return m == null ? null : Store.text(m);
    }

    // ---- match windows (MATCH_WINDOWS, server clock) ----

    /** Today's window boundaries in epoch ms, ascending: start1, end1, start2, end2, ... */
    static long[] windows(long now) {
        ZonedDateTime midnight = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault());
        String[] w = WINDOWS.split(",");
        long[] t = new long[w.length * 2];
        for (int i = 0; i < w.length; i++) {
            String[] se = w[i].trim().split("-");
            for (int k = 0; k < 2; k++) {
                String[] hm = se[k].trim().split(":");
                t[2 * i + k] = midnight.plusMinutes(Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])).toInstant().toEpochMilli();
            }
        }
        for (int i = 1; i < t.length; i++)
            if (t[i] <= t[i - 1] || t[i] > midnight.plusDays(1).toInstant().toEpochMilli())
                throw new IllegalArgumentException("MATCH_WINDOWS must be ascending HH:mm-HH:mm within a day: " + WINDOWS);
        return t;
    }

    static String todayWindows() {
        StringJoiner j = new StringJoiner(",");
        for (long t : windows(System.currentTimeMillis())) j.add(String.valueOf(t));
        return j.toString();
    }

    /** The start of the window holding now, or -1 outside every window. */
    static long currentWindow(long now) {
        long[] t = windows(now);
        for (int i = 0; i < t.length; i += 2) if (now >= t[i] && now < t[i + 1]) return t[i];
        return -1;
    }

    // ---- the data folder ----

    static List<String> dataLines(String name) {
        List<String> l = new ArrayList<>();
        try {
            for (String s : Files.readAllLines(new File(DATA, name).toPath()))
                if (!s.isBlank() && !s.startsWith("#")) l.add(s.trim());
        } catch (IOException e) { /* no such file: no entries */ }
        return l;
    }

    /** The poem image of the day, "poem<N>.png" for line N of data/poems.txt, or null without poems. */
    static String poemOfToday() {
        int n = dataLines("poems.txt").size();
        return n == 0 ? null : "poem" + (LocalDate.now().getDayOfYear() % n + 1) + ".png";
    }

    static Reply poemImage(String name) {
        List<String> poems = dataLines("poems.txt");
        if (!name.matches("poem\\d+\\.png")) return null;
        int i = Integer.parseInt(name.replaceAll("\\D", "")) - 1;
        return i < poems.size() ? new Reply(200, "image/png", png(poems.get(i))) : null;
    }

    /** data/sysmsg.txt: id|yyyy-MM-dd HH:mm|image|title|content, one message a line. */
    static List<String[]> sysmsgs() {
        List<String[]> l = new ArrayList<>();
        for (String s : dataLines("sysmsg.txt")) {
            String[] f = s.split("\\|", 5);
            if (f.length == 5) l.add(f);
        }
        l.sort(Comparator.comparingLong(f -> Long.parseLong(f[0].trim())));
        return l;
    }

    static long ms(String t) { return LocalDateTime.parse(t.trim(), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    /** The system messages newer than the client's highest id, or a "nothing new" line. */
    static String sysmsgLines(long top) {
        StringBuilder b = new StringBuilder();
        for (String[] f : sysmsgs()) {
            long id = Long.parseLong(f[0].trim());
            if (id > top)
                b.append(Store.json("id", id, "code", 1, "imgurl", f[2].trim(), "url", "http://backend.example/sysmsg.php?id=" + id,
                        "title", Store.enc(f[3].trim()), "time", String.valueOf(ms(f[1])), "content", Store.enc(f[4].trim()),
                        "expire", "")).append('\n');
        }
        return b.length() > 0 ? b.toString() : Store.res(0, "no new message");
    }

    static Reply sysmsgPage(String id) {
        for (String[] f : sysmsgs())
            if (f[0].trim().equals(String.valueOf(id).trim())) {
                String title = f[3].trim().replace("&", "&amp;").replace("<", "&lt;");
                String img = f[2].trim().isEmpty() ? "" : "<p><img src=\"http://upload-server.example/backcms/php/upload/" + f[2].trim() + "\"></p>";
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                        + title + "</h3><p>" + f[1].trim() + "</p>" + img + "<div>" + f[4].trim() + "</div></body></html>";
                return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            }
        return null;
    }

    /** data/upload/<name> if there, else a picture made for the system message that names it. */
    static Reply uploadImage(String name) throws IOException {
        File f = new File(DATA, "upload/" + name);
        if (!name.contains("..") && f.isFile()) return new Reply(200, Files.probeContentType(f.toPath()), Files.readAllBytes(f.toPath()));
        for (String[] m : sysmsgs())
            if (m[2].trim().equals(name)) return new Reply(200, "image/png", png(m[3].trim()));
        return null;
    }

    /** data/version.txt (version, time, news) against the app's version. */
    static String checkNew(String appVersion) {
        Properties v = new Properties();
        try (Reader r = Files.newBufferedReader(new File(DATA, "version.txt").toPath())) { v.load(r); }
        catch (IOException e) { return Store.json("code", 0, "time", 0, "news", "", "version", String.valueOf(appVersion)); }
        String latest = v.getProperty("version", "0").trim();
        long time = v.getProperty("time") == null ? 0 : ms(v.getProperty("time"));
        if (newer(latest, String.valueOf(appVersion)))
            return Store.json("code", 1, "time", time, "news", Store.enc(v.getProperty("news", "").trim()), "version", latest);
        return Store.json("code", 0, "time", time, "news", "", "version", latest);
    }

    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Store.num(x[i], 0) : 0, q = i < y.length ? Store.num(y[i], 0) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    /** data/apps/drataro_<version>.apk */
    static Reply apk(String version) throws IOException {
        if (version == null || !version.matches("[0-9A-Za-z._-]+")) return null;
        File f = new File(DATA, "apps/drataro_" + version + ".apk");
        return f.isFile() ? new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath())) : null;
    }

    /** A small PNG for a line of text: its colour from the text, the text drawn where a font can show it. */
    static synchronized byte[] png(String text) {
        return images.computeIfAbsent(text, t -> {
            BufferedImage img = new BufferedImage(360, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((t.hashCode() & 0xff) / 255f, 0.25f, 0.95f));
            g.fillRect(0, 0, 360, 120);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(4, 4, 351, 111);
            try {
                for (String name : new String[]{"Noto Sans CJK SC", "WenQuanYi Zen Hei", "AR PL UMing CN", Font.SERIF}) {
                    Font f = new Font(name, Font.PLAIN, 18);
                    if (f.canDisplayUpTo(t) == -1) { g.setFont(f); g.drawString(t, 16, 66); break; }
                }
            } catch (Throwable e) { /* no fonts on this machine: the picture stays plain */ }
            g.dispose();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
            return o.toByteArray();
        });
    }
}

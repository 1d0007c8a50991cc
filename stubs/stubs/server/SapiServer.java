package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the app's server API ("SAPI"): a small working server, not the real one. It
 * speaks the JSON protocol that SapiHandler, SapiSyncHandler and the
 * media upload and download code use: {@code /sapi/<name>?action=<action>} (or
 * {@code /sapi/<name>/<action>}), Basic and OAuth-token login with a JSESSIONID cookie, media items
 * with resumable content upload ({@code /sapi/upload/<type>}) and downloads with Range
 * ({@code /sapi/download/<id>[/<size>]?t=<token>}), labels, sets, family, profile, devices and
 * activity reports, the client log ({@code /client-log}), an OAuth2 authorization-code flow
 * ({@code /oauth2/authorize}, {@code /oauth2/token}, {@code /oauth2/revoke}) and the SyncML 1.2
 * side of the calendar (any POST of {@code application/vnd.syncml+xml}). Billing answers
 * unpaid. It binds to the loopback address only and keeps everything in its data folder
 * ({@code db.json} plus the uploaded content), so a reopened folder keeps accounts and items.
 *
 * <p>Start: {@code java -cp <classes> stubs.server.SapiServer <port|0> <dataDir> [--add-user NAME PASSWORD]}.
 */
public class SapiServer {

    static final long SESSION_TTL = 30 * 60 * 1000L;
    static final long DEFAULT_QUOTA = 5L * 1024 * 1024 * 1024;
    static final String[][] TAGS = {{"picture", "pictures"}, {"video", "videos"}, {"audio", "audios"},
            {"file", "files"}, {"folder", "folders"}};
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dataDir;
    private final File contentDir;
    private final Map<String, Object> db;
    private final Map<String, Object[]> sessions = new HashMap<String, Object[]>();
    private final Map<String, String[]> oauthCodes = new HashMap<String, String[]>();
    private final SecureRandom random = new SecureRandom();

    /** Opens (or creates) the data folder and starts serving on 127.0.0.1:port (0 = a free port). */
    public SapiServer(int port, File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.dataDir = dataDir;
        this.contentDir = new File(dataDir, "content");
        contentDir.mkdirs();
        new File(dataDir, "logs").mkdirs();
        File f = new File(dataDir, "db.json");
        db = f.exists() ? M(Json.parse(new String(Files.readAllBytes(f.toPath()), UTF8))) : newDb();
        save();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Same as the constructor. */
    public static SapiServer start(int port, File dataDir) throws IOException {
        return new SapiServer(port, dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** scheme://host:port of this server, e.g. http://127.0.0.1:41234 . */
    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The links of the mails the server sent to an address (family invitations, shared sets), oldest first:
     * this stand-in keeps its mail instead of sending it.
     */
    public synchronized List<String> getMail(String address) {
        List<String> l = new ArrayList<String>();
        for (Object o : subList(db, "mail")) {
            if (address.equalsIgnoreCase(str(M(o).get("to")))) {
                l.add(str(M(o).get("link")));
            }
        }
        return l;
    }

    /** Adds an account, or sets the password of an existing one. */
    public synchronized void addUser(String name, String password) {
        Map<String, Object> u = M(sub(db, "users").get(name));
        if (u == null) {
            u = Json.obj("generic", Json.obj("userid", name), "phones", Json.list(), "properties", Json.obj(),
                    "roles", Json.list(), "quota", DEFAULT_QUOTA, "lastsyncs", Json.list(), "activities", Json.list());
            sub(db, "users").put(name, u);
        }
        String salt = token();
        u.put("salt", salt);
        u.put("password", sha(salt + password));
        save();
    }

    /** Sets the storage quota of an existing account, in bytes. */
    public synchronized void setQuota(String name, long bytes) {
        user(name).put("quota", bytes);
        save();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SapiServer <port|0> <dataDir> [--add-user NAME PASSWORD]");
            System.exit(2);
        }
        SapiServer s = new SapiServer(Integer.parseInt(args[0]), new File(args[1]));
        for (int k = 2; k + 2 < args.length && args[k].equals("--add-user"); k += 3) {
            s.addUser(args[k + 1], args[k + 2]);
        }
        System.out.println("SapiServer listening on " + s.getBaseUrl() + " data " + new File(args[1]).getAbsolutePath());
    }

    // ------------------------------------------------------------------ state

    private Map<String, Object> newDb() {
        Map<String, Object> sys = Json.obj("sapiversion", "15.5.0",
                "logininfo", Json.obj("loginfields", Json.list("username", "password")),
                "countries", Json.list(country("US", "United States", "001"), country("GB", "United Kingdom", "044"),
                        country("IT", "Italy", "039"), country("DE", "Germany", "049"), country("FR", "France", "033"),
                        country("ES", "Spain", "034"), country("JM", "Jamaica", "001")),
                "manufacturers", Json.list(Json.obj("id", 1L, "name", "android"), Json.obj("id", 2L, "name", "Samsung"),
                        Json.obj("id", 3L, "name", "Google")),
                "models", Json.list(Json.obj("id", 3482L, "manufacturerid", 1L, "name", "Android"),
                        Json.obj("id", 3483L, "manufacturerid", 2L, "name", "Galaxy"),
                        Json.obj("id", 3484L, "manufacturerid", 3L, "name", "Pixel")),
                "carriers", Json.list(Json.obj("id", 10019L, "name", "other", "countrya2", ""),
                        Json.obj("id", 10020L, "name", "Vodafone", "countrya2", "IT"),
                        Json.obj("id", 10021L, "name", "Digicel", "countrya2", "JM")));
        return Json.obj("nextid", 1L, "system", sys, "users", Json.obj(), "items", Json.obj(), "labels", Json.obj(),
                "sets", Json.obj(), "families", Json.obj(), "tokens", Json.obj(), "refresh", Json.obj());
    }

    private static Map<String, Object> country(String a2, String name, String prefix) {
        return Json.obj("countrya2", a2, "name", name, "phoneprefix", prefix);
    }

    private void save() {
        try {
            File tmp = new File(dataDir, "db.json.tmp");
            Files.write(tmp.toPath(), Json.write(db).getBytes(UTF8));
            Files.move(tmp.toPath(), new File(dataDir, "db.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String nextId() {
        long n = num(db.get("nextid"), 1);
        db.put("nextid", n + 1);
        return String.valueOf(n);
    }

    private String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static String sha(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean checkPassword(String name, String password) {
        Map<String, Object> u = user(name);
        return u != null && password != null && sha(str(u.get("salt")) + password).equals(u.get("password"));
    }

    private Map<String, Object> user(String name) {
        return name == null ? null : M(sub(db, "users").get(name));
    }

    // ------------------------------------------------------------------ small helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> M(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> L(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    static Map<String, Object> sub(Map<String, Object> m, String k) {
        Map<String, Object> s = M(m.get(k));
        if (s == null) {
            s = new LinkedHashMap<String, Object>();
            m.put(k, s);
        }
        return s;
    }

    static List<Object> subList(Map<String, Object> m, String k) {
        if (!(m.get(k) instanceof List)) {
            m.put(k, new ArrayList<Object>());
        }
        return L(m.get(k));
    }

    static String str(Object o) {
        if (o instanceof Double && ((Double) o) == Math.floor((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? null : String.valueOf(o);
    }

    static long num(Object o, long def) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? def : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static Map<String, Object> err(String code, String message) {
        return Json.obj("error", Json.obj("code", code, "message", message, "cause", message,
                "parameters", Json.list(Json.obj("param", message))));
    }

    static Map<String, Object> data(Object d) {
        return Json.obj("data", d);
    }

    static String tag(String type) {
        for (String[] t : TAGS) {
            if (t[0].equals(type)) {
                return t[1];
            }
        }
        return null;
    }

    /** Ends a call with a status and a JSON body. */
    static final class Http extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> body;

        Http(int status, Map<String, Object> body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** A parsed request. */
    final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final List<String> bare = new ArrayList<String>();
        final byte[] body;
        String user;
        String sessionId;
        private Map<String, Object> json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String p = ex.getRequestURI().getRawPath();
            int semi = p.indexOf(";jsessionid=");
            if (semi >= 0) {
                sessionId = p.substring(semi + 12);
                p = p.substring(0, semi);
            }
            path = dec(p);
            parseForm(ex.getRequestURI().getRawQuery(), params, bare);
            body = readAll(ex.getRequestBody());
        }

        String p(String k) {
            return params.get(k);
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }

        /** The JSON body, unwrapped from {"data":{...}} when so wrapped. */
        Map<String, Object> data() {
            if (json == null) {
                String t = new String(body, UTF8).trim();
                Object o = null;
                if (!t.isEmpty()) {
                    try {
                        o = Json.parse(t);
                    } catch (RuntimeException e) {
                        if (t.startsWith("{") || t.startsWith("[")) {
                            throw new Http(400, err("SAPI-400", "Malformed JSON body"));
                        }
                    }
                }
                json = M(o) == null ? new LinkedHashMap<String, Object>() : M(o);
                if (M(json.get("data")) != null) {
                    json = M(json.get("data"));
                }
            }
            return json;
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void parseForm(String q, Map<String, String> into, List<String> bare) {
        if (q == null) {
            return;
        }
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) {
                continue;
            }
            int e = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
                into.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
                if (e < 0 && bare != null) {
                    bare.add(k);
                }
            } catch (Exception ignored) {
                // a malformed pair is skipped
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static String[] basic(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), UTF8);
            int c = s.indexOf(':');
            return c < 0 ? null : new String[] {s.substring(0, c), s.substring(c + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, Object> json) throws IOException {
        json.put("responsetime", System.currentTimeMillis());
        send(ex, status, "application/json; charset=utf-8", Json.write(json).getBytes(UTF8));
    }

    // ------------------------------------------------------------------ dispatch

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            // Only the XML form of SyncML is taken. A body sent as application/vnd.syncml+wbxml,
            // the binary form SyncML also defines, falls through to the other routes and, off
            // /sapi/, gets a 404.
            if ("POST".equals(ex.getRequestMethod())
                    && String.valueOf(r.header("Content-Type")).startsWith("application/vnd.syncml+xml")) {
                syncml(r);
            } else if (r.path.startsWith("/sapi/download/")) {
                download(r);
            } else if (r.path.equals("/client-log")) {
                clientLog(r);
            } else if (r.path.startsWith("/oauth2/")) {
                oauth(r);
            } else if (r.path.startsWith("/set/")) {
                setPage(r);
            } else if (r.path.startsWith("/sapi/")) {
                Object out;
                synchronized (this) {
                    try {
                        out = sapi(r);
                    } finally {
                        save();
                    }
                }
                if (out instanceof byte[]) {
                    send(ex, 200, "application/octet-stream", (byte[]) out);
                } else {
                    sendJson(ex, 200, M(out));
                }
            } else if (!page(r)) {
                sendJson(ex, 404, err("SAPI-404", "Not found"));
            }
        } catch (Http h) {
            sendJson(ex, h.status, h.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, err("SAPI-500", String.valueOf(e)));
        }
    }

    /** The web pages the app's customization names, each a title and a line. */
    static final String[][] PAGES = {{"/terms", "Terms of service", "Using this server means accepting these terms."},
            {"/privacy", "Privacy policy", "This server keeps your data in its data folder and shares it with no one."},
            {"/dataplan", "Data plan", "This server has no data plans: uploads and downloads are not charged."},
            {"/help", "Help", "Ask the person who runs this server for help with your account."}};

    /** Sends the page at the request's path; false when there is none. */
    private boolean page(Req r) throws IOException {
        for (String[] p : PAGES) {
            if (p[0].equals(r.path)) {
                send(r.ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + p[1] + "</title></head><body><h1>"
                        + p[1] + "</h1><p>" + p[2] + "</p></body></html>").getBytes(UTF8));
                return true;
            }
        }
        return false;
    }

    private void authenticate(Req r) {
        List<String> cookies = r.ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    c = c.trim();
                    if (c.startsWith("JSESSIONID=")) {
                        r.sessionId = c.substring(11);
                    }
                }
            }
        }
        long now = System.currentTimeMillis();
        Object[] s = r.sessionId == null ? null : sessions.get(r.sessionId);
        if (s != null && now - (Long) s[1] < SESSION_TTL && user((String) s[0]) != null) {
            s[1] = now;
            r.user = (String) s[0];
        } else if (s != null) {
            sessions.remove(r.sessionId);
        }
        String[] b = basic(r.ex);
        if (r.user == null && b != null && checkPassword(b[0], b[1])) {
            r.user = b[0];
        }
    }

    private Map<String, Object> newSession(Req r, String name) {
        String id = token();
        sessions.put(id, new Object[] {name, System.currentTimeMillis()});
        r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        return data(Json.obj("jsessionid", id));
    }

    private Object sapi(Req r) throws IOException {
        authenticate(r);
        String name = r.path.substring(6);
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        String action = r.p("action");
        if (name.startsWith("upload/")) {
            return upload(r, name.substring(7).replaceAll("/save$", ""));
        }
        if (action == null && name.lastIndexOf('/') > 0) {
            action = name.substring(name.lastIndexOf('/') + 1);
            name = name.substring(0, name.lastIndexOf('/'));
        }
        if (action == null) {
            action = "";
        }
        boolean open = name.equals("login") || name.equals("login/oauth") || name.startsWith("system/")
                || name.equals("system") || name.equals("signup") || action.equals("signup");
        if (!open && r.user == null) {
            // A 401 from this stub carries no WWW-Authenticate header, although HTTP has every 401
            // response name a scheme there, such as Basic.
            throw new Http(401, err("SEC-1002", "Invalid or expired session"));
        }
        if (name.equals("signup") || action.equals("signup")) {
            return signup(r);
        }
        if (name.startsWith("media/") && tag(name.substring(6)) != null) {
            return media(r, name.substring(6), action);
        }
        if (name.equals("folder")) {
            return media(r, "folder", action);
        }
        Map<String, Object> u = user(r.user);
        String call = name + " " + action;
        if (name.equals("system/information") && action.equals("get")) {
            Map<String, Object> sys = M(db.get("system"));
            return Json.obj("sapiversion", sys.get("sapiversion"), "logininfo", sys.get("logininfo"));
        } else if (name.startsWith("system/") && action.equals("get")) {
            return systemList(r, name.substring(7));
        } else if (call.equals("login login")) {
            String[] b = basic(r.ex);
            if (b == null) {
                b = new String[] {r.p("login"), r.p("password")};
            }
            if (!checkPassword(b[0], b[1])) {
                throw new Http(401, err("SEC-1001", "Invalid credentials"));
            }
            return newSession(r, b[0]);
        } else if (call.equals("login logout")) {
            sessions.remove(r.sessionId);
            return Json.obj("success", "true");
        } else if (name.equals("login/oauth") && (action.equals("login") || action.equals("logout"))) {
            String at = null;
            try {
                Map<String, Object> k = M(Json.parse(new String(Base64.getDecoder().decode(r.p("key")), UTF8)));
                at = str((M(k.get("data")) != null ? M(k.get("data")) : k).get("accesstoken"));
            } catch (RuntimeException e) {
                throw new Http(400, err("SEC-1003", "Malformed key"));
            }
            Map<String, Object> t = M(sub(db, "tokens").get(at));
            boolean valid = t != null && num(t.get("expires"), 0) > System.currentTimeMillis();
            if (action.equals("logout")) {
                sub(db, "tokens").remove(at);
                sessions.remove(r.sessionId);
                return Json.obj("success", "true");
            }
            if (!valid || user(str(t.get("user"))) == null) {
                throw new Http(401, err("SEC-1001", "Invalid or expired access token"));
            }
            return newSession(r, str(t.get("user")));
        } else if (name.startsWith("profile")) {
            return profile(r, u, name, action);
        } else if (name.startsWith("family")) {
            return family(r, u, name, action);
        } else if (name.equals("media")) {
            return mediaGeneral(r, u, action);
        } else if (name.equals("label")) {
            return label(r, action);
        } else if (call.equals("media/set save")) {
            return saveSet(r);
        } else if (call.equals("activity save")) {
            Map<String, Object> d = r.data();
            List<Object> acts = subList(u, "activities");
            acts.add(d);
            while (acts.size() > 100) {
                acts.remove(0);
            }
            for (Object a : L(d.get("activities"))) {
                lastSync(u, str(d.get("deviceid")), str(M(a).get("source")), devName(r),
                        num(d.get("endtime"), System.currentTimeMillis()));
            }
            return data(Json.obj("success", "true"));
        } else if (name.startsWith("externalservice")) {
            return externalService(r, u, name, action);
        } else if (name.startsWith("subscription")) {
            if (call.equals("subscription/plan get")) {
                // The plans offered: the free one every account has, and a paid one that no
                // payment here can activate.
                List<Object> plans = new ArrayList<Object>();
                for (Object o : Json.list(
                        Json.obj("name", "free", "displayname", "Free", "description", "Free storage",
                                "activateable", true, "price", "0", "quota", String.valueOf(DEFAULT_QUOTA),
                                "period", "forever", "default", true),
                        Json.obj("name", "premium", "displayname", "Premium", "description", "More storage",
                                "activateable", true, "price", "4.99", "currency", "EUR", "period", "month",
                                "default", false))) {
                    if (r.p("name") == null || r.p("name").equals(M(o).get("name"))) {
                        plans.add(o);
                    }
                }
                return data(Json.obj("plans", plans));
            }
            if (call.equals("subscription save")) {
                throw new Http(402, err("PAY-1001", "Payment required"));
            }
            if (call.equals("subscription get") || call.equals("subscription cancel")) {
                return err("SUB-1002", "No subscription");
            }
        }
        throw new Http(404, err("SAPI-404", "Unknown call " + name + " " + action));
    }

    private Map<String, Object> systemList(Req r, String what) {
        Map<String, Object> sys = M(db.get("system"));
        String key = what.equals("country") ? "countries" : what + "s";
        if (!sys.containsKey(key)) {
            throw new Http(404, err("SAPI-404", "Unknown call system/" + what));
        }
        List<Object> out = new ArrayList<Object>();
        for (Object o : L(sys.get(key))) {
            Map<String, Object> e = M(o);
            if (what.equals("model") && r.p("manufacturerid") != null
                    && !r.p("manufacturerid").equals(str(e.get("manufacturerid")))) {
                continue;
            }
            if (what.equals("carrier") && r.p("countryid") != null && !"".equals(e.get("countrya2"))
                    && !r.p("countryid").equalsIgnoreCase(str(e.get("countrya2")))) {
                continue;
            }
            out.add(e);
        }
        return data(Json.obj(key, out));
    }

    private Map<String, Object> signup(Req r) {
        Map<String, Object> user = M(r.data().get("user"));
        Map<String, Object> g = user == null ? null : M(user.get("generic"));
        String name = g != null ? str(g.get("userid") != null ? g.get("userid") : g.get("username")) : r.p("login");
        String pw = g != null ? str(g.get("password")) : r.p("password");
        if (name == null || name.isEmpty() || pw == null || pw.isEmpty()) {
            return err("PRO-1100", "User name and password are required");
        }
        if (user(name) != null) {
            return err("PRO-1101", "User already exists: " + name);
        }
        addUser(name, pw);
        Map<String, Object> gen = sub(user(name), "generic");
        for (String k : new String[] {"firstname", "lastname", "useremail", "timezone", "l10n"}) {
            if (g != null && g.get(k) != null) {
                gen.put(k, str(g.get(k)));
            }
        }
        Map<String, Object> phone = user == null ? null : M(user.get("phone"));
        if (phone != null) {
            addPhone(user(name), phone);
        }
        return data(Json.obj("user", Json.obj("generic", gen)));
    }

    // ------------------------------------------------------------------ profile

    private String devName(Req r) {
        String n = r.header("X-devicename");
        try {
            return n == null ? "" : new String(Base64.getDecoder().decode(n), UTF8);
        } catch (IllegalArgumentException e) {
            return n;
        }
    }

    private void lastSync(Map<String, Object> u, String deviceId, String source, String desc, long end) {
        if (deviceId == null || source == null) {
            return;
        }
        List<Object> l = subList(u, "lastsyncs");
        for (Object o : l) {
            if (deviceId.equals(M(o).get("deviceid")) && source.equals(M(o).get("syncsource"))) {
                M(o).put("endsync", end);
                M(o).put("devicedescription", desc);
                return;
            }
        }
        l.add(Json.obj("deviceid", deviceId, "syncsource", source, "linkstatus", "L", "devicedescription", desc,
                "endsync", end));
    }

    private Map<String, Object> addPhone(Map<String, Object> u, Map<String, Object> phone) {
        Map<String, Object> p = Json.obj("deviceid", nextId(), "phonenumber", str(phone.get("phonenumber")),
                "modelid", str(phone.get("modelid")), "carrierid", str(phone.get("carrierid")),
                "countrya2", str(phone.get("countrya2")), "active", "true", "converttmz", "true");
        // A field with no value is left out, not sent as null
        p.values().removeAll(Collections.singleton(null));
        subList(u, "phones").add(p);
        return p;
    }

    private Object profile(Req r, Map<String, Object> u, String name, String action) throws IOException {
        String call = name + " " + action;
        Map<String, Object> d = r.data();
        Map<String, Object> props = sub(u, "properties");
        if (call.equals("profile get")) {
            return data(Json.obj("user", Json.obj("generic", sub(u, "generic"), "phones", subList(u, "phones"))));
        } else if (call.equals("profile get-last-sync")) {
            return data(Json.obj("lastsynchronizations", subList(u, "lastsyncs")));
        } else if (call.equals("profile/generic update")) {
            Map<String, Object> g = M(M(d.get("user")) == null ? null : M(d.get("user")).get("generic"));
            if (g == null) {
                return err("PRO-1100", "Missing user.generic");
            }
            for (String k : new String[] {"firstname", "lastname", "useremail", "timezone", "l10n"}) {
                if (g.containsKey(k)) {
                    sub(u, "generic").put(k, str(g.get(k)));
                }
            }
            return data(Json.obj("user", Json.obj("generic", sub(u, "generic"))));
        } else if (name.equals("profile/device") && (action.equals("add") || action.equals("update"))) {
            Map<String, Object> ph = M(M(d.get("user")) == null ? null : M(d.get("user")).get("phone"));
            if (ph == null) {
                return err("PRO-1100", "Missing user.phone");
            }
            if (action.equals("add")) {
                return data(Json.obj("user", Json.obj("phone", addPhone(u, ph))));
            }
            for (Object o : subList(u, "phones")) {
                if (str(M(o).get("deviceid")).equals(r.p("deviceid"))) {
                    M(o).put("phonenumber", str(ph.get("phonenumber")));
                    return data(Json.obj("user", Json.obj("phone", o)));
                }
            }
            return err("PRO-1001", "Unknown device " + r.p("deviceid"));
        } else if (call.equals("profile/role get")) {
            return data(Json.obj("roles", subList(u, "roles")));
        } else if (call.equals("profile/photo photosave")) {
            byte[] img = multipartPart(r.body, r.header("Content-Type"), "input_photo_0");
            if (img == null || img.length == 0) {
                return err("PRO-1120", "No picture sent");
            }
            Files.write(new File(dataDir, "photo-" + sha(r.user) + ".jpg").toPath(), img);
            return data(Json.obj("success", "true"));
        } else if (call.equals("profile/photo photodownload")) {
            String who = r.p("familymember") == null ? r.user : r.p("familymember");
            Map<String, Object> fam = familyOf(r.user);
            if (!who.equals(r.user) && (fam == null || !L(fam.get("members")).contains(who))) {
                return err("PRO-1121", "Not a member of your family: " + who);
            }
            File f = new File(dataDir, "photo-" + sha(who) + ".jpg");
            if (!f.exists()) {
                return err("PRO-1122", "No profile picture");
            }
            return Files.readAllBytes(f.toPath());
        } else if (name.equals("profile/properties")) {
            if (action.equals("get")) {
                List<Object> out = new ArrayList<Object>();
                List<Object> wanted = d.containsKey("properties") ? L(d.get("properties")) : null;
                for (Map.Entry<String, Object> e : props.entrySet()) {
                    if (wanted == null || wanted.contains(e.getKey())) {
                        out.add(Json.obj("name", e.getKey(), "value", e.getValue()));
                    }
                }
                return data(Json.obj("properties", out));
            } else if (action.equals("set")) {
                for (Object o : L(d.get("properties"))) {
                    props.put(str(M(o).get("name")), str(M(o).get("value")));
                }
                return data(Json.obj("success", "true"));
            } else if (action.equals("remove")) {
                for (Object o : L(d.get("properties"))) {
                    props.remove(str(o));
                }
                return data(Json.obj("success", "true"));
            } else if (action.equals("removeall")) {
                props.clear();
                return data(Json.obj("success", "true"));
            }
        } else if (call.equals("profile/ssoid get")) {
            long exp = System.currentTimeMillis() + 15 * 60 * 1000L;
            u.put("sso", Json.obj("ssoid", token(), "expirationtime", exp));
            return data(Json.obj("sso", u.get("sso")));
        }
        throw new Http(404, err("SAPI-404", "Unknown call " + call));
    }

    static byte[] multipartPart(byte[] body, String contentType, String field) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return body;
        }
        // The boundary parameter is looked up in lower case only, and a part is matched only when
        // its header quotes the name, as name="input_photo_0". MIME allows both another case and
        // an unquoted name, and such a part is not found, so the first part is taken instead.
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, LATIN1);
        byte[] first = null;
        int pos = text.indexOf(boundary);
        while (pos >= 0) {
            int hs = pos + boundary.length();
            int he = text.indexOf("\r\n\r\n", hs);
            int next = he < 0 ? -1 : text.indexOf("\r\n" + boundary, he + 4);
            if (text.startsWith("--", hs) || next < 0) {
                break;
            }
            byte[] part = Arrays.copyOfRange(body, he + 4, next);
            if (text.substring(hs, he).contains("name=\"" + field + "\"")) {
                return part;
            }
            first = first == null ? part : first;
            pos = next + 2;
        }
        return first;
    }

    // ------------------------------------------------------------------ media

    private Map<String, Object> item(String id) {
        return id == null ? null : M(sub(db, "items").get(id));
    }

    private static boolean live(Map<String, Object> it) {
        return Boolean.TRUE.equals(it.get("complete")) && num(it.get("deletedat"), 0) == 0;
    }

    private long used(String user, boolean trashOnly) {
        long n = 0;
        for (Object o : sub(db, "items").values()) {
            Map<String, Object> it = M(o);
            if (user.equals(it.get("owner")) && !Boolean.TRUE.equals(it.get("purged"))
                    && (!trashOnly || Boolean.TRUE.equals(it.get("softdeleted")))) {
                n += num(it.get("size"), 0);
            }
        }
        return n;
    }

    private long free(String user) {
        return num(user(user).get("quota"), DEFAULT_QUOTA) - used(user, false);
    }

    /** Whether the user may see the item: their own (not purged) or shared in their family. */
    private boolean visible(String user, Map<String, Object> it) {
        if (Boolean.TRUE.equals(it.get("purged"))) {
            return false;
        }
        return user.equals(it.get("owner")) || familyShared(user, it);
    }

    private boolean familyShared(String user, Map<String, Object> it) {
        Map<String, Object> fam = familyOf(user);
        return fam != null && Boolean.TRUE.equals(it.get("shared")) && live(it)
                && L(fam.get("members")).contains(it.get("owner"));
    }

    private List<Map<String, Object>> sorted(List<Map<String, Object>> l) {
        Collections.sort(l, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(date(b), date(a));
            }
        });
        return l;
    }

    private static long date(Map<String, Object> it) {
        Map<String, Object> m = M(it.get("meta"));
        return num(m.get("date"), num(m.get("creationdate"), num(it.get("availableat"), 0)));
    }

    private List<Map<String, Object>> timeline(String user, String type) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Object o : sub(db, "items").values()) {
            Map<String, Object> it = M(o);
            boolean mine = "family".equals(type) ? familyShared(user, it)
                    : user.equals(it.get("owner")) && live(it) && (type == null ? !"folder".equals(it.get("mediatype"))
                    : type.equals(it.get("mediatype")));
            if (mine) {
                l.add(it);
            }
        }
        return sorted(l);
    }

    private static List<Object> ids(List<Map<String, Object>> items) {
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> it : items) {
            l.add(it.get("id"));
        }
        return l;
    }

    private List<Object> json(List<Map<String, Object>> items) {
        List<Object> l = new ArrayList<Object>();
        for (Map<String, Object> it : items) {
            l.add(itemJson(it));
        }
        return l;
    }

    private Map<String, Object> itemJson(Map<String, Object> it) {
        Map<String, Object> j = new LinkedHashMap<String, Object>(M(it.get("meta")));
        String id = str(it.get("id"));
        String type = str(it.get("mediatype"));
        j.put("id", id);
        j.put("mediatype", type);
        j.put("userid", it.get("owner"));
        j.put("lastupdate", it.get("lastupdate"));
        if (type.equals("folder")) {
            j.put("status", "U");
            return j;
        }
        String dl = "/sapi/download/" + id;
        String t = "?t=" + it.get("token");
        j.put("size", it.get("size"));
        j.put("status", Boolean.TRUE.equals(it.get("complete")) ? "U" : "");
        j.put("etag", it.get("etag") == null ? "" : it.get("etag"));
        j.put("url", dl + t);
        if (type.equals("video") || type.equals("audio")) {
            j.put("playbackurl", dl + t);
            j.put("playbackcontenttype", str(j.get("contenttype")));
        }
        j.put("shared", Boolean.TRUE.equals(it.get("shared")));
        if (Boolean.TRUE.equals(it.get("shared"))) {
            j.put("postingdate", it.get("sharedat"));
        }
        j.put("folder", j.get("folder") == null ? "" : str(j.get("folder")));
        j.put("origin", Json.obj("name", it.get("origin") == null ? "omh" : it.get("origin")));
        long w = num(it.get("w"), 0);
        long h = num(it.get("h"), 0);
        List<Object> thumbs = new ArrayList<Object>();
        for (int size : new int[] {160, 1024}) {
            double f = w > 0 && h > 0 ? Math.min(1.0, size / (double) Math.max(w, h)) : 0;
            thumbs.add(Json.obj("size", String.valueOf(size), "url", dl + "/" + size + t, "etag", j.get("etag"),
                    "w", f > 0 ? Math.max(1, Math.round(w * f)) : (long) size,
                    "h", f > 0 ? Math.max(1, Math.round(h * f)) : (long) size));
        }
        j.put("thumbnails", thumbs);
        Map<String, Object> md = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : (M(j.get("metadata")) == null ? Json.obj() : M(j.get("metadata"))).entrySet()) {
            md.put(e.getKey(), e.getValue() == null ? "" : str(e.getValue()));
        }
        j.put("metadata", md);
        j.put("exif", w > 0 ? Json.obj("Exif Image Width", String.valueOf(w), "Exif Image Length", String.valueOf(h))
                : Json.obj());
        j.put("exported", M(it.get("exported")) == null ? Json.obj() : it.get("exported"));
        List<Object> labels = new ArrayList<Object>();
        for (Object o : sub(db, "labels").values()) {
            Map<String, Object> lb = M(o);
            if (L(lb.get("items")).contains(num(id, -1))) {
                labels.add(Json.obj("labelid", str(lb.get("labelid")), "name", lb.get("name"),
                        "setid", lb.get("setid"), "origin", lb.get("origin")));
            }
        }
        j.put("labels", labels);
        return j;
    }

    private Object media(Req r, String type, String action) {
        Map<String, Object> d = r.data();
        String tag = tag(type);
        if (action.equals("get")) {
            List<Map<String, Object>> l = timeline(r.user, type);
            if (d.containsKey("ids")) {
                l.retainAll(byIds(r.user, L(d.get("ids"))));
            }
            return data("true".equals(r.p("onlyid")) ? Json.obj("ids", ids(l)) : Json.obj(tag, json(l)));
        } else if (action.equals("count")) {
            int n = 0;
            for (Object o : sub(db, "items").values()) {
                Map<String, Object> it = M(o);
                if (r.user.equals(it.get("owner")) && type.equals(it.get("mediatype")) && ("true".equals(r.p("onlysoftdelete"))
                        ? Boolean.TRUE.equals(it.get("softdeleted")) && !Boolean.TRUE.equals(it.get("purged")) : live(it))) {
                    n++;
                }
            }
            return data(Json.obj("success", "true", "count", n));
        } else if (action.equals("save")) {
            Map<String, Object> m = M(d.get(type)) != null ? M(d.get(type)) : M(d.get(tag)) != null ? M(d.get(tag)) : d;
            return saveMetadata(r, type, m);
        } else if (action.equals("delete")) {
            List<Object> gone = new ArrayList<Object>();
            boolean soft = "true".equals(r.p("softdelete"));
            for (Object g : L(d.get(tag))) {
                Map<String, Object> it = item(str(g));
                if (it == null || !r.user.equals(it.get("owner"))) {
                    return err("MED-1002", "Item not found: " + g);
                }
                if (num(it.get("deletedat"), 0) == 0) {
                    it.put("deletedat", System.currentTimeMillis());
                }
                if (soft && !Boolean.TRUE.equals(it.get("purged"))) {
                    it.put("softdeleted", true);
                } else {
                    purge(it);
                }
                gone.add(str(g));
            }
            return Json.obj("success", "true", "data", Json.obj(tag, gone));
        } else if (action.equals("export")) {
            return export(r, d);
        }
        throw new Http(404, err("SAPI-404", "Unknown call media/" + type + " " + action));
    }

    private List<Map<String, Object>> byIds(String user, List<Object> ids) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Object id : ids) {
            Map<String, Object> it = item(str(id));
            if (it != null && visible(user, it)) {
                l.add(it);
            }
        }
        return l;
    }

    private void purge(Map<String, Object> it) {
        it.put("purged", true);
        it.put("softdeleted", false);
        it.put("complete", false);
        for (File f : contentFiles(str(it.get("id")))) {
            f.delete();
        }
        for (Object o : sub(db, "labels").values()) {
            L(M(o).get("items")).remove(Long.valueOf(num(it.get("id"), -1)));
        }
    }

    private File[] contentFiles(String id) {
        return new File[] {new File(contentDir, id), new File(contentDir, id + ".160.jpg"),
                new File(contentDir, id + ".1024.jpg")};
    }

    private Map<String, Object> saveMetadata(Req r, String type, Map<String, Object> m) {
        long now = System.currentTimeMillis();
        Map<String, Object> meta = new LinkedHashMap<String, Object>(m);
        for (String k : new String[] {"id", "userid", "url", "playbackurl", "thumbnails", "status", "etag", "labels",
                "shared", "mediatype", "exif", "exported", "origin", "size", "lastupdate"}) {
            meta.remove(k);
        }
        Map<String, Object> it = item(str(m.get("id")));
        if (m.get("id") != null) {
            if (it == null || !r.user.equals(it.get("owner")) || num(it.get("deletedat"), 0) != 0) {
                return err("MED-1002", "Item not found: " + m.get("id"));
            }
            M(it.get("meta")).putAll(meta);
        } else {
            long size = num(m.get("size"), 0);
            for (Object x : sub(db, "items").values()) {
                Map<String, Object> o = M(x);
                Map<String, Object> om = M(o.get("meta"));
                if (!type.equals("folder") && r.user.equals(o.get("owner")) && type.equals(o.get("mediatype"))
                        && num(o.get("deletedat"), 0) == 0 && str(m.get("name")) != null
                        && str(m.get("name")).equals(om.get("name")) && size == num(o.get("size"), -1)
                        && num(m.get("date"), -1) == num(om.get("date"), -2)) {
                    return data(Json.obj("id", o.get("id"), "lastupdate", o.get("lastupdate"),
                            "status", Boolean.TRUE.equals(o.get("complete")) ? "U" : ""));
                }
            }
            if (size > free(r.user)) {
                return err("MED-1007", "Storage limit reached");
            }
            it = Json.obj("id", nextId(), "owner", r.user, "mediatype", type, "meta", meta, "size", size,
                    "token", token(), "complete", type.equals("folder"), "availableat", type.equals("folder") ? now : 0L,
                    "deletedat", 0L);
            sub(db, "items").put(str(it.get("id")), it);
        }
        it.put("lastupdate", now);
        lastSync(user(r.user), r.header("X-deviceid"), "sapi", devName(r), now);
        return data(Json.obj("id", it.get("id"), "lastupdate", now,
                "status", Boolean.TRUE.equals(it.get("complete")) ? "U" : ""));
    }

    private Object upload(Req r, String type) throws IOException {
        if (r.user == null) {
            throw new Http(401, err("SEC-1002", "Invalid or expired session"));
        }
        Map<String, Object> it = item(r.p("id"));
        if (it == null || !r.user.equals(it.get("owner")) || num(it.get("deletedat"), 0) != 0) {
            return err("MED-1002", "Item not found: " + r.p("id"));
        }
        File f = new File(contentDir, str(it.get("id")));
        long have = f.exists() ? f.length() : 0;
        long start = 0;
        long total = num(r.header("x-gallavio-file-size"), -1);
        String cr = r.header("Content-Range");
        Matcher m = cr == null ? null : Pattern.compile("bytes\\s+(?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(cr);
        if (m != null && m.find()) {
            start = m.group(1) == null ? -1 : Long.parseLong(m.group(1));
            total = m.group(2).equals("*") ? total : Long.parseLong(m.group(2));
        }
        if (start > have) {
            return partial(r, it, have);
        }
        // The quota is checked before the bytes are kept: refused content is not stored
        long len = start >= 0 ? start + r.body.length : have;
        if (total < 0) {
            total = cr == null ? len : num(it.get("size"), len);
        }
        if (used(r.user, false) - num(it.get("size"), 0) + Math.max(total, len) > num(user(r.user).get("quota"), DEFAULT_QUOTA)) {
            return err("MED-1007", "Storage limit reached");
        }
        if (start >= 0) {
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            try {
                raf.setLength(start);
                raf.seek(start);
                raf.write(r.body);
            } finally {
                raf.close();
            }
        }
        if (len < total) {
            return partial(r, it, len);
        }
        long now = System.currentTimeMillis();
        it.put("size", len);
        it.put("complete", true);
        it.put("lastupdate", now);
        if (num(it.get("availableat"), 0) == 0) {
            it.put("availableat", now);
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            it.put("etag", new java.math.BigInteger(1, md5.digest(Files.readAllBytes(f.toPath()))).toString(16));
        } catch (Exception e) {
            it.put("etag", String.valueOf(now));
        }
        it.remove("w");
        it.remove("h");
        if (type.equals("picture") || "picture".equals(it.get("mediatype"))) {
            try {
                BufferedImage img = ImageIO.read(f);
                if (img != null) {
                    it.put("w", (long) img.getWidth());
                    it.put("h", (long) img.getHeight());
                }
            } catch (Exception ignored) {
                // not an image the JDK reads: thumbnails are the bytes themselves
            }
        }
        new File(contentDir, it.get("id") + ".160.jpg").delete();
        new File(contentDir, it.get("id") + ".1024.jpg").delete();
        lastSync(user(r.user), r.header("X-deviceid"), "sapi", devName(r), now);
        return Json.obj("success", "Item uploaded", "data", Json.obj("id", it.get("id"), "status", "U"));
    }

    private Object partial(Req r, Map<String, Object> it, long have) throws IOException {
        if (have > 0) {
            // An incomplete upload gets a 206 and a Range response header giving the bytes held.
            // HTTP defines 206 as the answer to a ranged GET and Range as a request header.
            r.ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
        }
        Map<String, Object> j = data(Json.obj("id", it.get("id"), "received", have));
        throw new Http(206, j);
    }

    private Object mediaGeneral(Req r, Map<String, Object> u, String action) throws IOException {
        Map<String, Object> d = r.data();
        if (action.equals("get")) {
            return data(Json.obj("media", json(byIds(r.user, L(d.get("ids"))))));
        } else if (action.equals("count")) {
            return data(Json.obj("success", "true", "count", timeline(r.user, null).size()));
        } else if (action.equals("get-storage-space")) {
            long quota = num(u.get("quota"), DEFAULT_QUOTA);
            return data(Json.obj("quota", quota, "free", Math.max(0, quota - used(r.user, false)),
                    "softdeleted", used(r.user, true)));
        } else if (action.equals("emptytrash")) {
            for (Object o : sub(db, "items").values()) {
                if (r.user.equals(M(o).get("owner")) && Boolean.TRUE.equals(M(o).get("softdeleted"))) {
                    purge(M(o));
                }
            }
            return data(Json.obj("success", "true"));
        } else if (action.equals("import")) {
            return importItems(r, Json.list(r.p("id")), r.p("folderid"));
        } else if (action.equals("get-changes")) {
            String type = r.p("type");
            long from = num(r.p("from"), 0);
            List<Object> added = new ArrayList<Object>();
            List<Object> updated = new ArrayList<Object>();
            List<Object> deleted = new ArrayList<Object>();
            boolean fam = "family".equals(type);
            for (Object o : sub(db, "items").values()) {
                Map<String, Object> it = M(o);
                long in;
                long out;
                boolean now;
                if (fam) {
                    Map<String, Object> f = familyOf(r.user);
                    if (f == null || !L(f.get("members")).contains(it.get("owner")) || num(it.get("sharedat"), 0) == 0) {
                        continue;
                    }
                    now = familyShared(r.user, it);
                    in = num(it.get("sharedat"), 0);
                    out = Math.max(num(it.get("unsharedat"), 0), num(it.get("deletedat"), 0));
                } else {
                    if (!r.user.equals(it.get("owner")) || (type != null && !type.equals(it.get("mediatype")))) {
                        continue;
                    }
                    now = live(it);
                    in = num(it.get("availableat"), 0);
                    out = num(it.get("deletedat"), 0);
                }
                if (now && in > from) {
                    added.add(it.get("id"));
                } else if (now && num(it.get("lastupdate"), 0) > from) {
                    updated.add(it.get("id"));
                } else if (!now && in > 0 && in <= from && out > from) {
                    deleted.add(it.get("id"));
                }
            }
            // The services whose connection changed since "from" (their import ends at once)
            List<Object> services = new ArrayList<Object>();
            for (Map.Entry<String, Object> c : sub(u, "connections").entrySet()) {
                if ("true".equals(r.p("externalservices")) && num(M(c.getValue()).get("changedat"), 0) > from) {
                    services.add(c.getKey());
                }
            }
            return data(Json.obj("added", added, "updated", updated, "deleted", deleted,
                    "externalservices", services));
        }
        throw new Http(404, err("SAPI-404", "Unknown call media " + action));
    }

    private Map<String, Object> importItems(Req r, List<Object> ids, String folder) throws IOException {
        List<Object> made = new ArrayList<Object>();
        for (Object id : ids) {
            Map<String, Object> src = item(str(id));
            if (src == null || !live(src) || !visible(r.user, src)) {
                return err("MED-1002", "Item not found: " + id);
            }
            if (num(src.get("size"), 0) > free(r.user)) {
                return err("MED-1007", "Storage limit reached");
            }
            Map<String, Object> meta = new LinkedHashMap<String, Object>(M(src.get("meta")));
            if (folder != null) {
                meta.put("folder", folder);
            }
            made.add(copy(src, r.user, meta).get("id"));
        }
        return data(Json.obj("success", "true", "id", made.isEmpty() ? null : made.get(0), "ids", made));
    }

    /** A new item of the user with the item's content and the given metadata. */
    private Map<String, Object> copy(Map<String, Object> src, String user, Map<String, Object> meta) throws IOException {
        long now = System.currentTimeMillis();
        Map<String, Object> copy = new LinkedHashMap<String, Object>(src);
        copy.putAll(Json.obj("id", nextId(), "owner", user, "meta", meta, "token", token(), "shared", false,
                "sharedat", 0L, "unsharedat", 0L, "availableat", now, "lastupdate", now));
        Files.copy(new File(contentDir, str(src.get("id"))).toPath(),
                new File(contentDir, str(copy.get("id"))).toPath(), StandardCopyOption.REPLACE_EXISTING);
        sub(db, "items").put(str(copy.get("id")), copy);
        return copy;
    }

    /**
     * The import of a service: what the user exported to it comes back, once, as items of the
     * user whose origin is the service.
     */
    private void importFrom(String user, Map<String, Object> connection, String service) throws IOException {
        List<Object> imported = subList(connection, "imported");
        for (Object o : new ArrayList<Object>(sub(db, "items").values())) {
            Map<String, Object> it = M(o);
            if (user.equals(it.get("owner")) && live(it) && M(it.get("exported")) != null
                    && M(it.get("exported")).containsKey(service) && !imported.contains(it.get("id"))) {
                Map<String, Object> copy = copy(it, user, new LinkedHashMap<String, Object>(M(it.get("meta"))));
                copy.put("origin", service);
                copy.put("exported", Json.obj());
                imported.add(it.get("id"));
            }
        }
    }

    // ------------------------------------------------------------------ labels and sets

    private Map<String, Object> label(Req r, String action) {
        Map<String, Object> d = r.data();
        Map<String, Object> labels = sub(db, "labels");
        Map<String, Object> lb = M(labels.get(str(d.get("labelid"))));
        if (lb != null && !r.user.equals(lb.get("owner"))) {
            lb = null;
        }
        if (action.equals("get")) {
            List<Object> out = new ArrayList<Object>();
            List<Object> wanted = d.containsKey("labelids") ? L(d.get("labelids")) : null;
            for (Object o : labels.values()) {
                Map<String, Object> l = M(o);
                boolean match = r.user.equals(l.get("owner"))
                        && (wanted == null ? (r.p("origin") == null || r.p("origin").equals(l.get("origin")))
                        && (r.p("type") == null || r.p("type").equals(l.get("type")))
                        : wanted.contains(l.get("labelid")));
                if (match) {
                    out.add(Json.obj("labelid", l.get("labelid"), "name", l.get("name"), "items", l.get("items"),
                            "setid", l.get("setid"), "origin", l.get("origin"), "type", l.get("type")));
                }
            }
            return data(Json.obj("labels", out));
        }
        if (action.equals("save")) {
            String name = str(d.get("name"));
            if (name == null || name.isEmpty()) {
                return err("LAB-1001", "A label needs a name");
            }
            for (Object o : labels.values()) {
                if (r.user.equals(M(o).get("owner")) && name.equals(M(o).get("name"))
                        && String.valueOf(d.get("type")).equals(str(M(o).get("type")))) {
                    lb = M(o);
                }
            }
            if (lb == null) {
                String id = nextId();
                lb = Json.obj("labelid", Long.valueOf(id), "name", name, "type", str(d.get("type")), "owner", r.user,
                        "items", Json.list(), "setid", -1L, "origin", "omh");
                labels.put(id, lb);
            }
            action = "add-item";
        }
        if (lb == null) {
            return err("LAB-1002", "Label not found: " + d.get("labelid"));
        }
        if (action.equals("add-item") || action.equals("remove-item")) {
            List<Object> items = L(lb.get("items"));
            for (Object g : L(d.get("items"))) {
                Map<String, Object> it = item(str(g));
                if (it == null || !r.user.equals(it.get("owner"))) {
                    return err("MED-1002", "Item not found: " + g);
                }
                Long n = Long.valueOf(num(g, -1));
                items.remove(n);
                if (action.equals("add-item")) {
                    items.add(n);
                }
                it.put("lastupdate", System.currentTimeMillis());
            }
            return data(Json.obj("labelid", lb.get("labelid")));
        } else if (action.equals("remove-from-sets")) {
            sub(db, "sets").remove(str(lb.get("setid")));
            lb.put("setid", -1L);
            return data(Json.obj("labelid", lb.get("labelid")));
        }
        throw new Http(404, err("SAPI-404", "Unknown call label " + action));
    }

    private Map<String, Object> saveSet(Req r) {
        Map<String, Object> s = M(r.data().get("set"));
        if (s == null) {
            return err("SET-1001", "Missing set");
        }
        String id = nextId();
        Map<String, Object> set = Json.obj("id", id, "owner", r.user, "description", str(s.get("description")),
                "type", str(s.get("type")), "items", L(s.get("items")), "token", token());
        if (s.get("labelid") != null) {
            Map<String, Object> lb = M(sub(db, "labels").get(str(s.get("labelid"))));
            if (lb == null || !r.user.equals(lb.get("owner"))) {
                return err("LAB-1002", "Label not found: " + s.get("labelid"));
            }
            lb.put("setid", Long.valueOf(id));
            set.put("labelid", lb.get("labelid"));
        }
        sub(db, "sets").put(id, set);
        String host = r.header("Host") == null ? getBaseUrl() : "http://" + r.header("Host");
        return Json.obj("success", "true", "url", host + "/set/" + set.get("token"), "id", id);
    }

    private void setPage(Req r) throws IOException {
        StringBuilder h = new StringBuilder("<html><body>");
        synchronized (this) {
            Map<String, Object> set = null;
            for (Object o : sub(db, "sets").values()) {
                if (r.path.equals("/set/" + M(o).get("token"))) {
                    set = M(o);
                }
            }
            if (set == null) {
                throw new Http(404, err("SET-1002", "No such set"));
            }
            List<Object> ids = L(set.get("items"));
            Map<String, Object> lb = M(sub(db, "labels").get(str(set.get("labelid"))));
            if (lb != null) {
                ids = L(lb.get("items"));
            }
            h.append("<h1>").append(esc(str(set.get("description")))).append("</h1><ul>");
            for (Object id : ids) {
                Map<String, Object> it = item(str(id));
                if (it != null && live(it)) {
                    h.append("<li><a href=\"/sapi/download/").append(it.get("id")).append("?t=").append(it.get("token"))
                            .append("\">").append(esc(str(M(it.get("meta")).get("name")))).append("</a></li>");
                }
            }
        }
        send(r.ex, 200, "text/html; charset=utf-8", h.append("</ul></body></html>").toString().getBytes(UTF8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ external services

    /**
     * The services a user can connect: name and display name. Each user's record of them is kept in "connections".
     * Mail needs no connection: it sends the link of a set to the recipients, into this server's mail box.
     */
    static final String[][] SERVICES = {{"facebook", "Facebook"}, {"dropbox", "Dropbox"}, {"instagram", "Instagram"},
            {"mail", "Mail"}};

    /** The user's record of a service (authorized, account, imported sources, albums), or null for an unknown name. */
    private Map<String, Object> connection(Map<String, Object> u, String service) {
        for (String[] s : SERVICES) {
            if (s[0].equals(service)) {
                Map<String, Object> c = sub(sub(u, "connections"), service);
                if (!c.containsKey("authorized")) {
                    c.put("authorized", service.equals("mail"));
                    c.put("importsources", Json.list());
                    c.put("albums", Json.list());
                }
                return c;
            }
        }
        return null;
    }

    private Map<String, Object> serviceJson(Map<String, Object> u, String service) {
        Map<String, Object> c = connection(u, service);
        String display = null;
        for (String[] s : SERVICES) {
            if (s[0].equals(service)) {
                display = s[1];
            }
        }
        boolean auth = Boolean.TRUE.equals(c.get("authorized"));
        boolean mail = service.equals("mail");
        Map<String, Object> j = Json.obj("servicename", service, "displayname", display,
                "accountname", auth ? c.get("accountname") : "", "authurl", "", "authtype", "oauth",
                "authorized", auth, "hasalbums", !mail, "exportmultiple", true, "connectionerror", false,
                "sources", mail ? Json.list("picture", "video", "audio", "file") : Json.list("picture", "video"),
                "enabledimportsources", auth ? c.get("importsources") : Json.list(),
                "itemattributes", mail ? Json.list("title", "description", "set_id") : Json.list("description"),
                "albumattributes", Json.list("title"), "importstatus", "");
        if (c.get("lastusedalbum") != null) {
            j.put("lastusedalbum", c.get("lastusedalbum"));
        }
        return j;
    }

    private Object externalService(Req r, Map<String, Object> u, String name, String action) throws IOException {
        Map<String, Object> d = r.data();
        String call = name + " " + action;
        if (call.equals("externalservice get")) {
            if (r.p("servicename") == null) {
                List<Object> l = new ArrayList<Object>();
                for (String[] s : SERVICES) {
                    l.add(serviceJson(u, s[0]));
                }
                return data(Json.obj("services", l));
            }
            if (connection(u, r.p("servicename")) == null) {
                return err("EXT-SRV-1003", "Service not available: " + r.p("servicename"));
            }
            return data(serviceJson(u, r.p("servicename")));
        } else if (call.equals("externalservice/authorization save")) {
            Map<String, Object> c = connection(u, str(d.get("servicename")));
            if (c == null) {
                return err("EXT-SRV-1003", "Service not available: " + d.get("servicename"));
            }
            c.put("authorized", true);
            c.put("accountname", d.get("accountname") == null ? r.user : str(d.get("accountname")));
            c.put("changedat", System.currentTimeMillis());
            return data(Json.obj("success", "true"));
        } else if (name.startsWith("externalservice/album")) {
            String svc = str(d.get("servicename") != null ? d.get("servicename") : r.p("servicename"));
            Map<String, Object> c = connection(u, svc);
            if (c == null) {
                return err("EXT-SRV-1003", "Service not available: " + svc);
            }
            if (!Boolean.TRUE.equals(c.get("authorized"))) {
                return err("EXT-SRV-1004", "Not authorized on " + svc);
            }
            if (action.equals("get-albums")) {
                List<Object> l = new ArrayList<Object>();
                for (Object a : L(c.get("albums"))) {
                    l.add(Json.obj("albumid", M(a).get("albumid"), "name", M(a).get("name"), "privacy", M(a).get("privacy")));
                }
                return data(Json.obj("albums", l));
            } else if (action.equals("create-album")) {
                String albumName = null;
                for (Object a : L(d.get("attributes"))) {
                    if (M(a) != null && M(a).get("title") != null) {
                        albumName = str(M(a).get("title"));
                    }
                }
                if (albumName == null || albumName.trim().length() == 0) {
                    return err("EXT-SRV-1011", "The album needs a name");
                }
                String id = nextId();
                subList(c, "albums").add(Json.obj("albumid", id, "name", albumName,
                        "privacy", d.get("albumprivacy") == null ? "" : str(d.get("albumprivacy")), "items", Json.list()));
                return Json.obj("success", "true", "id", id);
            }
        } else if (name.startsWith("externalservice/")) {
            String[] parts = name.split("/");
            Map<String, Object> c = connection(u, parts[1]);
            if (c == null) {
                return err("EXT-SRV-1003", "Service not available: " + parts[1]);
            }
            if (parts.length == 2 && action.equals("revoke")) {
                c.put("authorized", false);
                c.put("accountname", "");
                c.put("importsources", Json.list());
                c.put("changedat", System.currentTimeMillis());
                return Json.obj("success", "true");
            }
            if (parts.length == 3 && parts[2].equals("import") && (action.equals("activate") || action.equals("deactivate"))) {
                if (!Boolean.TRUE.equals(c.get("authorized"))) {
                    return err("EXT-SRV-1004", "Not authorized on " + parts[1]);
                }
                c.put("importsources", action.equals("activate") ? Json.list("picture", "video") : Json.list());
                if (action.equals("activate")) {
                    importFrom(r.user, c, parts[1]);
                }
                c.put("changedat", System.currentTimeMillis());
                return Json.obj("success", "true");
            }
        }
        throw new Http(404, err("SAPI-404", "Unknown call " + call));
    }

    /**
     * media/&lt;type&gt; export: records the items as exported to the (authorized) service, in the album if one is given;
     * for mail, keeps a mail with the link of the set to each recipient.
     */
    private Object export(Req r, Map<String, Object> d) {
        Map<String, Object> u = user(r.user);
        String svc = str(d.get("servicename"));
        Map<String, Object> c = connection(u, svc);
        if (c == null) {
            return err("EXT-SRV-1003", "Service not available: " + svc);
        }
        if (!Boolean.TRUE.equals(c.get("authorized"))) {
            return err("EXT-SRV-1004", "Not authorized on " + svc);
        }
        if (svc.equals("mail")) {
            Map<String, Object> a = L(d.get("itemattributes")).isEmpty() ? Json.obj() : M(L(d.get("itemattributes")).get(0));
            Map<String, Object> set = M(sub(db, "sets").get(str(a.get("set_id"))));
            if (set == null || !r.user.equals(set.get("owner"))) {
                return err("SET-1002", "No such set: " + a.get("set_id"));
            }
            for (Object to : L(d.get("recipients"))) {
                subList(db, "mail").add(Json.obj("to", str(to), "from", r.user, "subject", str(a.get("title")),
                        "link", getBaseUrl() + "/set/" + set.get("token")));
            }
            return Json.obj("success", "true");
        }
        Map<String, Object> album = null;
        if (d.get("albumid") != null) {
            for (Object a : L(c.get("albums"))) {
                if (str(d.get("albumid")).equals(str(M(a).get("albumid")))) {
                    album = M(a);
                }
            }
            if (album == null) {
                return err("EXT-SRV-1010", "Album not found: " + d.get("albumid"));
            }
        }
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (Object id : L(d.get("items"))) {
            Map<String, Object> it = item(str(id));
            if (it == null || !live(it) || !visible(r.user, it)) {
                return err("MED-1002", "Item not found: " + str(id));
            }
            items.add(it);
        }
        long now = System.currentTimeMillis();
        for (Map<String, Object> it : items) {
            sub(it, "exported").put(svc, Json.obj("exporttime", now));
            it.put("lastupdate", now);
            if (album != null) {
                subList(album, "items").add(it.get("id"));
            }
        }
        if (album != null) {
            c.put("lastusedalbum", album.get("albumid"));
        }
        return Json.obj("success", "true");
    }

    // ------------------------------------------------------------------ family

    private Map<String, Object> familyOf(String user) {
        for (Object o : sub(db, "families").values()) {
            if (L(M(o).get("members")).contains(user)) {
                return M(o);
            }
        }
        return null;
    }

    private Map<String, Object> familyJson(Map<String, Object> f) {
        List<Object> users = new ArrayList<Object>();
        for (Object m : L(f.get("members"))) {
            Map<String, Object> u = user(str(m));
            Map<String, Object> g = u == null ? Json.obj() : sub(u, "generic");
            List<Object> phones = u == null ? Json.list() : subList(u, "phones");
            Map<String, Object> e = Json.obj("userid", m, "firstname", g.get("firstname"), "lastname", g.get("lastname"),
                    "phonenumber", phones.isEmpty() ? null : M(phones.get(0)).get("phonenumber"),
                    "emailaddress", g.get("useremail"), "owner", m.equals(f.get("owner")));
            e.values().removeAll(Collections.singleton(null));
            users.add(e);
        }
        return Json.obj("id", num(f.get("id"), 0), "name", f.get("name"), "users", users, "invites", pending(f));
    }

    private static List<Object> pending(Map<String, Object> f) {
        List<Object> l = new ArrayList<Object>();
        for (Object o : L(f.get("invites"))) {
            if ("P".equals(M(o).get("status")) && num(M(o).get("expiredate"), 0) > System.currentTimeMillis()) {
                l.add(o);
            }
        }
        return l;
    }

    private void leave(Map<String, Object> f, String member) {
        long now = System.currentTimeMillis();
        for (Object o : sub(db, "items").values()) {
            Map<String, Object> it = M(o);
            if (member.equals(it.get("owner")) && Boolean.TRUE.equals(it.get("shared"))) {
                it.put("shared", false);
                it.put("unsharedat", now);
            }
        }
        L(f.get("members")).remove(member);
    }

    private Object family(Req r, Map<String, Object> u, String name, String action) throws IOException {
        Map<String, Object> d = r.data();
        Map<String, Object> f = familyOf(r.user);
        String call = name + " " + action;
        boolean owner = f != null && r.user.equals(f.get("owner"));
        if (call.equals("family/media get")) {
            List<Map<String, Object>> l = timeline(r.user, "family");
            if (d.containsKey("ids")) {
                l.retainAll(byIds(r.user, L(d.get("ids"))));
            }
            return data("true".equals(r.p("onlyid")) ? Json.obj("ids", ids(l)) : Json.obj("media", json(l)));
        } else if (call.equals("family get")) {
            return data(Json.obj("families", f == null ? Json.list() : Json.list(familyJson(f))));
        } else if (call.equals("family save")) {
            Map<String, Object> fd = M(d.get("family")) == null ? Json.obj() : M(d.get("family"));
            if (f != null && !owner) {
                return err("FAM-1001", "You already belong to a family");
            }
            if (f == null) {
                String id = nextId();
                f = Json.obj("id", Long.valueOf(id), "owner", r.user, "members", Json.list(r.user), "invites", Json.list());
                sub(db, "families").put(id, f);
            }
            f.put("name", fd.get("name") == null ? "Family" : str(fd.get("name")));
            return data(Json.obj("family", familyJson(f)));
        } else if (call.equals("family/invite accept")) {
            for (Object o : sub(db, "families").values()) {
                for (Object i : pending(M(o))) {
                    if (M(i).get("token").equals(r.p("token"))) {
                        if (f != null) {
                            return err("FAM-1001", "You already belong to a family");
                        }
                        M(i).put("status", "A");
                        L(M(o).get("members")).add(r.user);
                        return data(Json.obj("family", familyJson(M(o))));
                    }
                }
            }
            return err("FAM-1006", "The invitation is not valid or has expired");
        } else if (f == null) {
            return err("FAM-1000", "You do not belong to a family");
        } else if (call.equals("family exit")) {
            if (owner) {
                return err("FAM-1004", "The owner cannot leave the family; delete it instead");
            }
            leave(f, r.user);
            return Json.write(Json.obj("success", "true")).getBytes(UTF8);
        } else if (call.equals("family delete")) {
            if (!owner) {
                return err("FAM-1005", "Only the owner can delete the family");
            }
            for (Object m : new ArrayList<Object>(L(f.get("members")))) {
                leave(f, str(m));
            }
            sub(db, "families").remove(str(f.get("id")));
            return Json.write(Json.obj("success", "true")).getBytes(UTF8);
        } else if (call.equals("family/invite send")) {
            for (Object o : L(d.get("invites"))) {
                String email = M(o) == null ? null : str(M(o).get("email"));
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return err("FAM-1008", "Not a valid e-mail address: " + email);
                }
            }
            for (Object o : L(d.get("invites"))) {
                String email = str(M(o).get("email"));
                for (Object i : pending(f)) {
                    if (M(i).get("email").equals(email)) {
                        M(i).put("status", "R");
                    }
                }
                String t = token();
                L(f.get("invites")).add(Json.obj("email", email, "status", "P",
                        "expiredate", System.currentTimeMillis() + 7L * 24 * 3600 * 1000, "token", t));
                subList(db, "mail").add(Json.obj("to", email, "from", r.user,
                        "link", getBaseUrl() + "/client-action/family/invite/?familyInvite=" + t));
            }
            return data(Json.obj("invites", pending(f)));
        } else if (call.equals("family/invite remove")) {
            for (Object o : L(d.get("invites"))) {
                for (Object i : pending(f)) {
                    String k = str(M(o).get("email"));
                    if (M(i).get("email").equals(k) || M(i).get("token").equals(k)) {
                        M(i).put("status", "R");
                    }
                }
            }
            return data(Json.obj("invites", pending(f)));
        } else if (call.equals("family/user remove")) {
            String who = str(d.get("userid"));
            if (!owner || num(d.get("familyid"), -1) != num(f.get("id"), 0)) {
                return err("FAM-1005", "Only the owner can remove members");
            }
            if (!L(f.get("members")).contains(who) || who.equals(r.user)) {
                return err("FAM-1007", "Not a removable member: " + who);
            }
            leave(f, who);
            return data(Json.obj("success", "true"));
        } else if (name.equals("family/media")) {
            if (action.equals("import")) {
                return importItems(r, L(d.get("fdoids")), r.p("folderid"));
            }
            boolean share = action.equals("share");
            if (share || action.equals("unshare")) {
                long now = System.currentTimeMillis();
                for (Object g : L(d.get("fdoids"))) {
                    Map<String, Object> it = item(str(g));
                    if (it == null || !r.user.equals(it.get("owner")) || !live(it)) {
                        return err("MED-1002", "Item not found: " + g);
                    }
                    if (share != Boolean.TRUE.equals(it.get("shared"))) {
                        it.put("shared", share);
                        it.put(share ? "sharedat" : "unsharedat", now);
                        if (share) {
                            it.put("unsharedat", 0L);
                        }
                    }
                }
                return data(Json.obj("success", "true"));
            }
        }
        throw new Http(404, err("SAPI-404", "Unknown call " + call));
    }

    // ------------------------------------------------------------------ downloads, client log, OAuth2

    private void download(Req r) throws IOException {
        String[] parts = r.path.substring("/sapi/download/".length()).split("/");
        File file;
        String type;
        synchronized (this) {
            authenticate(r);
            Map<String, Object> it = item(parts[0]);
            if (it == null || Boolean.TRUE.equals(it.get("purged")) || !Boolean.TRUE.equals(it.get("complete"))) {
                throw new Http(404, err("MED-1002", "Item not found"));
            }
            if (!String.valueOf(it.get("token")).equals(r.p("t")) && (r.user == null || !visible(r.user, it))) {
                throw new Http(403, err("MED-1003", "Link not valid"));
            }
            file = new File(contentDir, parts[0]);
            type = str(M(it.get("meta")).get("contenttype"));
            if (parts.length > 1) {
                File t = thumbnail(it, (int) num(parts[1], 160));
                type = t.equals(file) ? type : "image/jpeg";
                file = t;
            }
        }
        long len = file.length();
        long from = 0;
        long to = len - 1;
        // If-Range is not read, so a Range is served even when the client's validator no longer
        // matches. The reply also carries no ETag or Last-Modified for a client to send back.
        String range = r.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        // Only the first range of the header is served: bytes=0-9,20-29 gets bytes 0-9 as a single
        // 206 body, where HTTP allows a multipart/byteranges reply with both ranges.
        boolean partial = m != null && m.find() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
            }
            // A range whose end is before its start, such as bytes=5-3, gets 416 here. HTTP treats
            // such a range as invalid: the server ignores the Range header and sends the whole
            // file with 200.
            if (from >= len || from > to) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(r.ex, 416, null, new byte[0]);
                return;
            }
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        r.ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long n = to - from + 1;
        r.ex.sendResponseHeaders(partial ? 206 : 200, n == 0 ? -1 : n);
        InputStream in = new FileInputStream(file);
        OutputStream out = r.ex.getResponseBody();
        try {
            in.skip(from);
            byte[] b = new byte[65536];
            while (n > 0) {
                int k = in.read(b, 0, (int) Math.min(b.length, n));
                if (k < 0) {
                    break;
                }
                out.write(b, 0, k);
                n -= k;
            }
        } finally {
            in.close();
            r.ex.close();
        }
    }

    /** A scaled JPEG of a picture, cached next to the content; the content itself when not a readable image. */
    private File thumbnail(Map<String, Object> it, int size) {
        File src = new File(contentDir, str(it.get("id")));
        File t = new File(contentDir, it.get("id") + "." + (size <= 160 ? 160 : 1024) + ".jpg");
        if (t.exists()) {
            return t;
        }
        try {
            BufferedImage img = "picture".equals(it.get("mediatype")) ? ImageIO.read(src) : null;
            if (img != null) {
                double f = Math.min(1.0, size / (double) Math.max(img.getWidth(), img.getHeight()));
                int w = Math.max(1, (int) Math.round(img.getWidth() * f));
                int h = Math.max(1, (int) Math.round(img.getHeight() * f));
                BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, w, h, null);
                g.dispose();
                ImageIO.write(out, "jpg", t);
                return t;
            }
        } catch (Exception ignored) {
            // fall back to the bytes themselves
        }
        return src;
    }

    private void clientLog(Req r) throws IOException {
        String[] b = basic(r.ex);
        boolean ok;
        synchronized (this) {
            ok = b != null && (checkPassword(b[0], b[1]) || ("null".equals(b[1]) && hasToken(b[0])));
        }
        if (!ok) {
            throw new Http(401, err("SEC-1001", "Invalid credentials"));
        }
        File f = new File(new File(dataDir, "logs"), sha(b[0]).substring(0, 12) + "-" + System.currentTimeMillis()
                + "-" + r.header("x-gallavio-syncdeviceid") + ".log");
        Files.write(f.toPath(), r.body);
        sendJson(r.ex, 200, Json.obj("success", "true"));
    }

    private boolean hasToken(String user) {
        for (Object o : sub(db, "tokens").values()) {
            if (user.equals(M(o).get("user")) && num(M(o).get("expires"), 0) > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    private void oauth(Req r) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>(r.params);
        String ct = r.header("Content-Type");
        // Body fields are merged over query fields and the method is not checked. A GET to
        // /oauth2/token with the fields in its query also gets tokens, though OAuth 2.0 requires
        // POST at the token endpoint.
        if (ct == null || ct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, UTF8), p, null);
        }
        Map<String, Object> reply;
        synchronized (this) {
            if (r.path.equals("/oauth2/authorize")) {
                // No client_id or response_type is read and any redirect_uri is followed. OAuth
                // 2.0 has the authorization endpoint check the client and its registered
                // redirection URI before it sends a code.
                String redirect = p.get("redirect_uri");
                String sep = redirect != null && redirect.contains("?") ? "&" : "?";
                String state = "&state=" + URLEncoder.encode(p.get("state") == null ? "" : p.get("state"), "UTF-8");
                if (redirect != null && p.containsKey("disagree")) {
                    r.ex.getResponseHeaders().set("Location", redirect + sep + "error=ts_cs_disagreed" + state);
                    send(r.ex, 302, null, new byte[0]);
                    return;
                }
                if (redirect != null && checkPassword(p.get("login"), p.get("password"))) {
                    String code = token();
                    oauthCodes.put(code, new String[] {p.get("login"), String.valueOf(System.currentTimeMillis())});
                    r.ex.getResponseHeaders().set("Location", redirect + sep + "code=" + code + state);
                    send(r.ex, 302, null, new byte[0]);
                    return;
                }
                StringBuilder h = new StringBuilder("<html><body><form method=\"post\" action=\"/oauth2/authorize\">");
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().equals("login") && !e.getKey().equals("password")) {
                        h.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                                .append(esc(e.getValue())).append("\"/>");
                    }
                }
                h.append(p.containsKey("login") ? "<p>Wrong user name or password</p>" : "")
                        .append("<input name=\"login\"/><input type=\"password\" name=\"password\"/>")
                        .append("<input type=\"submit\" value=\"Sign in\"/>")
                        .append("<input type=\"submit\" name=\"disagree\" value=\"Disagree\"/></form></body></html>");
                send(r.ex, 200, "text/html; charset=utf-8", h.toString().getBytes(UTF8));
                return;
            } else if (r.path.equals("/oauth2/token")) {
                String user = null;
                // The client is not authenticated, and redirect_uri is not compared with the one
                // the code was issued for. OAuth 2.0 asks the token endpoint for both checks.
                if ("authorization_code".equals(p.get("grant_type"))) {
                    String[] c = oauthCodes.remove(p.get("code"));
                    user = c != null && System.currentTimeMillis() - Long.parseLong(c[1]) < 600000L ? c[0] : null;
                } else if ("refresh_token".equals(p.get("grant_type"))) {
                    user = str(sub(db, "refresh").get(p.get("refresh_token")));
                }
                // A grant_type other than the two read here also ends as invalid_grant, where
                // OAuth 2.0 answers unsupported_grant_type.
                if (user == null || user(user) == null) {
                    throw new Http(400, Json.obj("error", "invalid_grant"));
                }
                String at = token();
                String rt = p.get("refresh_token") != null ? p.get("refresh_token") : token();
                sub(db, "tokens").put(at, Json.obj("user", user, "expires", System.currentTimeMillis() + 3600000L));
                sub(db, "refresh").put(rt, user);
                save();
                // The token reply goes out without Cache-Control: no-store, which OAuth 2.0
                // requires on it. It also carries the extra responsetime field that sendJson adds.
                reply = Json.obj("access_token", at, "refresh_token", rt, "expires_in", 3600L, "token_type", "Bearer");
            } else if (r.path.equals("/oauth2/revoke")) {
                // Revocation reads the token from access_token and removes only access tokens.
                // OAuth 2.0 token revocation names the parameter token and also takes refresh
                // tokens, which stay usable here.
                sub(db, "tokens").remove(p.get("access_token"));
                save();
                reply = Json.obj("success", "true");
            } else {
                throw new Http(404, err("SAPI-404", "Not found"));
            }
        }
        sendJson(r.ex, 200, reply);
    }

    // ------------------------------------------------------------------ SyncML (calendar)

    /**
     * A SyncML session in progress: the source, the mode agreed, the client's Next anchor, the
     * server ids the client sent in this session and the commands of the server's Sync.
     */
    static final class SyncMLSession {
        String uri;
        String clientUri;
        String next;
        int mode;
        int msgId;
        boolean gotSync;
        boolean syncSent;
        final List<String> touched = new ArrayList<String>();
        final Map<String, String[]> sent = new HashMap<String, String[]>();
    }

    private final Map<String, SyncMLSession> syncmlSessions = new HashMap<String, SyncMLSession>();

    /**
     * One SyncML message. The items of each source live per user in the db under
     * syncml/sources/URI/items (server id to content); each device of the source keeps its anchor,
     * its map of server ids to its local keys and the server ids changed since its last sync.
     * A Last anchor other than the kept one turns a two-way or one-way sync into a slow one; a
     * slow sync matches the client's items to the server's by content, and sends back the rest.
     */
    private void syncml(Req r) throws IOException {
        byte[] out;
        synchronized (this) {
            try {
                out = syncmlMessage(r);
            } catch (Http h) {
                throw h;
            } catch (Exception e) {
                throw new Http(400, err("SYNCML-400", String.valueOf(e)));
            } finally {
                save();
            }
        }
        send(r.ex, 200, "application/vnd.syncml+xml", out);
    }

    private byte[] syncmlMessage(Req r) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        Element root = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(r.body)).getDocumentElement();
        Element hdr = xchild(root, "SyncHdr");
        Element body = xchild(root, "SyncBody");
        String sid = xtext(hdr, "SessionID");
        String msgRef = xtext(hdr, "MsgID");
        String devId = xtext(hdr, "Source/LocURI");
        String target = xtext(hdr, "Target/LocURI");
        String user = syncmlUser(hdr);
        String key = user + "\n" + devId + "\n" + sid;
        SyncMLSession s = syncmlSessions.get(key);
        StringBuilder out = new StringBuilder();
        int[] cmdId = {0};
        // Only syncml:auth-basic credentials are accepted. A rejected header gets 401 with no Chal
        // element, the element SyncML gives a server to tell the client which scheme to use.
        xstatus(out, cmdId, msgRef, "0", "SyncHdr", target, devId, user == null ? 401 : 212);
        boolean alerted = false;
        boolean wasSyncSent = s != null && s.syncSent;
        Map<String, Object> u = user(user);
        Map<String, Object> devinfs = u == null ? null : sub(sub(u, "syncml"), "devinf");
        for (Element cmd : u == null ? new ArrayList<Element>() : xchildren(body, null)) {
            String name = cmd.getTagName();
            String cid = xtext(cmd, "CmdID");
            if (name.equals("Alert")) {
                s = syncmlAlert(out, cmdId, msgRef, cmd, u, devId);
                syncmlSessions.put(key, s);
                alerted = s != null;
            } else if (name.equals("Put") || name.equals("Results")) {
                Element di = xchild(cmd, "Item/Data/DevInf");
                List<Object> stores = Json.list();
                for (Element ds : xchildren(di, "DataStore")) {
                    stores.add(Json.obj("sourceref", xtext(ds, "SourceRef"), "cttype", xtext(ds, "Rx-Pref/CTType"),
                            "verct", xtext(ds, "Rx-Pref/VerCT")));
                }
                devinfs.put(devId, Json.obj("devid", xtext(di, "DevID"), "devtyp", xtext(di, "DevTyp"),
                        "datastores", stores));
                if (name.equals("Put")) {
                    xstatus(out, cmdId, msgRef, cid, name, null, xtext(cmd, "Item/Source/LocURI"), 200);
                }
            } else if (name.equals("Status") && s != null) {
                String[] sent = s.sent.get(xtext(cmd, "MsgRef") + "/" + xtext(cmd, "CmdRef"));
                int code = Integer.parseInt(xtext(cmd, "Data"));
                if (sent != null && code >= 200 && code < 300) {
                    Map<String, Object> dev = syncmlDevice(u, s.uri, devId);
                    subList(dev, "changed").remove(sent[0]);
                    if (sent[1].equals("Delete")) {
                        sub(dev, "map").remove(sent[0]);
                    }
                }
            } else if (name.equals("Sync") && s != null) {
                syncmlSync(out, cmdId, msgRef, cmd, s, u, devId);
            } else if (name.equals("Map") && s != null) {
                Map<String, Object> map = sub(syncmlDevice(u, s.uri, devId), "map");
                for (Element mi : xchildren(cmd, "MapItem")) {
                    map.put(xtext(mi, "Target/LocURI"), xtext(mi, "Source/LocURI"));
                }
                xstatus(out, cmdId, msgRef, cid, name, s.uri, s.clientUri, 200);
            } else if (!name.equals("Final")) {
                xstatus(out, cmdId, msgRef, cid, name, null, null, s == null ? 404 : 406);
            }
        }
        if (alerted && !devinfs.containsKey(devId)) {
            // The server does not know this device yet: it asks for its device info
            out.append("<Get>");
            xleaf(out, "CmdID", ++cmdId[0]);
            out.append("<Meta><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type></Meta>"
                    + "<Item><Target><LocURI>./devinf12</LocURI></Target></Item></Get>");
        }
        int msgId = s == null ? 1 : ++s.msgId;
        if (s != null && xchild(body, "Final") != null) {
            if (s.gotSync && !s.syncSent) {
                syncmlServerSync(out, cmdId, msgId, s, u, devId);
            } else if (wasSyncSent) {
                syncmlDevice(u, s.uri, devId).put("anchor", s.next);
                lastSync(u, devId, s.uri, devName(r), System.currentTimeMillis());
                syncmlSessions.remove(key);
            }
        }
        StringBuilder m = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto>");
        xleaf(m, "SessionID", sid);
        xleaf(m, "MsgID", msgId);
        m.append("<Target>");
        xleaf(m, "LocURI", devId).append("</Target><Source>");
        xleaf(m, "LocURI", target).append("</Source></SyncHdr><SyncBody>").append(out).append("<Final/></SyncBody></SyncML>");
        return m.toString().getBytes(UTF8);
    }

    /** The user of the syncml:auth-basic credentials in the header, null when they are wrong. */
    private String syncmlUser(Element hdr) {
        String data = xtext(hdr, "Cred/Data");
        if (data == null || !"syncml:auth-basic".equals(xtext(hdr, "Cred/Meta/Type"))) {
            return null;
        }
        String s = new String(Base64.getDecoder().decode(data), UTF8);
        int c = s.indexOf(':');
        return c > 0 && checkPassword(s.substring(0, c), s.substring(c + 1)) ? s.substring(0, c) : null;
    }

    private Map<String, Object> syncmlDevice(Map<String, Object> u, String uri, String devId) {
        return sub(sub(syncmlSource(u, uri), "devices"), devId);
    }

    private Map<String, Object> syncmlSource(Map<String, Object> u, String uri) {
        return sub(sub(sub(u, "syncml"), "sources"), uri);
    }

    /** The server id changed: every other device of the source gets it at its next sync. */
    private void syncmlChanged(Map<String, Object> src, String devId, String guid) {
        for (Map.Entry<String, Object> d : sub(src, "devices").entrySet()) {
            List<Object> changed = subList(M(d.getValue()), "changed");
            if (!d.getKey().equals(devId) && !changed.contains(guid)) {
                changed.add(guid);
            }
        }
    }

    private SyncMLSession syncmlAlert(StringBuilder out, int[] cmdId, String msgRef, Element alert,
                                      Map<String, Object> u, String devId) {
        SyncMLSession s = new SyncMLSession();
        s.uri = xtext(alert, "Item/Target/LocURI");
        s.clientUri = xtext(alert, "Item/Source/LocURI");
        s.next = xtext(alert, "Item/Meta/Anchor/Next");
        s.mode = Integer.parseInt(xtext(alert, "Data"));
        Map<String, Object> src = syncmlSource(u, s.uri);
        Map<String, Object> dev = syncmlDevice(u, s.uri, devId);
        int code = 200;
        // An Alert 222, which SyncML uses to ask for the next message of a package, is refused
        // here with 406. The null session it leaves also ends the session under this key.
        if (s.mode < 200 || s.mode > 205) {
            xstatus(out, cmdId, msgRef, xtext(alert, "CmdID"), "Alert", s.uri, s.clientUri, 406);
            return null;
        } else if (s.mode % 2 == 0 && !String.valueOf(xtext(alert, "Item/Meta/Anchor/Last")).equals(dev.get("anchor"))) {
            code = 508;
            s.mode = 201;
        }
        if (s.mode != 200 && s.mode != 202 && s.mode != 204) {
            // slow and refresh syncs start over: the client's keys are matched again
            dev.put("map", Json.obj());
            dev.put("changed", Json.list());
        }
        if (s.mode == 203) {
            for (String g : sub(src, "items").keySet()) {
                syncmlChanged(src, devId, g);
            }
            sub(src, "items").clear();
        }
        xstatus(out, cmdId, msgRef, xtext(alert, "CmdID"), "Alert", s.uri, s.clientUri, code);
        // The server's Alert carries no Meta with the server's own Last and Next anchors, which a
        // SyncML DS server puts in the Alert that answers the client's sync Alert.
        out.append("<Alert>");
        xleaf(out, "CmdID", ++cmdId[0]);
        xleaf(out, "Data", s.mode).append("<Item><Target>");
        xleaf(out, "LocURI", s.clientUri).append("</Target><Source>");
        xleaf(out, "LocURI", s.uri).append("</Source></Item></Alert>");
        return s;
    }

    /** Applies the client's Add, Replace and Delete commands, with a Status for each item. */
    private void syncmlSync(StringBuilder out, int[] cmdId, String msgRef, Element sync, SyncMLSession s,
                            Map<String, Object> u, String devId) {
        Map<String, Object> src = syncmlSource(u, s.uri);
        Map<String, Object> items = sub(src, "items");
        Map<String, Object> map = sub(syncmlDevice(u, s.uri, devId), "map");
        xstatus(out, cmdId, msgRef, xtext(sync, "CmdID"), "Sync", s.uri, s.clientUri, 200);
        s.gotSync = true;
        for (Element cmd : xchildren(sync, null)) {
            String name = cmd.getTagName();
            if (!name.equals("Add") && !name.equals("Replace") && !name.equals("Delete")) {
                continue;
            }
            // Items split with MoreData are not joined: each chunk is applied as a whole item.
            // SyncML's large-object handling has the receiver gather the chunks first.
            for (Element it : xchildren(cmd, "Item")) {
                String luid = xtext(it, "Source/LocURI");
                Element d = xchild(it, "Data");
                String data = d == null ? "" : d.getTextContent();
                String guid = null;
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    guid = luid.equals(e.getValue()) ? e.getKey() : guid;
                }
                int code;
                if (name.equals("Delete")) {
                    code = guid == null ? 211 : 200;
                    if (guid != null) {
                        items.remove(guid);
                        map.remove(guid);
                        syncmlChanged(src, devId, guid);
                        s.touched.add(guid);
                    }
                } else if (guid != null && items.containsKey(guid)) {
                    if (!data.equals(items.get(guid))) {
                        items.put(guid, data);
                        syncmlChanged(src, devId, guid);
                    }
                    s.touched.add(guid);
                    code = 200;
                } else {
                    map.remove(guid);
                    guid = null;
                    for (String g : items.keySet()) {
                        if (s.mode == 201 && guid == null && !map.containsKey(g) && !s.touched.contains(g)
                                && data.equals(items.get(g))) {
                            guid = g;
                        }
                    }
                    if (guid == null) {
                        guid = nextId();
                        items.put(guid, data);
                        syncmlChanged(src, devId, guid);
                    }
                    map.put(guid, luid);
                    s.touched.add(guid);
                    code = 201;
                }
                xstatus(out, cmdId, msgRef, xtext(cmd, "CmdID"), name, null, luid, code);
            }
        }
    }

    /**
     * The server's Sync: all items the client did not send in a slow or refresh-from-server sync,
     * the changes since the device's last sync in a two-way or one-way-from-server one.
     */
    private void syncmlServerSync(StringBuilder out, int[] cmdId, int msgId, SyncMLSession s,
                                  Map<String, Object> u, String devId) {
        Map<String, Object> items = sub(syncmlSource(u, s.uri), "items");
        Map<String, Object> dev = syncmlDevice(u, s.uri, devId);
        Map<String, Object> map = sub(dev, "map");
        List<Object> changed = subList(dev, "changed");
        changed.removeAll(s.touched);
        List<Object> send = new ArrayList<Object>();
        if (s.mode == 201 || s.mode == 205) {
            send.addAll(items.keySet());
            send.removeAll(s.touched);
        } else if (s.mode == 200 || s.mode == 204) {
            send.addAll(changed);
        }
        // The client's MaxMsgSize and MaxObjSize are not read, and the whole server Sync goes into
        // one message that always ends with Final. SyncML has a server keep each message within
        // the client's MaxMsgSize and spread a package over several messages when needed.
        out.append("<Sync>");
        xleaf(out, "CmdID", ++cmdId[0]).append("<Target>");
        xleaf(out, "LocURI", s.clientUri).append("</Target><Source>");
        xleaf(out, "LocURI", s.uri).append("</Source>");
        for (Object o : send) {
            String g = str(o);
            String luid = str(map.get(g));
            String data = str(items.get(g));
            String cmd = data != null ? (luid != null ? "Replace" : "Add") : (luid != null ? "Delete" : null);
            if (cmd == null) {
                changed.remove(g);
                continue;
            }
            out.append('<').append(cmd).append('>');
            xleaf(out, "CmdID", ++cmdId[0]);
            s.sent.put(msgId + "/" + cmdId[0], new String[] {g, cmd});
            out.append(cmd.equals("Add") ? "<Item><Source>" : "<Item><Target>");
            xleaf(out, "LocURI", cmd.equals("Add") ? g : luid);
            out.append(cmd.equals("Add") ? "</Source>" : "</Target>");
            xleaf(out, "Data", data).append("</Item></").append(cmd).append('>');
        }
        out.append("</Sync>");
        s.syncSent = true;
    }

    private static void xstatus(StringBuilder out, int[] cmdId, String msgRef, String cmdRef, String cmd,
                                String targetRef, String sourceRef, int code) {
        out.append("<Status>");
        xleaf(out, "CmdID", ++cmdId[0]);
        xleaf(out, "MsgRef", msgRef);
        xleaf(out, "CmdRef", cmdRef);
        xleaf(out, "Cmd", cmd);
        xleaf(out, "TargetRef", targetRef);
        xleaf(out, "SourceRef", sourceRef);
        xleaf(out, "Data", code).append("</Status>");
    }

    private static StringBuilder xleaf(StringBuilder out, String tag, Object value) {
        if (value != null) {
            String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\r", "&#13;");
            out.append('<').append(tag).append('>').append(v).append("</").append(tag).append('>');
        }
        return out;
    }

    private static List<Element> xchildren(Element e, String name) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                l.add((Element) n);
            }
        }
        return l;
    }

    private static Element xchild(Element e, String path) {
        for (String step : path.split("/")) {
            List<Element> c = xchildren(e, step);
            e = c.isEmpty() ? null : c.get(0);
        }
        return e;
    }

    private static String xtext(Element e, String path) {
        Element c = xchild(e, path);
        return c == null ? null : c.getTextContent().trim();
    }
}

// Stand-in for the storage service: an in-memory fake for tests and local tries, NOT the real service.
package storagestub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small, fully working in-memory stand-in for the storage service (Swift-style API with archive
 * containers and restore jobs).
 */
public class StorageStub {

    /** Names sort by Unicode code point (the same as UTF-8 byte order). */
    static final Comparator<String> NAME_ORDER = (a, b) -> {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            int x = a.codePointAt(i), y = b.codePointAt(j);
            if (x != y) return Integer.compare(x, y);
            i += Character.charCount(x);
            j += Character.charCount(y);
        }
        return (i < a.length() ? 1 : 0) - (j < b.length() ? 1 : 0);
    };
    static final int MAX_LIST = 10000;
    static final long DAY_MS = 24L * 3600 * 1000;
    static final DateTimeFormatter JOB_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm").withZone(ZoneId.systemDefault());
    static final DateTimeFormatter SEG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter HTTP_TIME = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    static final class Container {
        final String name;
        final boolean archive;
        final String sse;
        final long created;
        volatile long modified;
        volatile String read, write;
        final Map<String, String> meta = new ConcurrentHashMap<>();
        final ConcurrentSkipListMap<String, Obj> objects = new ConcurrentSkipListMap<>(NAME_ORDER);

        Container(String name, boolean archive, String sse, long now) {
            this.name = name;
            this.archive = archive;
            this.sse = sse;
            this.created = now;
            this.modified = now;
        }
    }

    static final class Seg {
        final String container, object, hash, lastModified, contentType;
        final long bytes;

        Seg(String container, String object, String hash, long bytes, String lastModified, String contentType) {
            this.container = container;
            this.object = object;
            this.hash = hash;
            this.bytes = bytes;
            this.lastModified = lastModified;
            this.contentType = contentType;
        }
    }

    static final class Obj {
        final byte[] data;          // the body; for an SLO the manifest JSON (get format)
        final String etag;          // md5 hex of data (plain objects and DLO manifests)
        final String manifest;      // X-Object-Manifest as given, or null
        final List<Seg> slo;        // segments of an SLO, or null
        final String sloEtag;       // quoted ETag of an SLO, or null
        final long created;
        volatile long modified;
        volatile String contentType;
        volatile Map<String, String> meta;
        // restore state (archive containers only); guarded by the stub's lock for writes
        volatile long restoreEnd = -1;
        volatile String jobId;

        Obj(byte[] data, String contentType, Map<String, String> meta, String manifest, List<Seg> slo, String sloEtag, long now) {
            this.data = data;
            this.etag = md5Hex(data);
            this.contentType = contentType;
            this.meta = meta;
            this.manifest = manifest;
            this.slo = slo;
            this.sloEtag = sloEtag;
            this.created = now;
            this.modified = now;
        }
    }

    static final class Job {
        final String id, container, object;
        final Obj obj;
        final long start, end;

        Job(String id, String container, String object, Obj obj, long start, long end) {
            this.id = id;
            this.container = container;
            this.object = object;
            this.obj = obj;
            this.start = start;
            this.end = end;
        }
    }

    /** An answer that ends request handling. */
    static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String text;

        Reply(int code, String text) {
            super(text, null, false, false);
            this.code = code;
            this.text = text;
        }
    }

    private final String user, password, account;
    private final int restoreSeconds, tokenSeconds;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Object lock = new Object();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final ConcurrentSkipListMap<String, Container> containers = new ConcurrentSkipListMap<>(NAME_ORDER);
    private final Map<String, String> accountMeta = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final long accountCreated = System.currentTimeMillis();
    private volatile long accountModified = accountCreated;
    private final AtomicLong counter = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    private StorageStub(int port, String user, String password, int restoreSeconds, int tokenSeconds) throws IOException {
        this.user = user;
        this.password = password;
        int colon = user.indexOf(':');
        this.account = colon >= 0 ? user.substring(0, colon) : user;
        this.restoreSeconds = Math.max(0, restoreSeconds);
        this.tokenSeconds = tokenSeconds;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 256);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "storage-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StorageStub start(int port, String user, String password, int restoreSeconds, int tokenSeconds) throws IOException {
        return new StorageStub(port, user, password, restoreSeconds, tokenSeconds);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getAuthUrl() {
        return "http://127.0.0.1:" + getPort() + "/auth/v1.0";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 8080, restore = 20, token = 3600;
        String user = "Storage-acme:user1", pass = "secret";
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(v); break;
                case "--user": user = v; break;
                case "--password": pass = v; break;
                case "--restore-seconds": restore = Integer.parseInt(v); break;
                case "--token-seconds": token = Integer.parseInt(v); break;
                default:
                    System.err.println("unknown option " + args[i]
                            + " (options: --port --user --password --restore-seconds --token-seconds)");
                    System.exit(2);
            }
        }
        if (args.length % 2 != 0) {
            System.err.println("option " + args[args.length - 1] + " needs a value");
            System.exit(2);
        }
        StorageStub stub = start(port, user, pass, restore, token);
        System.out.println("Storage stand-in listening; auth URL: " + stub.getAuthUrl());
    }

    // ------------------------------------------------------------------ request plumbing

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String rawPath = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        int code = 500;
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            ex.getResponseHeaders().set("X-Trans-Id", "tx" + Long.toHexString(System.currentTimeMillis())
                    + "-" + counter.incrementAndGet());
            try {
                code = route(ex, method, rawPath, rawQuery == null ? "" : rawQuery, body);
            } catch (Reply r) {
                code = r.code;
                send(ex, code, "text/plain; charset=utf-8", r.text.getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                code = 500;
                send(ex, code, "text/plain; charset=utf-8", ("Internal Server Error: " + e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
            log(method + " " + rawPath + (rawQuery == null ? "" : "?" + rawQuery) + " " + code);
        }
    }

    private static synchronized void log(String line) {
        System.out.println(line);
    }

    /** Sends a reply with a body (none for HEAD; the Content-Length header is then left as set). */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        send(ex, code, type, body == null ? 0 : body.length, out -> {
            if (body != null) out.write(body);
        });
    }

    interface Writer {
        void write(OutputStream out) throws IOException;
    }

    private static void send(HttpExchange ex, int code, String type, long length, Writer writer) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (type != null) h.set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            if (!h.containsKey("Content-Length")) h.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        if (code == 204 || length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) {
            writer.write(out);
        }
    }

    private static void empty(HttpExchange ex, int code) throws IOException {
        send(ex, code, null, null);
    }

    private int route(HttpExchange ex, String method, String rawPath, String rawQuery, byte[] body) throws IOException {
        if (rawPath.equals("/auth/v1.0") || rawPath.equals("/auth/v1.0/")) {
            if (!method.equals("GET") && !method.equals("HEAD")) throw new Reply(405, "Method Not Allowed");
            return auth(ex);
        }
        if (!rawPath.startsWith("/v1/") && !rawPath.startsWith("/v0/")) throw new Reply(404, "Not Found");
        Long expiry = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")));
        if (expiry == null || expiry < System.currentTimeMillis()) throw new Reply(401, "Unauthorized");

        String rest = rawPath.substring(4);
        int slash = rest.indexOf('/');
        String acct = decodePath(slash < 0 ? rest : rest.substring(0, slash));
        if (!acct.equals(account)) throw new Reply(403, "Forbidden");
        rest = slash < 0 ? "" : rest.substring(slash + 1);
        Map<String, String> query = parseQuery(rawQuery);
        if (rest.isEmpty()) return account(ex, method, query);
        slash = rest.indexOf('/');
        String container = decodePath(slash < 0 ? rest : rest.substring(0, slash));
        String object = slash < 0 ? "" : decodePath(rest.substring(slash + 1));
        if (object.isEmpty()) return container(ex, method, container, query);
        return object(ex, method, container, object, query, body);
    }

    private int auth(HttpExchange ex) throws IOException {
        Headers rq = ex.getRequestHeaders();
        // Only X-Storage-User and X-Storage-Pass are read here, whereas Swift's tempauth also
        // accepts X-Auth-User and X-Auth-Key.
        if (!user.equals(rq.getFirst("X-Storage-User")) || !password.equals(rq.getFirst("X-Storage-Pass"))) {
            throw new Reply(401, "Unauthorized");
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = "AUTH_tk" + hex(b);
        long now = System.currentTimeMillis();
        tokens.entrySet().removeIf(e -> e.getValue() < now);
        tokens.put(token, now + tokenSeconds * 1000L);
        Headers h = ex.getResponseHeaders();
        h.set("X-Auth-Token", token);
        h.set("X-Storage-Token", token);
        h.set("X-Storage-Url", "http://127.0.0.1:" + getPort() + "/v1/" + account);
        h.set("X-Auth-Token-Expires", String.valueOf(tokenSeconds));
        send(ex, 200, "text/plain; charset=utf-8", null);
        return 200;
    }

    // ------------------------------------------------------------------ account

    private int account(HttpExchange ex, String method, Map<String, String> q) throws IOException {
        Headers h = ex.getResponseHeaders();
        switch (method) {
            case "HEAD": {
                long objects = 0, bytes = 0, modified = accountModified;
                for (Container c : containers.values()) {
                    for (Obj o : c.objects.values()) {
                        objects++;
                        bytes += o.data.length;
                    }
                    modified = Math.max(modified, c.modified);
                }
                h.set("X-Account-Container-Count", String.valueOf(containers.size()));
                h.set("X-Account-Object-Count", String.valueOf(objects));
                h.set("X-Account-Bytes-Used", String.valueOf(bytes));
                h.set("X-Timestamp", ts(accountCreated));
                h.set("X-Last-Modified-Timestamp", ts(modified));
                accountMeta.forEach((k, v) -> h.set("X-Account-Meta-" + k, v));
                send(ex, 204, "text/plain; charset=utf-8", null);
                return 204;
            }
            case "GET":
                h.set("X-Account-Container-Count", String.valueOf(containers.size()));
                return listing(ex, containers.keySet(), q, false);
            case "POST":
                synchronized (lock) {
                    applyMeta(ex.getRequestHeaders(), "x-account-meta-", accountMeta);
                    accountModified = System.currentTimeMillis();
                }
                empty(ex, 204);
                return 204;
            default:
                throw new Reply(405, "Method Not Allowed");
        }
    }

    // ------------------------------------------------------------------ container

    private int container(HttpExchange ex, String method, String name, Map<String, String> q) throws IOException {
        Headers rq = ex.getRequestHeaders(), h = ex.getResponseHeaders();
        switch (method) {
            case "PUT": {
                if (name.length() > 256) throw new Reply(400, "Container name too long");
                synchronized (lock) {
                    if (containers.containsKey(name)) {
                        empty(ex, 202);
                        return 202;
                    }
                    String cls = rq.getFirst("X-Storage-Class");
                    long now = System.currentTimeMillis();
                    Container c = new Container(name, cls != null && cls.trim().equalsIgnoreCase("Archive"),
                            rq.getFirst("X-Server-Side-Encryption"), now);
                    applyMeta(rq, "x-container-meta-", c.meta);
                    c.read = rq.getFirst("X-Container-Read");
                    c.write = rq.getFirst("X-Container-Write");
                    containers.put(name, c);
                    accountModified = now;
                }
                empty(ex, 201);
                return 201;
            }
            case "HEAD": {
                Container c = needContainer(name);
                long bytes = 0, count = 0;
                for (Obj o : c.objects.values()) {
                    count++;
                    bytes += o.data.length;
                }
                h.set("X-Container-Object-Count", String.valueOf(count));
                h.set("X-Container-Bytes-Used", String.valueOf(bytes));
                h.set("X-Storage-Class", c.archive ? "Archive" : "Standard");
                h.set("X-Timestamp", ts(c.created));
                h.set("X-Last-Modified-Timestamp", ts(c.modified));
                if (c.sse != null) h.set("X-Server-Side-Encryption", c.sse);
                if (c.read != null) h.set("X-Container-Read", c.read);
                if (c.write != null) h.set("X-Container-Write", c.write);
                c.meta.forEach((k, v) -> h.set("X-Container-Meta-" + k, v));
                send(ex, 204, "text/plain; charset=utf-8", null);
                return 204;
            }
            case "GET": {
                Container c = needContainer(name);
                if (q.containsKey("jobs")) return job(ex, c, q.get("jobId"));
                h.set("X-Container-Object-Count", String.valueOf(c.objects.size()));
                h.set("X-Storage-Class", c.archive ? "Archive" : "Standard");
                return listing(ex, c.objects.keySet(), q, true);
            }
            case "POST": {
                synchronized (lock) {
                    Container c = needContainer(name);
                    applyMeta(rq, "x-container-meta-", c.meta);
                    if (rq.containsKey("X-Container-Read")) c.read = rq.getFirst("X-Container-Read");
                    if (rq.containsKey("X-Container-Write")) c.write = rq.getFirst("X-Container-Write");
                    c.modified = System.currentTimeMillis();
                }
                empty(ex, 204);
                return 204;
            }
            case "DELETE": {
                synchronized (lock) {
                    Container c = needContainer(name);
                    if (!c.objects.isEmpty()) throw new Reply(409, "Conflict: container not empty");
                    containers.remove(name);
                    accountModified = System.currentTimeMillis();
                }
                empty(ex, 204);
                return 204;
            }
            default:
                throw new Reply(405, "Method Not Allowed");
        }
    }

    private Container needContainer(String name) {
        Container c = containers.get(name);
        if (c == null) throw new Reply(404, "Not Found");
        return c;
    }

    /** Plain-text listing of sorted names (containers or objects); an empty listing is 200 with no body. */
    private int listing(HttpExchange ex, java.util.NavigableSet<String> names, Map<String, String> q, boolean allowPath)
            throws IOException {
        // Only plain text is produced: a format=json or format=xml query is ignored here, whereas
        // Swift then answers in JSON or XML.
        String prefix = q.getOrDefault("prefix", "");
        String delimiter = q.getOrDefault("delimiter", "");
        String marker = q.get("marker"), endMarker = q.get("end_marker");
        boolean directOnly = false;
        if (allowPath && q.containsKey("path")) {
            String path = q.get("path");
            prefix = path.isEmpty() || path.endsWith("/") ? path : path + "/";
            delimiter = "";
            directOnly = true;
        }
        int limit = MAX_LIST;
        if (q.containsKey("limit")) {
            try {
                limit = Integer.parseInt(q.get("limit").trim());
            } catch (NumberFormatException e) {
                throw new Reply(412, "Bad limit");
            }
            // A limit above 10000 is cut to 10000 here, whereas Swift answers 412 Precondition
            // Failed. A non-numeric limit gets 412 here, whereas Swift falls back to the default.
            if (limit < 0 || limit > MAX_LIST) limit = MAX_LIST;
        }
        java.util.NavigableSet<String> view = names;
        if (marker != null && !marker.isEmpty()) view = view.tailSet(marker, false);
        if (!prefix.isEmpty() && (marker == null || NAME_ORDER.compare(prefix, marker) > 0)) {
            view = view.tailSet(prefix, true);
        }
        StringBuilder sb = new StringBuilder();
        String last = null;
        int count = 0;
        for (String name : view) {
            if (count >= limit) break;
            if (!name.startsWith(prefix)) {
                if (NAME_ORDER.compare(name, prefix) > 0) break;
                continue;
            }
            if (endMarker != null && !endMarker.isEmpty() && NAME_ORDER.compare(name, endMarker) >= 0) break;
            String entry = name;
            if (directOnly && name.indexOf('/', prefix.length()) >= 0) continue;
            if (!delimiter.isEmpty()) {
                int i = name.indexOf(delimiter, prefix.length());
                if (i >= 0) entry = name.substring(0, i + delimiter.length());
            }
            if (entry.equals(last)) continue;
            if (marker != null && !marker.isEmpty() && NAME_ORDER.compare(entry, marker) <= 0) continue;
            last = entry;
            sb.append(entry).append('\n');
            count++;
        }
        send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        return 200;
    }

    // ------------------------------------------------------------------ objects

    private int object(HttpExchange ex, String method, String cname, String name, Map<String, String> q, byte[] body)
            throws IOException {
        String mm = q.get("multipart-manifest");
        switch (method) {
            case "PUT":
                return putObject(ex, cname, name, body, "put".equals(mm));
            case "GET":
            case "HEAD":
                return getObject(ex, method, cname, name, "get".equals(mm));
            case "POST":
                if (q.containsKey("restore")) return restore(ex, cname, name);
                return postObject(ex, cname, name);
            case "DELETE": {
                synchronized (lock) {
                    Container c = needContainer(cname);
                    Obj o = c.objects.get(name);
                    if (o == null) throw new Reply(404, "Not Found");
                    if ("delete".equals(mm) && o.slo != null) {
                        for (Seg s : o.slo) {
                            Container sc = containers.get(s.container);
                            if (sc != null && sc.objects.remove(s.object) != null) sc.modified = System.currentTimeMillis();
                        }
                    }
                    c.objects.remove(name);
                    c.modified = System.currentTimeMillis();
                }
                empty(ex, 204);
                return 204;
            }
            default:
                // COPY also gets 405 here, whereas Swift accepts it as a server-side copy.
                throw new Reply(405, "Method Not Allowed");
        }
    }

    private int putObject(HttpExchange ex, String cname, String name, byte[] body, boolean sloPut) throws IOException {
        Headers rq = ex.getRequestHeaders();
        if (name.length() > 1024) throw new Reply(400, "Object name too long");
        String type = rq.getFirst("Content-Type");
        // A missing Content-Type always becomes application/octet-stream here, whereas Swift first
        // tries to guess a type from the object name's extension.
        if (type == null || type.isEmpty()) type = "application/octet-stream";
        Map<String, String> meta = new TreeMap<>();
        applyMeta(rq, "x-object-meta-", meta);
        // An ETag request header is ignored here, whereas Swift checks it against the body's MD5
        // and answers 422 on a mismatch. X-Delete-At and X-Delete-After are ignored too, whereas
        // Swift expires the object.
        String manifest = rq.getFirst("X-Object-Manifest");
        Obj o;
        if (sloPut) {
            needContainer(cname);
            List<Seg> segs;
            try {
                segs = parseSloPut(new String(body, StandardCharsets.UTF_8));
            } catch (Reply r) {
                throw r;
            } catch (RuntimeException e) {
                throw new Reply(400, "Malformed manifest: " + e.getMessage());
            }
            StringBuilder etags = new StringBuilder(), json = new StringBuilder("[");
            for (Seg s : segs) {
                etags.append(s.hash);
                if (json.length() > 1) json.append(", ");
                json.append("{\"name\": ").append(jsonString("/" + s.container + "/" + s.object))
                        .append(", \"hash\": ").append(jsonString(s.hash))
                        .append(", \"bytes\": ").append(s.bytes)
                        .append(", \"last_modified\": ").append(jsonString(s.lastModified))
                        .append(", \"content_type\": ").append(jsonString(s.contentType)).append('}');
            }
            json.append(']');
            o = new Obj(json.toString().getBytes(StandardCharsets.UTF_8), type, meta, null, segs,
                    "\"" + md5Hex(etags.toString().getBytes(StandardCharsets.UTF_8)) + "\"", System.currentTimeMillis());
        } else {
            o = new Obj(body, type, meta, manifest, null, null, System.currentTimeMillis());
        }
        synchronized (lock) {
            Container c = needContainer(cname);
            c.objects.put(name, o);
            c.modified = o.created;
        }
        Headers h = ex.getResponseHeaders();
        h.set("ETag", o.slo != null ? o.sloEtag : o.etag);
        h.set("Last-Modified", HTTP_TIME.format(Instant.ofEpochMilli(o.created)));
        send(ex, 201, "text/plain; charset=utf-8", null);
        return 201;
    }

    private static final Pattern JSON_OBJ = Pattern.compile("\\{[^{}]*\\}");

    /** Checks the SLO manifest (put format) against the stored segments. */
    private List<Seg> parseSloPut(String text) {
        String t = text.trim();
        if (!t.startsWith("[") || !t.endsWith("]")) throw new Reply(400, "Manifest must be a JSON array");
        List<Seg> segs = new ArrayList<>();
        Matcher m = JSON_OBJ.matcher(t);
        while (m.find()) {
            String item = m.group();
            String path = jsonField(item, "path");
            if (path == null) throw new Reply(400, "Manifest entry without path: " + item);
            path = decodePath(path);
            if (path.startsWith("/")) path = path.substring(1);
            int slash = path.indexOf('/');
            if (slash <= 0 || slash == path.length() - 1) throw new Reply(400, "Bad segment path: /" + path);
            String sc = path.substring(0, slash), so = path.substring(slash + 1);
            Container c = containers.get(sc);
            Obj seg = c == null ? null : c.objects.get(so);
            if (seg == null) throw new Reply(400, "Segment /" + path + ": 404 Not Found");
            String segEtag = seg.slo != null ? unquote(seg.sloEtag) : seg.etag;
            long segBytes = length(seg);
            String etag = jsonField(item, "etag");
            if (etag != null && !unquote(etag).equalsIgnoreCase(segEtag)) {
                throw new Reply(400, "Segment /" + path + ": Etag Mismatch");
            }
            Matcher size = Pattern.compile("\"size_bytes\"\\s*:\\s*(-?\\d+)").matcher(item);
            if (size.find() && Long.parseLong(size.group(1)) != segBytes) {
                throw new Reply(400, "Segment /" + path + ": Size Mismatch");
            }
            segs.add(new Seg(sc, so, segEtag, segBytes, SEG_TIME.format(Instant.ofEpochMilli(seg.modified)), seg.contentType));
        }
        if (segs.isEmpty()) throw new Reply(400, "Manifest has no segments");
        return segs;
    }

    /** Total length an object reads as. */
    private long length(Obj o) {
        if (o.slo != null) {
            long n = 0;
            for (Seg s : o.slo) n += s.bytes;
            return n;
        }
        if (o.manifest != null) {
            long n = 0;
            for (Obj s : dloSegments(o)) n += s.data.length;
            return n;
        }
        return o.data.length;
    }

    /** The objects a DLO manifest points at, in name order (never the manifest itself). */
    private List<Obj> dloSegments(Obj manifestObj) {
        String value = decodePath(manifestObj.manifest);
        if (value.startsWith("/")) value = value.substring(1);
        int slash = value.indexOf('/');
        String cname = slash < 0 ? value : value.substring(0, slash), prefix = slash < 0 ? "" : value.substring(slash + 1);
        List<Obj> out = new ArrayList<>();
        Container c = containers.get(cname);
        if (c == null) return out;
        for (Map.Entry<String, Obj> e : c.objects.tailMap(prefix, true).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            if (e.getValue() != manifestObj && e.getValue().manifest == null && e.getValue().slo == null) out.add(e.getValue());
        }
        return out;
    }

    private int getObject(HttpExchange ex, String method, String cname, String name, boolean manifestGet) throws IOException {
        Container c = needContainer(cname);
        Obj o = c.objects.get(name);
        if (o == null) throw new Reply(404, "Not Found");
        Headers h = ex.getResponseHeaders();
        long now = System.currentTimeMillis();
        h.set("Last-Modified", HTTP_TIME.format(Instant.ofEpochMilli(o.modified)));
        h.set("X-Timestamp", ts(o.created));
        h.set("X-Last-Modified-Timestamp", ts(o.modified));
        o.meta.forEach((k, v) -> h.set("X-Object-Meta-" + k, v));
        if (o.manifest != null) h.set("X-Object-Manifest", o.manifest);
        if (c.archive) {
            h.set("X-Archive-Restore-Status", status(o, now));
            if (o.jobId != null) h.set("X-Archive-Restore-Tracking", "/v0/" + account + "/" + cname + "?jobs&jobId=" + o.jobId);
        }
        // Range, If-Match and If-None-Match headers are ignored here, and GET always sends the
        // whole object with 200. Swift honours these headers, answering 206, 412 or 304.
        boolean isGet = method.equals("GET");
        if (isGet && c.archive && !"restored".equals(status(o, now))) {
            throw new Reply(409, "Object is archived; you must first restore it");
        }
        if (o.slo != null) {
            h.set("X-Static-Large-Object", "True");
            if (manifestGet && isGet) {
                h.set("ETag", o.etag);
                send(ex, 200, "application/json; charset=utf-8", o.data);
                return 200;
            }
            List<Obj> parts = new ArrayList<>();
            for (Seg s : o.slo) {
                Container sc = containers.get(s.container);
                Obj so = sc == null ? null : sc.objects.get(s.object);
                if (isGet) {
                    if (so == null || so.data.length != s.bytes) throw new Reply(409, "Segment /" + s.container + "/" + s.object + " is missing or changed");
                    if (sc.archive && !"restored".equals(status(so, now))) throw new Reply(409, "Segment is archived; you must first restore it");
                }
                parts.add(so);
            }
            long total = length(o);
            h.set("ETag", o.sloEtag);
            h.set("Content-Length", String.valueOf(total));
            return sendParts(ex, o.contentType, parts, total);
        }
        if (o.manifest != null) {
            List<Obj> parts = dloSegments(o);
            StringBuilder etags = new StringBuilder();
            long total = 0;
            for (Obj p : parts) {
                etags.append(p.etag);
                total += p.data.length;
            }
            h.set("ETag", "\"" + md5Hex(etags.toString().getBytes(StandardCharsets.UTF_8)) + "\"");
            h.set("Content-Length", String.valueOf(total));
            return sendParts(ex, o.contentType, parts, total);
        }
        h.set("ETag", o.etag);
        h.set("Content-Length", String.valueOf(o.data.length));
        send(ex, 200, o.contentType, o.data);
        return 200;
    }

    private static int sendParts(HttpExchange ex, String type, List<Obj> parts, long total) throws IOException {
        send(ex, 200, type, total, out -> {
            for (Obj p : parts) out.write(p.data);
        });
        return 200;
    }

    private int postObject(HttpExchange ex, String cname, String name) throws IOException {
        Headers rq = ex.getRequestHeaders();
        synchronized (lock) {
            Container c = needContainer(cname);
            Obj o = c.objects.get(name);
            if (o == null) throw new Reply(404, "Not Found");
            Map<String, String> meta = new TreeMap<>();
            applyMeta(rq, "x-object-meta-", meta);
            o.meta = meta;
            String type = rq.getFirst("Content-Type");
            if (type != null && !type.isEmpty()) o.contentType = type;
            o.modified = System.currentTimeMillis();
        }
        empty(ex, 202);
        return 202;
    }

    // ------------------------------------------------------------------ archive and restore

    private static String status(Obj o, long now) {
        if (o.restoreEnd < 0) return "archived";
        return now < o.restoreEnd ? "inprogress" : "restored";
    }

    private int restore(HttpExchange ex, String cname, String name) throws IOException {
        Job job;
        synchronized (lock) {
            Container c = needContainer(cname);
            Obj o = c.objects.get(name);
            if (o == null) throw new Reply(404, "Not Found");
            if (!c.archive) throw new Reply(400, "Bad Request: container is not an archive container");
            long now = System.currentTimeMillis();
            String st = status(o, now);
            Job running = o.jobId == null ? null : jobs.get(o.jobId);
            if (st.equals("inprogress") && running != null && running.obj == o && now < running.end) {
                job = running;
            } else {
                long end = st.equals("restored") ? now : st.equals("inprogress") ? o.restoreEnd : now + restoreSeconds * 1000L;
                job = new Job(newId(), cname, name, o, now, end);
                jobs.put(job.id, job);
                o.jobId = job.id;
                if (st.equals("archived")) {
                    o.restoreEnd = end;
                    if (o.slo != null) {
                        for (Seg s : o.slo) {
                            Container sc = containers.get(s.container);
                            Obj so = sc == null ? null : sc.objects.get(s.object);
                            if (so != null && sc.archive && so.restoreEnd < 0) {
                                so.restoreEnd = end;
                            }
                        }
                    }
                }
            }
        }
        ex.getResponseHeaders().set("X-Archive-Restore-JobId", job.id);
        empty(ex, 202);
        return 202;
    }

    private int job(HttpExchange ex, Container c, String id) throws IOException {
        if (id == null || id.isEmpty()) throw new Reply(400, "Bad Request: jobId is required");
        Job j = jobs.get(id);
        if (j == null || !j.container.equals(c.name)) throw new Reply(404, "Not Found");
        long now = System.currentTimeMillis();
        boolean done = now >= j.end;
        long span = j.end - j.start;
        int pct = done || span <= 0 ? 100 : (int) Math.min(100, (now - j.start) * 100 / span);
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"jobId\":").append(jsonString(j.id));
        sb.append(",\"completed\":").append(done);
        sb.append(",\"completedPercentage\":").append(pct);
        sb.append(",\"progress\":\"").append(done ? "SUCCESS" : "INPROGRESS").append('"');
        sb.append(",\"startTime\":\"").append(JOB_TIME.format(Instant.ofEpochMilli(j.start))).append('"');
        if (done) sb.append(",\"endTime\":\"").append(JOB_TIME.format(Instant.ofEpochMilli(j.end))).append('"');
        sb.append(",\"jobDetails\":{\"objectEtag\":")
                .append(jsonString(j.obj.slo != null ? unquote(j.obj.sloEtag) : j.obj.etag));
        sb.append(",\"objectExpiration\":\"").append(j.end + DAY_MS).append('"');
        if (j.obj.slo != null) {
            int total = j.obj.slo.size();
            sb.append(",\"totalSegments\":\"").append(total).append('"');
            sb.append(",\"restoredSegments\":\"").append(done ? total : 0).append('"');
        }
        sb.append("}}\n");
        send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        return 200;
    }

    private String newId() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        return "job-" + hex(b);
    }

    // ------------------------------------------------------------------ helpers

    /** Copies headers "prefix*" into meta (keys lower case without the prefix); an empty value removes one. */
    private static void applyMeta(Headers rq, String prefix, Map<String, String> meta) {
        for (Map.Entry<String, List<String>> e : rq.entrySet()) {
            String key = e.getKey().toLowerCase(Locale.ROOT);
            if (!key.startsWith(prefix) || key.length() == prefix.length()) continue;
            String value = e.getValue().isEmpty() ? "" : e.getValue().get(0).trim();
            String k = key.substring(prefix.length());
            if (value.isEmpty()) meta.remove(k);
            else meta.put(k, value);
        }
    }

    /** Decodes %XX sequences only ('+' stays a plus), as UTF-8. */
    static String decodePath(String s) {
        return percentDecode(s, false);
    }

    private static String percentDecode(String s, boolean plusIsSpace) {
        if (s.indexOf('%') < 0 && !(plusIsSpace && s.indexOf('+') >= 0)) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (ch == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** name=value pairs split on '&'; a parameter without '=' is a flag with an empty value. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = percentDecode(eq < 0 ? part : part.substring(0, eq), true);
            String v = eq < 0 ? "" : percentDecode(part.substring(eq + 1), true);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static String ts(long millis) {
        return String.format(Locale.ROOT, "%d.%05d", millis / 1000, (millis % 1000) * 100);
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    /** The string value of "field" in a flat JSON object, unescaped, or null. */
    private static String jsonField(String obj, String field) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(obj);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\' || i + 1 >= s.length()) {
                sb.append(ch);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    private static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}

// Stand-in for the app's backend (not available here): a small local server on the JDK's
// com.sun.net.httpserver. State lives in memory, seeded from stubs/server/seed.json (or the file
// named by -Dstub.seed). It serves the REST services (Rest), the legacy EMS endpoints of the web
// host (Ems), the ad SDK's servers (AdSdkServer) and content files: seeded images, pages, songs, lyrics,
// a video and sticker zips, and the files the app uploads to the presigned URLs it is handed.
// Start: java stubserver.LocalServer <port>
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Runs an in-memory HTTP backend on the loopback address, with each {base} in the seed text
 * replaced by this server's own URL before parsing, so seeded links reach the port actually bound
 * (port 0 takes a free one). Routes are kept in registration order as method, compiled pattern and
 * handler, and each {name} in a pattern becomes a named group matching one path segment. serve
 * tests the raw path against each route in turn, and the first full match with the right method
 * runs its handler under this object's lock, so handlers reach the shared plain maps of users,
 * tokens and PINs one at a time. A handler result that is not a Res is sent as JSON with status
 * 200; a path that some route matches under another method gets 405, an unmatched path 404 and any
 * exception 500, each with a {"code","message"} body. A PUT upload is accepted only once for each
 * name and signature pair held in presigned, since a successful upload removes that pair.
 */
public final class LocalServer {
    static final Gson GSON = new Gson();

    private final HttpServer http;
    private final List<Object[]> routes = new ArrayList<>();
    final String base;
    final JsonObject seed;
    final String forumId;
    final AtomicLong ids = new AtomicLong(1000);

    // users by id; tokens and refresh tokens name a user id; PINs by phone number
    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, Long> refreshTokens = new HashMap<>();
    final Map<String, String> pins = new HashMap<>();
    // content: path under /files/ -> bytes; presigned upload keys not yet used
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Set<String> presigned = ConcurrentHashMap.newKeySet();
    final AdSdkServer adSdk;
    final Rest rest;

    private LocalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json"))),
                StandardCharsets.UTF_8);
        seed = JsonParser.parseString(text.replace("{base}", base)).getAsJsonObject();
        forumId = seed.get("forumId").getAsString();
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("userId").getAsLong(), u.getAsJsonObject());
        }
        seedFiles();
        rest = new Rest(this);
        new Ems(this, rest);
        adSdk = new AdSdkServer(this);
        on("GET", "/files/(?<name>.+)", r -> {
            byte[] b = files.get(r.var("name"));
            return b == null ? Res.err(404, 404, "no such file") : Res.bytes(type(r.var("name")), b);
        });
        // The target of a presigned URL: the file is kept and served back under the same path.
        on("PUT", "/files/(?<name>up/.+)", r -> {
            if (!presigned.remove(r.var("name") + "?" + r.q("signature"))) {
                return Res.err(403, 403, "SignatureDoesNotMatch");
            }
            files.put(r.var("name"), r.body);
            return Res.text(200, "");
        });
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The PIN last sent to a phone (the server also logs it), for a user or a test to type. */
    public String pinFor(String phone) {
        return pins.get(phone);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[stub-server] listening on " + s.base + " (run the app with -Dstub.server=" + s.base + ")");
    }

    // ---- routing ----

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    void on(String method, String pattern, Handler h) {
        routes.add(new Object[]{method, Pattern.compile(pattern.replaceAll("\\{(\\w+)\\}", "(?<$1>[^/]+)")), h});
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            r.headers = ex.getRequestHeaders();
            r.body = ex.getRequestBody().readAllBytes();
            r.query = parseForm(ex.getRequestURI().getRawQuery());
            res = null;
            boolean pathKnown = false;
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!route[0].equals(r.method)) continue;
                r.m = m;
                Object out;
                synchronized (this) {
                    out = ((Handler) route[2]).handle(r);
                }
                res = out instanceof Res ? (Res) out : Res.json(200, out);
                break;
            }
            if (res == null) {
                res = pathKnown ? Res.err(405, 405, "Method Not Allowed") : Res.err(404, 404, "Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.err(500, 500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        }
        ex.close();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static final class Req {
        String method, path;
        Map<String, String> query;
        Headers headers;
        byte[] body;
        Matcher m;

        String var(String name) {
            return m.group(name);
        }

        long id(String name) {
            return Long.parseLong(var(name));
        }

        String q(String name) {
            return query.get(name);
        }

        int qi(String name, int def) {
            String v = q(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        JsonObject json() {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        JsonArray jsonArray() {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }
    }

    static final class Res {
        int code;
        String type;
        byte[] body;

        static Res bytes(String type, byte[] body) {
            Res r = new Res();
            r.code = 200;
            r.type = type;
            r.body = body;
            return r;
        }

        static Res text(int code, String text) {
            Res r = bytes("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            r.code = code;
            return r;
        }

        static Res json(int code, Object o) {
            Res r = bytes("application/json; charset=utf-8",
                    (o == null ? "" : o instanceof JsonElement ? o.toString() : GSON.toJson(o)).getBytes(StandardCharsets.UTF_8));
            r.code = code;
            return r;
        }

        /** The error body the client reads: {"code", "message"}. */
        static Res err(int http, int code, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("message", message);
            return json(http, o);
        }
    }

    // ---- users ----

    /** The user named by the Authorization header's bearer token, or null. */
    JsonObject caller(Req r) {
        String a = r.header("Authorization");
        if (a == null) return null;
        Long id = tokens.get(a.startsWith("Bearer ") ? a.substring(7).trim() : a.trim());
        return id == null ? null : users.get(id);
    }

    JsonObject newUser(String displayName) {
        JsonObject u = new JsonObject();
        long id = ids.incrementAndGet();
        u.addProperty("userId", id);
        u.addProperty("memberId", id);
        u.addProperty("businessUserId", "b" + id);
        u.addProperty("displayName", displayName);
        u.addProperty("portraitUrl", base + "/files/img/fan.png");
        u.addProperty("artist", false);
        u.addProperty("superFan", false);
        u.addProperty("freshUser", true);
        u.addProperty("credit", seed.get("newUserCredit").getAsLong());
        u.addProperty("hearts", 0);
        u.addProperty("createdAt", now());
        users.put(id, u);
        return u;
    }

    static String now() {
        return Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    // ---- content ----

    private void seedFiles() throws IOException {
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
            files.put("img/" + e.getKey(), png(Color.decode(e.getValue().getAsString())));
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("lyrics").entrySet()) {
            files.put("lyrics/" + e.getKey(), e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pages").entrySet()) {
            files.put("pages/" + e.getKey(), e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
        }
        for (JsonElement song : seed.getAsJsonArray("songFiles")) {
            files.put("songs/" + song.getAsString(), silentWav(30));
        }
        for (JsonElement video : seed.getAsJsonArray("videoFiles")) {
            files.put("video/" + video.getAsString(), silentMp4(5));
        }
        for (JsonElement zip : seed.getAsJsonArray("stickerZips")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                // entries named as the app's sticker pattern wants: <group>_<id>_<nn>_<nn>_<kind>_<n>.png
                String stem = zip.getAsString().replace(".zip", "");
                for (int i = 1; i <= 2; i++) {
                    for (int kind = 0; kind <= 1; kind++) {
                        zos.putNextEntry(new ZipEntry(stem + "_0" + i + "_" + kind + "_" + i + ".png"));
                        zos.write(png(new Color(0x30 * i, 0x90, 0x60 + 0x60 * kind)));
                        zos.closeEntry();
                    }
                }
            }
            files.put("stickers/" + zip.getAsString(), bos.toByteArray());
        }
    }

    static byte[] png(Color c) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    private static byte[] silentWav(int seconds) {
        int rate = 8000, n = rate * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) 0x80);
        return b.array();
    }

    /**
     * An ISO base media file whose movie header (mvhd) holds its length and whose one track's header
     * (tkhd) holds its frame size, 640 x 640 as the feed posts' media; no samples.
     */
    private static byte[] silentMp4(int seconds) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(236);
        b.putInt(20).put("ftypisom".getBytes()).putInt(0x200).put("isom".getBytes());
        // moov holding mvhd, version 0: times, timescale (ms), duration, rate, volume, matrix, next track
        b.putInt(216).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100).put(new byte[10])
                .putInt(0x10000).put(new byte[12]).putInt(0x10000).put(new byte[12]).putInt(0x40000000)
                .put(new byte[24]).putInt(2);
        // trak holding tkhd, version 0, enabled: times, track 1, duration, layer, group, volume, matrix, width, height
        b.putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes()).putInt(3).putInt(0).putInt(0).putInt(1)
                .putInt(0).putInt(seconds * 1000).put(new byte[16]).putInt(0x10000).put(new byte[12]).putInt(0x10000)
                .put(new byte[12]).putInt(0x40000000).putInt(640 << 16).putInt(640 << 16);
        return b.array();
    }

    static String type(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "text/plain; charset=utf-8";
    }
}

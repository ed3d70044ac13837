package com.beldedor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonStreamParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server (http://api.example/). It serves the catalogue in
 * stubs/server/catalogue.json: picks today's game, builds each game's zip (with its md5 and size),
 * answers Range requests with 206, draws solid-colour PNGs and stores uploaded statistics. The app
 * reaches it as an HTTP proxy, so it serves by path and ignores the host, query and body of API calls.
 * Image URLs the data file leaves out are filled in from the game key (or category code, tab or
 * banner id); resUrl, md5 and size always come from the zip built here.
 */
public final class StubServer {

    /** Base of every URL the server hands out. */
    public static final String BASE = "http://api.example/";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StubServer");
        t.setDaemon(true);
        return t;
    });
    private final JsonObject catalogue;
    private final List<JsonObject> games = new ArrayList<>();
    private final Map<String, byte[]> zips = new LinkedHashMap<>();
    /** Image path → "#RRGGBB,width,height"; the PNG is drawn on first request and kept. */
    private final Map<String, String> imageSpecs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<Map<String, String>>> forms = new ConcurrentHashMap<>();
    private final Set<String> devices = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean failing;
    private volatile LocalDate today;

    private StubServer(Path file) throws IOException {
        catalogue = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        int popHour = catalogue.get("popHour").getAsInt();
        for (JsonElement e : catalogue.getAsJsonArray("games")) {
            JsonObject g = e.getAsJsonObject();
            String key = g.get("key").getAsString();
            String colour = g.get("bgColor").getAsString();
            fill(g, "icon", "img/" + key + "/icon.png", colour, 96, 96);
            fill(g, "bgImg", "img/" + key + "/bg.png", colour, 360, 200);
            if (!g.has("avatar")) {
                g.addProperty("avatar", image("img/" + key + "/avatar.png", colour, 96, 96).substring(BASE.length()));
            }
            if (!g.has("previews")) {
                JsonArray previews = new JsonArray();
                for (int i = 1; i <= 3; i++) {
                    previews.add(image("img/" + key + "/preview" + i + ".png", colour, 200, 360));
                }
                g.add("previews", previews);
            }
            if (!g.has("launchers")) {
                JsonArray launchers = new JsonArray();
                launchers.add(image("img/" + key + "/launcher.png", colour, 200, 360));
                g.add("launchers", launchers);
            }
            if (!g.has("pop_hour")) {
                g.addProperty("pop_hour", popHour);
            }
            byte[] zip = buildZip(g.get("pkg").getAsString(), g.get("name").getAsString());
            zips.put("/res/" + key + ".zip", zip);
            g.addProperty("resUrl", BASE + "res/" + key + ".zip");
            g.addProperty("md5", md5(zip));
            g.addProperty("size", zip.length);
            games.add(g);
        }
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            fill(c, "icon", "img/cate/" + c.get("code").getAsString() + ".png", c.get("color").getAsString(), 96, 96);
        }
        for (JsonElement e : catalogue.getAsJsonArray("tabs")) {
            JsonObject t = e.getAsJsonObject();
            fill(t, "bannerUrl", "img/tab/" + t.get("id").getAsInt() + ".png", t.get("color").getAsString(), 360, 160);
        }
        for (JsonElement e : catalogue.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            fill(b, "iconUrl", "img/banner/" + b.get("id").getAsLong() + ".png", b.get("color").getAsString(), 360, 160);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1, a free port, with stubs/server/catalogue.json (cwd = project root). */
    public static StubServer start() throws IOException {
        return start(Paths.get("stubs/server/catalogue.json"));
    }

    /** Starts a server on 127.0.0.1, a free port, with the given catalogue. */
    public static StubServer start(Path catalogue) throws IOException {
        StubServer s = new StubServer(catalogue);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Points the JVM's http.proxyHost/Port at this server, so http://api.example/ reaches it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** While true, every request gets an empty HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The date /api/game/daily serves; null (the default) means the host's local today. */
    public void setToday(LocalDate date) {
        today = date;
    }

    /** Request paths in arrival order. */
    public List<String> paths() {
        return snapshot(paths);
    }

    /** The Range header of each zip request, "" when absent. */
    public List<String> ranges() {
        return snapshot(ranges);
    }

    /** Uploaded records of /api/stat/data: net, type, date, key, value (Base64-decoded), ext. */
    public List<Map<String, String>> events() {
        return snapshot(events);
    }

    /** The fields (query and form body) of each request to a statistics path, e.g. "/api/stat/user". */
    public List<Map<String, String>> received(String path) {
        return snapshot(forms.getOrDefault(path, Collections.emptyList()));
    }

    /** A game of the catalogue with its URLs, md5 and size filled in; null for an unknown key. */
    public JsonObject game(String key) {
        for (JsonObject g : games) {
            if (g.get("key").getAsString().equals(key)) {
                return g.deepCopy();
            }
        }
        return null;
    }

    /** The key of the game /api/game/daily serves today. */
    public String dailyKey() {
        return daily().get("key").getAsString();
    }

    /** The zip bytes of a game. */
    public byte[] zip(String key) {
        return zips.get("/res/" + key + ".zip").clone();
    }

    private static <T> List<T> snapshot(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private void fill(JsonObject o, String field, String path, String colour, int w, int h) {
        if (!o.has(field)) {
            o.addProperty(field, image(path, colour, w, h));
        }
    }

    private String image(String path, String colour, int w, int h) {
        imageSpecs.put("/" + path, colour + "," + w + "," + h);
        return BASE + path;
    }

    /** Today's game: the catalogue's games taken in turn, one per day. */
    private JsonObject daily() {
        LocalDate day = today != null ? today : LocalDate.now();
        JsonObject g = games.get((int) Math.floorMod(day.toEpochDay(), (long) games.size())).deepCopy();
        g.addProperty("pop_date", day.toString());
        return g;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            paths.add(path);
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (failing) {
                send(ex, 500, null, null);
            } else if (!method.equals("GET") && !method.equals("POST")) {
                send(ex, 405, null, null);
            } else if (zips.containsKey(path)) {
                sendZip(ex, zips.get(path));
            } else if (imageSpecs.containsKey(path)) {
                send(ex, 200, "image/png", images.computeIfAbsent(path, p -> png(imageSpecs.get(p))));
            } else if (path.startsWith("/api/stat/")) {
                Map<String, String> fields = parseForm(ex.getRequestURI().getRawQuery());
                fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                forms.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(fields);
                String reply = stat(path, fields);
                send(ex, reply == null ? 404 : 200, "text/plain; charset=utf-8",
                        reply == null ? null : reply.getBytes(StandardCharsets.UTF_8));
            } else {
                JsonObject reply = api(path);
                if (reply == null) {
                    send(ex, 404, null, null);
                } else {
                    reply.addProperty("success", true);
                    reply.addProperty("statusCode", 200);
                    send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    /** The payload of a game API path, or null when the path is unknown. */
    private JsonObject api(String path) {
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/api/game/daily": {
                JsonObject byDate = new JsonObject();
                if (!games.isEmpty()) {
                    JsonArray list = new JsonArray();
                    JsonObject g = daily();
                    list.add(g);
                    byDate.add(g.get("pop_date").getAsString(), list);
                }
                reply.add("games", byDate);
                return reply;
            }
            case "/api/game/cates":
                reply.add("cates", catalogue.get("categories").deepCopy());
                return reply;
            case "/api/feature/tab":
                reply.add("tabs", catalogue.get("tabs").deepCopy());
                return reply;
            case "/api/banner/list":
                reply.add("banners", catalogue.get("banners").deepCopy());
                return reply;
            case "/api/game/all": {
                JsonArray list = new JsonArray();
                games.forEach(g -> list.add(g.deepCopy()));
                reply.add("games", list);
                reply.addProperty("totalPages", 1);
                return reply;
            }
            default:
                return null;
        }
    }

    /** The reply text of a statistics path, or null when the path is unknown. */
    private String stat(String path, Map<String, String> fields) {
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/api/stat/config":
                return catalogue.get("stat").toString();
            case "/api/stat/user": {
                String androidId = fields.getOrDefault("androidId", "");
                reply.addProperty("success", true);
                reply.addProperty("userId", UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString());
                // 200 marks a new user; a device seen before gets its old id back with 201.
                reply.addProperty("statusCode", devices.add(androidId) ? 200 : 201);
                return reply.toString();
            }
            case "/api/stat/install":
                return "ok";
            case "/api/stat/data":
                storeRecords(fields.getOrDefault("data", ""));
                reply.addProperty("content", "ok");
                reply.addProperty("date", System.currentTimeMillis());
                return reply.toString();
            case "/api/stat/login":
                reply.addProperty("success", true);
                return reply.toString();
            default:
                return null;
        }
    }

    /** Splits concatenated {net,type,date,key,value,ext} records and decodes each value. */
    private void storeRecords(String data) {
        JsonStreamParser parser = new JsonStreamParser(data);
        while (parser.hasNext()) {
            Map<String, String> record = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : parser.next().getAsJsonObject().entrySet()) {
                record.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
            String value = record.get("value");
            if (value != null) {
                try {
                    record.put("value", new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException notBase64) {
                    // kept as sent
                }
            }
            events.add(record);
        }
    }

    /** Answers a byte range (bytes=a- or bytes=a-b) with 206, or the whole file with 200. */
    private void sendZip(HttpExchange ex, byte[] zip) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        if (range == null) {
            send(ex, 200, "application/zip", zip);
            return;
        }
        int len = zip.length;
        long from;
        long to;
        try {
            String spec = range.trim().substring("bytes=".length());
            int dash = spec.indexOf('-');
            String a = spec.substring(0, dash).trim();
            String b = spec.substring(dash + 1).trim();
            if (a.isEmpty()) {
                from = Math.max(0, len - Long.parseLong(b));
                to = len - 1;
            } else {
                from = Long.parseLong(a);
                to = b.isEmpty() ? len - 1 : Math.min(Long.parseLong(b), len - 1);
            }
        } catch (RuntimeException bad) {
            from = len;
            to = -1;
        }
        if (from >= len || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, null, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(zip, (int) from, part, 0, part.length);
        send(ex, 206, "application/zip", part);
    }

    /** Sends a body with an exact Content-Length (no chunking); a null body sends none. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Parses "a=1&b=2" (URL-encoded); a value that does not decode is kept as sent. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(k), decode(v));
        }
        return fields;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A zip holding game/<pkg>.apk; fixed entry times keep the bytes the same on every run. */
    private static byte[] buildZip(String pkg, String name) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            ZipEntry entry = new ZipEntry("game/" + pkg + ".apk");
            entry.setTime(1577836800000L);
            zip.putNextEntry(entry);
            zip.write(buildApk(pkg, name));
            zip.closeEntry();
        }
        return buf.toByteArray();
    }

    /** Any small bytes serve as the APK: here a zip naming the game's package. */
    private static byte[] buildApk(String pkg, String name) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream apk = new ZipOutputStream(buf)) {
            ZipEntry entry = new ZipEntry("assets/game.txt");
            entry.setTime(1577836800000L);
            apk.putNextEntry(entry);
            apk.write((pkg + "\n" + name + "\n").getBytes(StandardCharsets.UTF_8));
            apk.closeEntry();
        }
        return buf.toByteArray();
    }

    /** A PNG of one colour from "#RRGGBB,width,height". */
    private static byte[] png(String spec) {
        String[] p = spec.split(",");
        int rgb = Integer.parseInt(p[0].substring(1), 16);
        BufferedImage img = new BufferedImage(Integer.parseInt(p[1]), Integer.parseInt(p[2]), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ImageIO.write(img, "png", buf);
            return buf.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

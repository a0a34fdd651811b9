/*
 * STAND-IN: a small working replacement of the personal cloud store's server, which is outside
 * code that can't be had here. It serves the HTTP/JSON API that ApiClient speaks under /api on
 * 127.0.0.1: accounts with salted PBKDF2 password hashes and bearer tokens that logout revokes,
 * groups with their item counts, items per account in their saved order, streamed uploads whose
 * bytes are kept in the data folder, downloads with Content-Length, and thumbnails for image
 * items (the stored image itself; video and APK previews would need a renderer). Accounts, groups
 * and order live in memory; the uploaded bytes live in the data folder as <item id>.bin.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=site.meltato.vault.stub.StoreServer -Dexec.arguments=8787,target/store
 */
package site.meltato.vault.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class StoreServer {

    private static final class Account {
        String username;
        byte[] salt;
        byte[] hash;
        final Map<Integer, Group> groups = new LinkedHashMap<>();
        final List<Item> items = new ArrayList<>();
    }

    private static final class Group {
        int id;
        String name;
    }

    private static final class Item {
        String id;
        String title;
        String note;
        List<String> tags = new ArrayList<>();
        Integer groupId;
        String kind;
        String mime;
        String originalName;
        long size;
        long createdAt;
    }

    /** 服务器拒绝请求：状态码和给用户看的中文原因。 */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private int nextGroupId = 1;

    public StoreServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        File dir = new File(args.length > 1 ? args[1] : "target/store");
        StoreServer s = new StoreServer(port, dir);
        System.out.println("stand-in store: http://127.0.0.1:" + s.port() + "/api  data: " + dir.getAbsolutePath());
    }

    // ---- 路由 ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/api".length());
            String method = ex.getRequestMethod();
            String[] seg = path.replaceAll("^/+|/+$", "").split("/");
            if (seg[0].equals("auth")) {
                auth(ex, method, seg.length > 1 ? seg[1] : "");
                return;
            }
            Account acc = account(ex);
            if (seg[0].equals("groups")) {
                groups(ex, acc, method, seg.length > 1 ? seg[1] : null);
            } else if (seg[0].equals("items")) {
                items(ex, acc, method, seg.length > 1 ? seg[1] : null, seg.length > 2 ? seg[2] : null);
            } else {
                throw new Refusal(404, "接口不存在");
            }
        } catch (Refusal r) {
            sendError(ex, r.status, r.getMessage());
        } catch (JSONException | RuntimeException e) {
            sendError(ex, 400, "请求格式不正确");
        } finally {
            ex.close();
        }
    }

    private void auth(HttpExchange ex, String method, String action) throws IOException, JSONException, Refusal {
        if (!method.equals("POST")) throw new Refusal(405, "不支持的请求");
        if (action.equals("logout")) {
            String t = bearer(ex);
            synchronized (this) {
                if (t != null) tokens.remove(t);
            }
            sendJson(ex, 200, new JSONObject().put("ok", true));
            return;
        }
        JSONObject body = body(ex);
        String username = body.optString("username", "").trim();
        String password = body.optString("password", "");
        Account acc;
        synchronized (this) {
            if (action.equals("register")) {
                if (username.isEmpty()) throw new Refusal(400, "请输入用户名");
                if (password.length() < 6) throw new Refusal(400, "密码至少需要 6 位");
                if (accounts.containsKey(username)) throw new Refusal(409, "这个用户名已经被注册了");
                acc = new Account();
                acc.username = username;
                acc.salt = new byte[16];
                random.nextBytes(acc.salt);
                acc.hash = hash(password, acc.salt);
                accounts.put(username, acc);
            } else if (action.equals("login")) {
                acc = accounts.get(username);
                if (acc == null || !java.security.MessageDigest.isEqual(acc.hash, hash(password, acc.salt))) {
                    throw new Refusal(401, "用户名或密码不正确");
                }
            } else {
                throw new Refusal(404, "接口不存在");
            }
            String token = newId(24);
            tokens.put(token, acc);
            sendJson(ex, 200, new JSONObject().put("token", token).put("username", username));
        }
    }

    private void groups(HttpExchange ex, Account acc, String method, String idText)
            throws IOException, JSONException, Refusal {
        synchronized (this) {
            if (idText == null && method.equals("GET")) {
                JSONArray arr = new JSONArray();
                for (Group g : acc.groups.values()) arr.put(groupJson(acc, g));
                sendJson(ex, 200, new JSONObject().put("groups", arr));
            } else if (idText == null && method.equals("POST")) {
                Group g = new Group();
                g.name = groupName(body(ex));
                g.id = nextGroupId++;
                acc.groups.put(g.id, g);
                sendJson(ex, 200, groupJson(acc, g));
            } else if (idText != null) {
                Group g = acc.groups.get(parseInt(idText));
                if (g == null) throw new Refusal(404, "分组不存在");
                if (method.equals("PUT")) {
                    g.name = groupName(body(ex));
                } else if (method.equals("DELETE")) {
                    acc.groups.remove(g.id);
                    // 分组里的内容移到未分组。
                    for (Item it : acc.items) if (it.groupId != null && it.groupId == g.id) it.groupId = null;
                } else {
                    throw new Refusal(405, "不支持的请求");
                }
                sendJson(ex, 200, new JSONObject().put("ok", true));
            } else {
                throw new Refusal(405, "不支持的请求");
            }
        }
    }

    private void items(HttpExchange ex, Account acc, String method, String id, String sub)
            throws IOException, JSONException, Refusal {
        if (id == null && method.equals("POST")) {
            upload(ex, acc);
            return;
        }
        if (id != null && sub != null && method.equals("GET")) {
            Item it = find(acc, id);
            if (sub.equals("thumb") && !"image".equals(it.kind)) throw new Refusal(404, "这个项目没有预览");
            if (!sub.equals("thumb") && !sub.equals("file")) throw new Refusal(404, "接口不存在");
            sendFile(ex, it);
            return;
        }
        synchronized (this) {
            if (id == null && method.equals("GET")) {
                JSONArray arr = new JSONArray();
                for (Item it : acc.items) arr.put(itemJson(acc, it));
                sendJson(ex, 200, new JSONObject().put("items", arr));
            } else if ("order".equals(id) && method.equals("PUT")) {
                reorder(acc, body(ex).getJSONArray("ids"));
                sendJson(ex, 200, new JSONObject().put("ok", true));
            } else if (id != null && method.equals("PUT")) {
                Item it = find(acc, id);
                patch(acc, it, body(ex));
                sendJson(ex, 200, itemJson(acc, it));
            } else if (id != null && method.equals("DELETE")) {
                Item it = find(acc, id);
                acc.items.remove(it);
                new File(dataDir, it.id + ".bin").delete();
                sendJson(ex, 200, new JSONObject().put("ok", true));
            } else {
                throw new Refusal(405, "不支持的请求");
            }
        }
    }

    /** 新顺序必须正好列出账号下的全部项目，每个一次。 */
    private void reorder(Account acc, JSONArray ids) throws JSONException, Refusal {
        Map<String, Item> byId = new HashMap<>();
        for (Item it : acc.items) byId.put(it.id, it);
        List<Item> ordered = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            Item it = byId.remove(ids.getString(i));
            if (it == null) throw new Refusal(400, "顺序与云端内容不一致，请刷新后重试");
            ordered.add(it);
        }
        if (!byId.isEmpty()) throw new Refusal(400, "顺序与云端内容不一致，请刷新后重试");
        acc.items.clear();
        acc.items.addAll(ordered);
    }

    private void patch(Account acc, Item it, JSONObject body) throws JSONException, Refusal {
        if (body.has("title")) {
            String t = body.getString("title").trim();
            if (t.isEmpty()) throw new Refusal(400, "标题不能为空");
            it.title = t;
        }
        if (body.has("note")) it.note = body.getString("note");
        if (body.has("tags")) {
            JSONArray arr = body.getJSONArray("tags");
            it.tags = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) it.tags.add(arr.getString(i));
        }
        if (body.has("groupId")) it.groupId = checkGroup(acc, body.isNull("groupId") ? null : body.getInt("groupId"));
    }

    /** 上传：正文是文件本身，标题等在查询参数里；新项目排在最前。 */
    private void upload(HttpExchange ex, Account acc) throws IOException, JSONException, Refusal {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Item it = new Item();
        it.id = newId(9);
        String name = q.getOrDefault("name", "");
        it.originalName = name.isEmpty() ? "file" : name;
        it.title = q.getOrDefault("title", "").trim();
        if (it.title.isEmpty()) it.title = it.originalName;
        it.note = q.getOrDefault("note", "");
        for (String t : q.getOrDefault("tags", "").split("[,，\\s]+")) if (!t.isEmpty()) it.tags.add(t);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        it.mime = (type == null || type.isEmpty()) ? "application/octet-stream" : type;
        it.kind = kindOf(it.mime, it.originalName);
        it.createdAt = System.currentTimeMillis();
        synchronized (this) {
            it.groupId = checkGroup(acc, q.containsKey("groupId") ? parseInt(q.get("groupId")) : null);
        }
        File file = new File(dataDir, it.id + ".bin");
        long size;
        try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
            size = in.transferTo(out);
        }
        if (size == 0) {
            file.delete();
            throw new Refusal(400, "文件是空的，没有上传");
        }
        it.size = size;
        synchronized (this) {
            acc.items.add(0, it);
            sendJson(ex, 200, itemJson(acc, it));
        }
    }

    private void sendFile(HttpExchange ex, Item it) throws IOException, Refusal {
        File f = new File(dataDir, it.id + ".bin");
        if (!f.exists()) throw new Refusal(404, "云端文件不存在了");
        ex.getResponseHeaders().set("Content-Type", it.mime);
        ex.sendResponseHeaders(200, it.size);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    // ---- 规则 ----

    static String kindOf(String mime, String name) {
        String m = mime.toLowerCase(Locale.ROOT);
        String n = name.toLowerCase(Locale.ROOT);
        if (m.startsWith("image/") || n.matches(".*\\.(png|jpe?g|gif|webp|bmp|heic)$")) return "image";
        if (m.startsWith("video/") || n.matches(".*\\.(mp4|mov|mkv|webm|avi|3gp)$")) return "video";
        if (m.equals("application/vnd.android.package-archive") || n.endsWith(".apk")) return "apk";
        return "file";
    }

    private static JSONObject groupJson(Account acc, Group g) throws JSONException {
        int count = 0;
        for (Item it : acc.items) if (it.groupId != null && it.groupId == g.id) count++;
        return new JSONObject().put("id", g.id).put("name", g.name).put("itemCount", count);
    }

    private JSONObject itemJson(Account acc, Item it) throws JSONException {
        Group g = it.groupId == null ? null : acc.groups.get(it.groupId);
        return new JSONObject().put("id", it.id).put("title", it.title).put("note", it.note)
                .put("tags", new JSONArray(it.tags))
                .put("groupId", it.groupId == null ? JSONObject.NULL : it.groupId)
                .put("groupName", g == null ? JSONObject.NULL : g.name)
                .put("kind", it.kind).put("mime", it.mime).put("originalName", it.originalName)
                .put("size", it.size).put("createdAt", it.createdAt)
                .put("hasThumb", "image".equals(it.kind));
    }

    private Item find(Account acc, String id) throws Refusal {
        synchronized (this) {
            for (Item it : acc.items) if (it.id.equals(id)) return it;
        }
        throw new Refusal(404, "项目不存在");
    }

    private Integer checkGroup(Account acc, Integer groupId) throws Refusal {
        if (groupId != null && !acc.groups.containsKey(groupId)) throw new Refusal(400, "分组不存在");
        return groupId;
    }

    private static String groupName(JSONObject body) throws Refusal {
        String name = body.optString("name", "").trim();
        if (name.isEmpty()) throw new Refusal(400, "分组名称不能为空");
        return name;
    }

    private Account account(HttpExchange ex) throws Refusal {
        String t = bearer(ex);
        synchronized (this) {
            Account acc = t == null ? null : tokens.get(t);
            if (acc == null) throw new Refusal(401, "登录已过期，请重新登录");
            return acc;
        }
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return (h != null && h.startsWith("Bearer ")) ? h.substring(7).trim() : null;
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static int parseInt(String s) throws Refusal {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Refusal(404, "分组不存在");
        }
    }

    // ---- HTTP ----

    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String s = buf.toString(StandardCharsets.UTF_8);
        return s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** 拒绝前读完请求正文，客户端才能完整发出并收到错误。 */
    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException ignored) { }
        send(ex, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, body.toString());
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

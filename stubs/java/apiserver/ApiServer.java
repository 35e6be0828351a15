/*
 * Stand-in replacement of the app's API server, for local runs and tests only (not the real
 * service). A plain JDK HTTP server that keeps its own data in memory, seeded at start from
 * <dataDir>/seed.json and the media files beside it. It answers the app's form-encoded API calls,
 * takes the Qiniu form uploads that the upload client posts to it in proxy form, issues the codes
 * of the SMS stand-in and serves stored and seeded files at <baseUrl>/files/<key>.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API server replacement. Replies are {"result":true, ...} or
 * {"result":false,"error":{"code":..,"message":..}}; lists page by 15 with the form field "page"
 * (1-based). A login is a token (form field or header "token") mapped to a user id.
 */
public class ApiServer implements HttpHandler {

    private static final int PAGE_SIZE = 15;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final HttpServer server;
    private final String baseUrl;
    /** Stored files by key: the seeded media and every upload. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> uploadTokens = new HashSet<>();
    private final List<JSONObject> channels = new ArrayList<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> topics = new ArrayList<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    /** Follow relations {follower id, followed id}, oldest first. */
    private final List<int[]> follows = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signKey = new byte[20];

    /** An error answered in the API's error format. */
    private static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Render {
        Object apply(JSONObject o) throws Exception;
    }

    private ApiServer(int port, String dataDir) throws Exception {
        random.nextBytes(signKey);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        seed(new File(dataDir));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * Starts a server on the port (0 = any free port), seeded from dataDir.
     */
    public static ApiServer start(int port, String dataDir) {
        try {
            return new ApiServer(port, dataDir);
        } catch (Exception e) {
            throw new IllegalStateException("API server stand-in failed to start", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The last code issued for the mobile through sms/sendCode, or null.
     */
    public String getSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Runs until killed: args[0] the port (default 8080), args[1] the data dir (default
     * "stubs/data").
     */
    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/data");
        System.out.println("API server stand-in running at " + s.getBaseUrl());
    }

    private void seed(File dir) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isFile() && !f.getName().equals("seed.json")) {
                files.put(f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()),
                StandardCharsets.UTF_8));
        addAll(channels, seed.getJSONArray("channels"));
        addAll(users, seed.getJSONArray("users"));
        addAll(topics, seed.getJSONArray("topics"));
        addAll(comments, seed.getJSONArray("comments"));
        JSONArray f = seed.getJSONArray("follows");
        for (int i = 0; i < f.length(); i++) {
            follow(f.getJSONArray(i).getInt(0), f.getJSONArray(i).getInt(1));
        }
        for (JSONObject c : comments) {
            commentMessage(user(c.getInt("userId")), find(topics, c.getInt("topicId")), c);
        }
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (method.equals("GET") && path.startsWith("/files/")) {
                byte[] data = files.get(path.substring(7));
                if (data == null) {
                    send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(path, data), data);
                }
            } else if (method.equals("POST") && (path.equals("/") || (host != null && host.startsWith("upload.qiniu.com")))) {
                upload(ex);
            } else {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String token = p.containsKey("token") ? p.get("token") : ex.getRequestHeaders().getFirst("token");
                JSONObject reply;
                int status = 200;
                synchronized (this) {
                    try {
                        reply = call(path.substring(1), p, token == null ? null : user(tokens.getOrDefault(token, 0)));
                        if (reply == null) {
                            status = 404;
                            throw new ApiError("noSuchApi", "没有这个接口: " + path);
                        }
                        reply.put("result", true);
                    } catch (ApiError e) {
                        reply = new JSONObject().put("result", false).put("error",
                                new JSONObject().put("code", e.code).put("message", e.getMessage()));
                    }
                }
                send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * Answers one API call; null for an unknown one. me is the user of a valid token, else null.
     */
    private JSONObject call(String api, Map<String, String> p, JSONObject me) throws Exception {
        JSONObject ok = new JSONObject();
        switch (api) {
            case "sms/sendCode": {
                String mobile = str(p, "mobile");
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(mobile, code);
                System.out.println("SMS code for " + mobile + ": " + code);
                return ok;
            }
            case "channel/getAllList":
                return ok.put("channels", page(channels, p, c -> c));
            case "topic/getList": {
                int userId = num(p, "userId", 0), type = num(p, "type", 0);
                List<JSONObject> list = newest(topics, t -> (userId == 0 || t.optInt("userId") == userId)
                        && (type == 0 || t.optInt("type") == type));
                if ("hot".equals(p.get("order"))) {
                    list.sort(Comparator.comparingInt((JSONObject t) -> -t.optInt("likeCount")));
                }
                return topicPage(list, p, me);
            }
            case "topic/getMyList": {
                int id = need(me);
                return topicPage(newest(topics, t -> t.optInt("userId") == id), p, me);
            }
            case "topic/getMyFollowList": {
                int id = need(me);
                return topicPage(newest(topics, t -> isFollow(id, t.optInt("userId"))), p, me);
            }
            case "topic/getMyCommentList": {
                int id = need(me);
                return topicPage(newest(topics, t -> !newest(comments, c -> c.optInt("userId") == id
                        && c.optInt("topicId") == t.optInt("id")).isEmpty()), p, me);
            }
            case "topic/add": {
                int id = need(me), type = num(p, "type", 0);
                String text = p.getOrDefault("text", "");
                JSONObject topic = new JSONObject().put("id", nextId(topics)).put("userId", id).put("type", type)
                        .put("text", text).put("time", now()).put("likeCount", 0).put("forwardCount", 0);
                if (type == 2) {
                    JSONObject r = new JSONObject(str(p, "resource"));
                    String key = r.optString("url");
                    if (!files.containsKey(key)) {
                        throw new ApiError("notFound", "图片未上传");
                    }
                    topic.put("resource", new JSONObject().put("url", key).put("cover", key)
                            .put("width", r.optInt("width")).put("height", r.optInt("height")));
                } else if (type != 1 || text.trim().isEmpty()) {
                    throw new ApiError("badParam", "内容不能为空");
                }
                topics.add(topic);
                return ok.put("topic", topicJson(topic, me));
            }
            case "topic/like":
            case "topic/dislike": {
                JSONObject topic = find(topics, num(p, "id", 0));
                int count = Math.max(0, topic.getInt("likeCount") + (api.endsWith("/like") ? 1 : -1));
                topic.put("likeCount", count);
                if (api.endsWith("/like") && (me == null || me.getInt("id") != topic.getInt("userId"))) {
                    message(topic.getInt("userId"), me, "topic", topic, "赞了你的囧贴", now());
                }
                return ok.put("likeCount", count);
            }
            case "comment/getList": {
                int topicId = find(topics, num(p, "topicId", 0)).getInt("id");
                boolean hot = "1".equals(p.get("hot"));
                List<JSONObject> list = newest(comments, c -> c.optInt("topicId") == topicId
                        && (!hot || c.optInt("likeCount") > 0));
                if (hot) {
                    list.sort(Comparator.comparingInt((JSONObject c) -> -c.optInt("likeCount")));
                }
                return ok.put("comments", page(list, p, c -> commentJson(c, me)));
            }
            case "comment/add": {
                int id = need(me);
                JSONObject topic = find(topics, num(p, "topicId", 0));
                String text = str(p, "text");
                if (text.trim().isEmpty()) {
                    throw new ApiError("badParam", "评论不能为空");
                }
                JSONObject c = new JSONObject().put("id", nextId(comments)).put("topicId", topic.getInt("id"))
                        .put("userId", id).put("text", text).put("time", now()).put("likeCount", 0);
                comments.add(c);
                commentMessage(me, topic, c);
                return ok.put("comment", commentJson(c, me));
            }
            case "comment/like":
            case "comment/dislike": {
                JSONObject c = find(comments, num(p, "id", 0));
                int count = Math.max(0, c.getInt("likeCount") + (api.endsWith("/like") ? 1 : -1));
                c.put("likeCount", count);
                return ok.put("likeCount", count);
            }
            case "message/getMyList": {
                int id = need(me);
                String type = p.get("type");
                List<JSONObject> list = newest(messages, m -> m.optInt("to") == id
                        && (type == null || type.equals(m.optString("type"))));
                // a message is read once it has been listed
                return ok.put("messages", page(list, p, m -> {
                    JSONObject j = messageJson(m, me);
                    m.put("read", true);
                    return j;
                }));
            }
            case "user/login": {
                JSONObject u = byMobile(str(p, "username"));
                if (u == null || !u.getString("password").equals(str(p, "password"))) {
                    throw new ApiError("wrongPassword", "用户名或密码错误");
                }
                return login(u);
            }
            case "user/authorizeLogin": {
                String type = str(p, "type"), openId = type + ":" + str(p, "openId");
                str(p, "appId");
                str(p, "accessToken");
                List<JSONObject> found = newest(users, u -> openId.equals(u.optString("openId")));
                JSONObject u = found.isEmpty() ? null : found.get(0);
                if (u == null) {
                    int id = nextId(users);
                    u = new JSONObject().put("id", id).put("openId", openId)
                            .put("nickname", ("QQ".equals(type) ? "QQ用户" : "微博用户") + id);
                    users.add(u);
                }
                return login(u);
            }
            case "user/isRegisterMobile":
                return ok.put("isRegisterMobile", byMobile(str(p, "mobile")) != null);
            case "user/validateCode":
                if (!str(p, "code").equals(smsCodes.get(str(p, "mobile")))) {
                    throw new ApiError("wrongCode", "验证码错误");
                }
                return ok;
            case "user/register": {
                String mobile = str(p, "mobile");
                if (byMobile(mobile) != null) {
                    throw new ApiError("mobileRegistered", "手机号码已注册");
                }
                JSONObject u = new JSONObject().put("id", nextId(users)).put("mobile", mobile)
                        .put("password", str(p, "password")).put("nickname", str(p, "nickname"));
                users.add(u);
                return login(u);
            }
            case "user/resetPassword": {
                JSONObject u = byMobile(str(p, "mobile"));
                if (u == null) {
                    throw new ApiError("mobileNotRegistered", "手机号码未注册");
                }
                u.put("password", str(p, "password"));
                return ok;
            }
            case "user/updatePassword":
                need(me);
                if (!me.optString("password").equals(str(p, "oldPassword"))) {
                    throw new ApiError("wrongPassword", "原密码错误");
                }
                me.put("password", str(p, "password"));
                return ok;
            case "user/getUploadToken": {
                need(me);
                String policy = b64(new JSONObject().put("scope", str(p, "bucket"))
                        .put("deadline", System.currentTimeMillis() / 1000 + 3600).toString().getBytes(StandardCharsets.UTF_8));
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(signKey, "HmacSHA1"));
                String token = "stubAccessKey:" + b64(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) + ":" + policy;
                uploadTokens.add(token);
                return ok.put("token", token);
            }
            case "user/updateAvatar": {
                need(me);
                String key = str(p, "avatar");
                if (!files.containsKey(key)) {
                    throw new ApiError("notFound", "头像未上传");
                }
                me.put("avatar", key);
                return ok.put("avatar", url(key));
            }
            case "user/updateNickname": {
                need(me);
                String nickname = str(p, "nickname").trim();
                if (nickname.isEmpty()) {
                    throw new ApiError("badParam", "昵称不能为空");
                }
                me.put("nickname", nickname);
                return ok.put("nickname", nickname);
            }
            case "user/getSingle":
                return ok.put("user", userJson(find(users, num(p, "id", 0)), me));
            case "user/addFollow":
            case "user/deleteFollow": {
                int id = need(me), other = find(users, num(p, "id", 0)).getInt("id");
                if (id == other) {
                    throw new ApiError("badParam", "不能关注自己");
                }
                if (api.equals("user/deleteFollow")) {
                    follows.removeIf(f -> f[0] == id && f[1] == other);
                } else if (!isFollow(id, other)) {
                    follow(id, other);
                }
                return ok;
            }
            case "user/getMyFansList":
            case "user/getMyFollowList": {
                int id = p.containsKey("id") ? find(users, num(p, "id", 0)).getInt("id") : need(me);
                boolean fans = api.equals("user/getMyFansList");
                List<JSONObject> list = new ArrayList<>();
                for (int i = follows.size() - 1; i >= 0; i--) {
                    int[] f = follows.get(i);
                    if (f[fans ? 1 : 0] == id) {
                        list.add(user(f[fans ? 0 : 1]));
                    }
                }
                return ok.put("users", page(list, p, u -> userJson(u, me)));
            }
            case "user/getBestList": {
                int id = me == null ? 0 : me.getInt("id");
                List<JSONObject> list = newest(users, u -> u.optInt("id") != id);
                list.sort(Comparator.comparingInt((JSONObject u) -> -topicCount(u.optInt("id"))));
                return ok.put("users", page(list, p, u -> userJson(u, me)));
            }
            default:
                return null;
        }
    }

    /**
     * The Qiniu form upload (multipart fields token, key, file): stored under the key when the
     * token is one this server issued and has not expired.
     */
    private void upload(HttpExchange ex) throws Exception {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        Map<String, byte[]> parts = b.find() ? multipart(ex.getRequestBody().readAllBytes(), b.group(1)) : new HashMap<>();
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
        byte[] file = parts.get("file");
        JSONObject reply = new JSONObject();
        int status = 200;
        boolean issued;
        synchronized (this) {
            issued = uploadTokens.contains(token);
        }
        // Only the issued-token set and the deadline are checked here; the token's scope is never
        // compared with the upload, unlike Qiniu, which rejects an upload outside the bucket (or
        // bucket and key) its token's scope names.
        if (!issued || new JSONObject(new String(Base64.getUrlDecoder().decode(token.split(":")[2]),
                StandardCharsets.UTF_8)).getLong("deadline") < System.currentTimeMillis() / 1000) {
            status = 401;
            reply.put("error", "bad token");
        } else if (file == null) {
            status = 400;
            reply.put("error", "file is missing");
        } else {
            String hash = b64(MessageDigest.getInstance("SHA-1").digest(file));
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
            files.put(key, file);
            reply.put("key", key).put("hash", hash);
        }
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(random.nextLong()));
        send(ex, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no CRLF before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (pos >= -2) {
            int headerEnd = indexOf(body, blank, pos + delimiter.length);
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, pos + delimiter.length, headerEnd - pos - delimiter.length, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, headerEnd + 4, next));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> p = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static String contentType(String path, byte[] data) {
        String head = new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1);
        if (path.endsWith(".png") || head.startsWith("\u0089PNG")) {
            return "image/png";
        } else if (path.endsWith(".gif") || head.startsWith("GIF8")) {
            return "image/gif";
        } else if (path.endsWith(".jpg") || head.startsWith("\u00ff\u00d8")) {
            return "image/jpeg";
        }
        return path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String str(Map<String, String> p, String name) throws ApiError {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new ApiError("badParam", "缺少参数 " + name);
        }
        return v;
    }

    private static int num(Map<String, String> p, String name, int fallback) throws ApiError {
        try {
            return p.containsKey(name) ? Integer.parseInt(p.get(name).trim()) : fallback;
        } catch (NumberFormatException e) {
            throw new ApiError("badParam", "参数错误 " + name);
        }
    }

    /** The id of the logged-in user; an error without a valid token. */
    private static int need(JSONObject me) throws Exception {
        if (me == null) {
            throw new ApiError("needLogin", "请先登录");
        }
        return me.getInt("id");
    }

    private JSONObject login(JSONObject u) throws Exception {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = b64(bytes);
        tokens.put(token, u.getInt("id"));
        return new JSONObject().put("user", userJson(u, u)).put("token", token);
    }

    private static int nextId(List<JSONObject> list) {
        int max = 0;
        for (JSONObject o : list) {
            max = Math.max(max, o.optInt("id"));
        }
        return max + 1;
    }

    private static JSONObject find(List<JSONObject> list, int id) throws ApiError {
        for (JSONObject o : list) {
            if (o.optInt("id") == id) {
                return o;
            }
        }
        throw new ApiError("notFound", "找不到 id " + id);
    }

    private JSONObject user(int id) {
        List<JSONObject> found = newest(users, u -> u.optInt("id") == id);
        return found.isEmpty() ? null : found.get(0);
    }

    private JSONObject byMobile(String mobile) {
        List<JSONObject> found = newest(users, u -> mobile.equals(u.optString("mobile")));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The matching entries, last added first. */
    private static List<JSONObject> newest(List<JSONObject> list, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (keep.test(list.get(i))) {
                out.add(list.get(i));
            }
        }
        return out;
    }

    private static JSONArray page(List<JSONObject> list, Map<String, String> p, Render render) throws Exception {
        int page = Math.max(1, num(p, "page", 1));
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            array.put(render.apply(list.get(i)));
        }
        return array;
    }

    private JSONObject topicPage(List<JSONObject> list, Map<String, String> p, JSONObject me) throws Exception {
        return new JSONObject().put("topics", page(list, p, t -> topicJson(t, me)));
    }

    private boolean isFollow(int from, int to) {
        for (int[] f : follows) {
            if (f[0] == from && f[1] == to) {
                return true;
            }
        }
        return false;
    }

    private void follow(int from, int to) throws Exception {
        follows.add(new int[]{from, to});
        message(to, user(from), "user", null, "关注了你", now());
    }

    private void commentMessage(JSONObject from, JSONObject topic, JSONObject comment) throws Exception {
        if (from.getInt("id") != topic.getInt("userId")) {
            message(topic.getInt("userId"), from, "topic", topic, "评论了你的囧贴：" + comment.getString("text"),
                    comment.getString("time"));
        }
    }

    private void message(int to, JSONObject from, String type, JSONObject topic, String content, String time) throws Exception {
        messages.add(new JSONObject().put("to", to).put("from", from == null ? null : from.get("id"))
                .put("type", type).put("topicId", topic == null ? null : topic.get("id"))
                .put("content", content).put("time", time).put("read", false));
    }

    private int topicCount(int userId) {
        return newest(topics, t -> t.optInt("userId") == userId).size();
    }

    /** A stored key as the URL this server serves it at; full URLs stay as they are. */
    private String url(String key) {
        return key == null || key.startsWith("http") ? key : baseUrl + "/files/" + key;
    }

    private JSONObject userJson(JSONObject u, JSONObject me) throws Exception {
        int id = u.getInt("id");
        return new JSONObject().put("id", id).put("nickname", u.getString("nickname"))
                .put("avatar", url(u.optString("avatar", null))).put("topicCount", topicCount(id))
                .put("follow", me != null && isFollow(me.getInt("id"), id));
    }

    private JSONObject resourceJson(JSONObject r) throws Exception {
        return new JSONObject().put("url", url(r.getString("url"))).put("cover", url(r.optString("cover", r.getString("url"))))
                .put("width", r.optInt("width")).put("height", r.optInt("height"));
    }

    private JSONObject topicJson(JSONObject t, JSONObject me) throws Exception {
        int id = t.getInt("id");
        JSONObject j = new JSONObject().put("id", id).put("text", t.optString("text")).put("time", t.get("time"))
                .put("type", t.getInt("type")).put("likeCount", t.getInt("likeCount"))
                .put("forwardCount", t.optInt("forwardCount")).put("resourceStyle", t.optJSONObject("resourceStyle"))
                .put("commentCount", newest(comments, c -> c.optInt("topicId") == id).size())
                .put("user", userJson(user(t.getInt("userId")), me));
        if (t.has("resource")) {
            j.put("resource", resourceJson(t.getJSONObject("resource")));
        }
        JSONArray resources = t.optJSONArray("resources");
        if (resources != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < resources.length(); i++) {
                array.put(resourceJson(resources.getJSONObject(i)));
            }
            j.put("resources", array);
        }
        return j;
    }

    private JSONObject commentJson(JSONObject c, JSONObject me) throws Exception {
        return new JSONObject().put("id", c.getInt("id")).put("text", c.getString("text")).put("time", c.get("time"))
                .put("likeCount", c.getInt("likeCount")).put("user", userJson(user(c.getInt("userId")), me));
    }

    /**
     * icon, title (who), content, time and read as the message list shows them; type, user (who)
     * and topic (what it is about) for opening it.
     */
    private JSONObject messageJson(JSONObject m, JSONObject me) throws Exception {
        JSONObject from = m.has("from") ? user(m.getInt("from")) : null;
        JSONObject j = new JSONObject().put("type", m.get("type")).put("content", m.get("content"))
                .put("time", m.get("time")).put("read", m.getBoolean("read"))
                .put("title", from == null ? "有人" : from.getString("nickname"));
        if (from != null) {
            j.put("icon", url(from.optString("avatar", null))).put("user", userJson(from, me));
        }
        if (m.has("topicId")) {
            j.put("topic", topicJson(find(topics, m.getInt("topicId")), me));
        }
        return j;
    }
}

// Stand-in for the app's backend server, written for runs and tests: sign-in, licence (always
// refuses), points, mall, post promotion and AI drawing, with all state kept in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final String CURRENCY = "豆豆";
    private static final long ACCESS_TOKEN_TTL_MS = 2 * 3600_000L;
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    interface Handler { Object handle(Req r) throws IOException; }
    private record Route(String method, Pattern path, Handler handler) {}
    private record Token(User user, String access, String refresh, long expiresAt) {}
    record Raw(String contentType, byte[] data) {}

    static final class Fail extends RuntimeException {
        final int status;
        final Object body;
        Fail(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static final class User {
        final long id;
        String account, password, nickname, avatarUrl, qq, wechatId, inviteCode, parentCode, parentBoundAt;
        User parent;
        int inviteCodeChanges, balance;
        final Map<String, String[]> identities = new LinkedHashMap<>();
        final List<Map<String, Object>> ledger = new ArrayList<>();
        final TreeMap<LocalDate, int[]> checkins = new TreeMap<>();
        final Map<Long, Integer> redemptions = new HashMap<>();
        final List<Map<String, Object>> orders = new ArrayList<>();
        User(long id) { this.id = id; }
    }

    final class Req {
        final JsonObject body;
        private final Matcher path;
        private final Map<String, String> query = new HashMap<>();
        private final String auth;

        Req(Matcher path, HttpExchange ex, byte[] in) {
            this.path = path;
            this.auth = ex.getRequestHeaders().getFirst("Authorization");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JsonElement json = in.length == 0 ? new JsonObject() : JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            if (!json.isJsonObject()) throw fail(400, "请求体必须是 JSON 对象");
            body = json.getAsJsonObject();
        }

        String p(int group) { return path.group(group); }
        long id(int group) { return Long.parseLong(path.group(group)); }
        String q(String key) { return query.get(key); }
        int q(String key, int fallback) { String v = query.get(key); return v == null || v.isBlank() ? fallback : Integer.parseInt(v); }

        String str(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        String need(String key, String message) {
            String v = str(key);
            if (v == null || v.isBlank()) throw fail(400, message);
            return v.trim();
        }

        User user() {
            Token t = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
            if (t == null || t.expiresAt < System.currentTimeMillis()) throw fail(401, "登录已失效，请重新登录");
            return t.user;
        }
    }

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, String> issuedCodes = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    final List<User> users = new ArrayList<>();
    private final DrawingRoutes drawing;
    private long lastId;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        new AuthRoutes(this);
        new PointsRoutes(this);
        drawing = new DrawingRoutes(this);
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized String lastCodeFor(String account) { return issuedCodes.get(account.trim()); }

    public synchronized String issuePointCode(int points) { return drawing.issuePointCode(points); }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    void on(String method, String path, Handler handler) { routes.add(new Route(method, Pattern.compile(path), handler)); }

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            int status = 200;
            Object out;
            synchronized (this) {
                try {
                    out = dispatch(ex, in);
                } catch (Fail f) {
                    status = f.status;
                    out = f.body;
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                         | NumberFormatException | DateTimeException e) {
                    status = 400;
                    out = error("请求参数错误");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    out = error("服务器内部错误");
                }
            }
            Raw raw = out instanceof Raw r ? r : new Raw("application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", raw.contentType());
            ex.sendResponseHeaders(status, raw.data().length == 0 ? -1 : raw.data().length);
            ex.getResponseBody().write(raw.data());
        } finally {
            ex.close();
        }
    }

    private Object dispatch(HttpExchange ex, byte[] in) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/api/v1/")) throw fail(404, "Not Found");
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path().matcher(path.substring(7));
            if (!m.matches()) continue;
            pathKnown = true;
            if (route.method().equals(ex.getRequestMethod())) return route.handler().handle(new Req(m, ex, in));
        }
        throw pathKnown ? fail(405, "Method Not Allowed") : fail(404, "Not Found");
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static Map<String, Object> error(String message) { return map("detail", message, "message", message); }

    static Fail fail(int status, String message) { return new Fail(status, error(message)); }

    static Fail fail(int status, String code, String message) {
        return new Fail(status, map("detail", map("code", code, "message", message), "message", message));
    }

    static String now() { return iso(OffsetDateTime.now(ZONE)); }

    static String iso(OffsetDateTime time) {
        return time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static String randomCode(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        return sb.toString();
    }

    long nextId() { return ++lastId; }

    static Map<String, Object> page(List<?> all, Req r) {
        int page = Math.max(1, r.q("page", 1)), size = Math.min(100, Math.max(1, r.q("page_size", 20)));
        int from = (int) Math.min(all.size(), (long) (page - 1) * size);
        return map("items", all.subList(from, Math.min(all.size(), from + size)), "total", all.size(), "page", page, "page_size", size);
    }

    User newUser(String account) {
        User u = new User(users.size() + 1);
        u.account = account != null ? account : "user_" + u.id;
        u.nickname = "用户" + u.id;
        do u.inviteCode = randomCode(6); while (findInviteCode(u.inviteCode) != null);
        users.add(u);
        return u;
    }

    User findAccount(String account) {
        for (User u : users) if (u.account.equals(account)) return u;
        return null;
    }

    User findInviteCode(String code) {
        for (User u : users) if (code.equalsIgnoreCase(u.inviteCode)) return u;
        return null;
    }

    static Map<String, Object> userJson(User u) {
        return map("id", u.id, "account", u.account, "qq", u.qq, "nickname", u.nickname, "avatar_url", u.avatarUrl, "status", "active");
    }

    void issueCode(String account) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        issuedCodes.put(account, code);
        pendingCodes.put(account, code);
    }

    void useCode(String account, String code) {
        if (code == null || !code.trim().equals(pendingCodes.get(account))) throw fail(400, "verify_code_invalid", "验证码错误或已失效");
        pendingCodes.remove(account);
    }

    Map<String, Object> signIn(User u) {
        byte[] bytes = new byte[48];
        RANDOM.nextBytes(bytes);
        String both = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Token t = new Token(u, both.substring(0, 32), both.substring(32), System.currentTimeMillis() + ACCESS_TOKEN_TTL_MS);
        accessTokens.put(t.access(), t);
        refreshTokens.put(t.refresh(), t);
        return map("access_token", t.access(), "refresh_token", t.refresh(), "token_type", "bearer", "user", userJson(u));
    }

    Map<String, Object> refresh(String refreshToken) {
        Token old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (old == null) throw fail(401, "refresh_token_invalid", "登录已失效，请重新登录");
        accessTokens.remove(old.access());
        return signIn(old.user());
    }

    int credit(User u, int amount, String changeType, String bizType, String bizLabel, String reason) {
        u.balance += amount;
        u.ledger.add(map("id", nextId(), "change_type", changeType, "direction", amount >= 0 ? "income" : "expense",
                "amount", Math.abs(amount), "balance_after", u.balance, "biz_type", bizType, "biz_label", bizLabel,
                "reason", reason, "created_at", now()));
        return u.balance;
    }

    int debit(User u, int cost, String changeType, String bizType, String bizLabel, String reason) {
        if (u.balance < cost) {
            throw new Fail(402, map("detail", CURRENCY + "不足", "message", CURRENCY + "不足", "balance", u.balance, "need", cost));
        }
        return credit(u, -cost, changeType, bizType, bizLabel, reason);
    }
}

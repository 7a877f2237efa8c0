// Stand-in for the panel server (a sign-in and billing service): a small HTTP server on 127.0.0.1
// that speaks the V2board-style API and the Whmcs-style Api/v2 one, serves the app config, the
// notice page and each subscription's YAML profile. Users, e-mail codes, tokens and subscriptions
// live in memory, seeded from panel.json. Billing answers unpaid: no user has a live subscription
// until a test or run marks one paid with markPaid, a stub-only call the app never makes.
package stubs.panel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All HTTP traffic enters through one synchronized handler that logs the request and merges query
 * and form-body fields into a single map. It then applies a one-shot stall or 502 failure for the
 * path, and finally dispatches on the path with its leading slash removed. The stub-only calls
 * take the same lock as the handler, so they never interleave with a request. One map records the
 * paid-until time for each e-mail address, in seconds. The V2board subscription, the Whmcs package
 * list and the YAML profile all read it. A YAML profile is served only while that time is still in
 * the future.
 */
public final class PanelServer {
    private static final Gson gson = new Gson();
    /**
     * 2^30 bytes, so 100 * GIB is 107374182400 bytes.
     */
    private static final long GIB = 1L << 30;

    private final HttpServer server;
    private final JsonObject seed;
    private final String base;
    /** The app config; a test may change any of its values. */
    public final JsonObject config = new JsonObject();
    private final Map<String, String[]> users = new LinkedHashMap<>(); // email -> password, name
    private final Map<String, String> tokens = new HashMap<>(); // login token -> email
    private final Map<String, String> tempTokens = new HashMap<>(); // web login token -> email
    private final Map<String, String> codes = new HashMap<>(); // email -> e-mail code
    private final Map<String, String> subscriptions = new HashMap<>(); // email -> subscription token
    private final Map<String, Long> paidUntil = new HashMap<>(); // email -> expiry, seconds
    private String stalled; // the path whose next request is answered too late
    private String failing; // the path whose next request a proxy answers with its own error page
    /** Every request's method, path and query, for a test to read. */
    public final List<String> requests = new ArrayList<>();

    /** Starts on 127.0.0.1 at the port of the app's config URL setting (nil.configUrl). */
    public static PanelServer start() throws IOException {
        // URI.create throws NullPointerException if the property is unset, and a URL without an
        // explicit port gives -1, which InetSocketAddress rejects.
        return new PanelServer(URI.create(System.getProperty("nil.configUrl")).getPort());
    }

    private PanelServer(int port) throws IOException {
        // panel.json is resolved next to this class in stubs/panel; if it is absent,
        // getResourceAsStream gives null and the reader constructor throws.
        try (InputStreamReader in = new InputStreamReader(PanelServer.class.getResourceAsStream("panel.json"), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(in, JsonObject.class);
        }
        // Seeded users are added before the server accepts requests, and each gets a fresh random
        // subscription token, so subscription URLs differ from run to run.
        seed.getAsJsonArray("users").forEach(u -> {
            JsonObject user = u.getAsJsonObject();
            addUser(user.get("email").getAsString(), user.get("password").getAsString(), user.get("name").getAsString());
        });
        // base ends in a slash, so the config values below can be built by plain concatenation,
        // such as base + "site".
        base = "http://127.0.0.1:" + port + "/";
        config.addProperty("apiDomain", base);
        config.addProperty("noticeDomain", base);
        config.addProperty("noticeFile", "notice.html");
        config.addProperty("officialSiteUrl", base + "site");
        config.addProperty("subscribeDomain", base);
        config.addProperty("defaultSubscribe", "sub");
        config.addProperty("noticeVersion", 0);
        config.addProperty("lastVersionCode", 10501);
        config.addProperty("apkDownloadUrl", base + "app.apk");
        config.addProperty("changeLog", "");
        config.addProperty("inviteCode", "");
        // A backlog of 0 asks HttpServer for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context catches every path; route does all the dispatching.
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stub-only: gives the user a subscription paid for the next 30 days. */
    public synchronized void markPaid(String email) {
        // The expiry is in epoch seconds: now plus 30 * 86400 = 2592000.
        paidUntil.put(email, System.currentTimeMillis() / 1000 + 30 * 86400);
    }

    /** Stub-only: the user's subscription ran out yesterday. */
    public synchronized void markExpired(String email) {
        // Because an entry now exists, subscription still reports a plan, while paid() is false,
        // so the profile answers 403.
        paidUntil.put(email, System.currentTimeMillis() / 1000 - 86400);
    }

    /** Stub-only: the next request to this path is answered after the app's read timeout (10 s). */
    public synchronized void stallNext(String path) {
        stalled = path;
    }

    /** Stub-only: the next request to this path gets a proxy's 502 page instead of the panel's JSON. */
    public synchronized void failNext(String path) {
        failing = path;
    }

    /** Stub-only: the user resets the subscription, so its URL changes. */
    public synchronized void resetSubscription(String email) {
        // The old token no longer matches in profile, so the old URL now gets 403.
        subscriptions.put(email, UUID.randomUUID().toString().replace("-", ""));
    }

    /** Stub-only: the e-mail code last sent to this address, as the user would read it. */
    public synchronized String emailCode(String email) {
        // This is null until sendEmailVerify runs for the address, and a successful register
        // removes it again.
        return codes.get(email);
    }

    private void addUser(String email, String password, String name) {
        users.put(email, new String[] {password, name});
        subscriptions.put(email, UUID.randomUUID().toString().replace("-", ""));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // Routes compare against paths without the leading slash, so a request for "/" becomes the
        // empty path and falls through to 404.
        String path = exchange.getRequestURI().getPath().substring(1);
        // The entry is recorded before any stall or failure is applied, so stalled and failed
        // requests are logged too.
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        // The body is parsed after the query, so a body field overrides a query field of the same
        // name; an empty GET body adds nothing.
        form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        try {
            // Both triggers are one-shot: the field is cleared before acting, so only the next
            // request to that path is affected. A null trigger never matches any path.
            if (path.equals(stalled)) {
                stalled = null;
                // This sleeps 11 000 ms, longer than the app's 10 s read timeout, and the lock is
                // held while it sleeps.
                Thread.sleep(11_000);
            }
            if (path.equals(failing)) {
                failing = null;
                send(exchange, 502, "<html><body>502 Bad Gateway</body></html>", "text/html");
                return;
            }
            route(exchange, path, form);
        } catch (InterruptedException e) {
            // No response is sent on interrupt; only the thread's interrupt flag is restored.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Any runtime failure in routing, such as a missing seed key, becomes HTTP 500 with a
            // JSON message; a null message is sent as the text "null".
            send(exchange, 500, "{\"message\":" + gson.toJson(String.valueOf(e.getMessage())) + "}", "application/json");
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        switch (path) {
            case "app.config":
                json(exchange, 200, config);
                return;
            case "notice.html":
            case "site":
                send(exchange, 200, "<html><body>" + path + "</body></html>", "text/html; charset=utf-8");
                return;
            case "api/v1/passport/auth/login":
                // A missing or wrong e-mail or password gives 422. On success the data holds a
                // fresh auth_data token and the user's name.
                if (!passwordMatches(form)) {
                    error(exchange, "邮箱或密码错误", null, null);
                    return;
                }
                data(exchange, login(form.get("email")));
                return;
            case "api/v1/passport/comm/config":
                data(exchange, seed.get("registerConfig"));
                return;
            case "api/v1/passport/comm/sendEmailVerify": {
                String email = form.getOrDefault("email", "");
                if (!allowedEmail(email)) {
                    error(exchange, "The given data was invalid.", "email", "邮箱后缀不在白名单中");
                    return;
                }
                // Math.random() is in [0, 1), so the code ranges from 100000 to 999999 and always
                // has six digits. A new request replaces the earlier code.
                codes.put(email, String.valueOf(100000 + (int) (Math.random() * 900000)));
                data(exchange, true);
                return;
            }
            case "api/v1/passport/auth/register":
                register(exchange, form);
                return;
            case "api/v1/user/getSubscribe": {
                // The auth_data token may come in the query or in the form body; an unknown or
                // missing token gives 403.
                String email = tokens.get(form.get("auth_data"));
                if (email == null) {
                    send(exchange, 403, "{\"message\":\"未登录或登陆已过期\"}", "application/json");
                    return;
                }
                data(exchange, subscription(email));
                return;
            }
            case "api/v1/user/plan/fetch":
                if (!tokens.containsKey(form.get("auth_data"))) {
                    send(exchange, 403, "{\"message\":\"未登录或登陆已过期\"}", "application/json");
                    return;
                }
                data(exchange, seed.get("plans"));
                return;
            case "api/v1/passport/auth/getTempToken": {
                String email = tokens.get(form.get("token"));
                if (email == null) {
                    error(exchange, "token is error", null, null);
                    return;
                }
                // A temp token is never removed, so token2Login accepts it any number of times.
                String temp = UUID.randomUUID().toString();
                tempTokens.put(temp, email);
                data(exchange, temp);
                return;
            }
            case "api/v1/passport/auth/token2Login":
                // Only the status depends on the temp token; the body echoes the redirect
                // parameter either way.
                send(exchange, tempTokens.containsKey(form.get("token")) ? 200 : 403,
                        "<html><body>" + form.get("redirect") + "</body></html>", "text/html; charset=utf-8");
                return;
            case "api/v1/client/subscribe":
                profile(exchange, form.get("token"));
                return;
            case "Api/v2/login": {
                // Whmcs-style answers are always HTTP 200; the outcome is carried in the success
                // flag, with msg on failure.
                JsonObject answer = new JsonObject();
                answer.addProperty("success", passwordMatches(form));
                if (answer.get("success").getAsBoolean()) answer.add("data", gson.toJsonTree(login(form.get("email"))));
                else answer.addProperty("msg", "邮箱或密码错误");
                json(exchange, 200, answer);
                return;
            }
            case "Api/v2/fetch":
                whmcsPackages(exchange, form);
                return;
            default:
                // Only three segments carry a token: "sub/x/T" serves token T, while "sub/T"
                // splits into two parts and gets 403.
                if (path.startsWith("sub/")) {
                    String[] parts = path.split("/");
                    profile(exchange, parts.length == 3 ? parts[2] : null);
                    return;
                }
                send(exchange, 404, "{\"message\":\"not found\"}", "application/json");
        }
    }

    private boolean passwordMatches(Map<String, String> form) {
        String[] user = users.get(form.get("email"));
        // users.get(null) gives null, so a request without an e-mail simply fails the match.
        return user != null && user[0].equals(form.get("password"));
    }

    private boolean paid(String email) {
        // An address that was never paid defaults to 0. The test is strictly greater, so an expiry
        // equal to the current second already counts as unpaid.
        return paidUntil.getOrDefault(email, 0L) > System.currentTimeMillis() / 1000;
    }

    private Map<String, String> login(String email) {
        // Every login issues a new token, and earlier tokens stay valid.
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("auth_data", token);
        data.put("name", users.get(email)[1]);
        return data;
    }

    private boolean allowedEmail(String email) {
        List<String> suffixes = new ArrayList<>();
        seed.getAsJsonObject("registerConfig").getAsJsonArray("emailWhitelistSuffix").forEach(s -> suffixes.add(s.getAsString()));
        return suffixes.stream().anyMatch(s -> email.endsWith("@" + s));
    }

    private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("email", "");
        String invite = form.getOrDefault("invite_code", "");
        JsonObject rules = seed.getAsJsonObject("registerConfig");
        // The first failing check answers, in this order: whitelist, duplicate, password length,
        // e-mail code, invite.
        if (!allowedEmail(email)) {
            error(exchange, "The given data was invalid.", "email", "邮箱后缀不在白名单中");
        } else if (users.containsKey(email)) {
            error(exchange, "The given data was invalid.", "email", "邮箱已被注册");
        } else if (form.getOrDefault("password", "").length() < 8) {
            error(exchange, "The given data was invalid.", "password", "密码长度最小8位");
        } else if (rules.get("isEmailVerify").getAsInt() == 1 && !form.getOrDefault("email_code", "").equals(codes.get(email))) {
            error(exchange, "邮箱验证码有误", null, null);
        } else if (invite.isEmpty() ? rules.get("isInviteForce").getAsInt() == 1
                : !seed.getAsJsonArray("inviteCodes").contains(gson.toJsonTree(invite))) {
            error(exchange, "邀请码无效", null, null);
        } else {
            // The name is the part before "@", which allowedEmail guarantees is present.
            addUser(email, form.get("password"), email.substring(0, email.indexOf('@')));
            // The code is removed so it cannot register a second account.
            codes.remove(email);
            data(exchange, true);
        }
    }

    /** V2board's subscription: no plan until paid. */
    private Map<String, Object> subscription(String email) {
        Map<String, Object> data = new LinkedHashMap<>();
        // Usage is fixed: 1 GiB up and 2 GiB down out of 100 GiB, whether or not the user paid.
        data.put("u", 1 * GIB);
        data.put("d", 2 * GIB);
        data.put("transfer_enable", 100 * GIB);
        // This is 0 for a user who was never marked paid or expired.
        data.put("expired_at", paidUntil.getOrDefault(email, 0L));
        if (paidUntil.containsKey(email)) { // a plan that was paid for once, live or expired
            Map<String, Object> plan = new LinkedHashMap<>();
            plan.put("id", 1);
            plan.put("name", "月付套餐");
            data.put("plan", plan);
        }
        data.put("subscribe_url", base + "api/v1/client/subscribe?token=" + subscriptions.get(email));
        return data;
    }

    private void whmcsPackages(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = tokens.get(form.get("token"));
        JsonObject answer = new JsonObject();
        // An unknown token gives success false with msg, still with HTTP 200; an unpaid user gets
        // an empty data list.
        answer.addProperty("success", email != null);
        if (email == null) {
            answer.addProperty("msg", "未登录或登陆已过期");
        } else {
            List<Map<String, Object>> packages = new ArrayList<>();
            if (paid(email)) {
                Map<String, Object> pkg = new LinkedHashMap<>();
                pkg.put("id", 1);
                pkg.put("token", subscriptions.get(email));
                pkg.put("name", "月付套餐");
                pkg.put("usage", 3 * GIB);
                pkg.put("traffic", 100 * GIB);
                // Seconds are turned into milliseconds, then formatted in the JVM's default time
                // zone.
                pkg.put("nextDueDate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(paidUntil.get(email) * 1000)));
                packages.add(pkg);
            }
            answer.add("data", gson.toJsonTree(packages));
        }
        json(exchange, 200, answer);
    }

    /** A subscription's YAML profile, served only to a paid subscription's token. */
    private void profile(HttpExchange exchange, String token) throws IOException {
        // Tokens are found by linear search. A null token matches nothing, so it falls into the
        // 403 branch.
        String email = subscriptions.entrySet().stream().filter(e -> e.getValue().equals(token))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (email == null || !paid(email)) {
            send(exchange, 403, "expired", "text/plain");
            return;
        }
        // Every proxy that either group names is listed under proxies, so ShadowBridge.parse
        // accepts this profile. node-jp's uuid is the request's own token.
        send(exchange, 200, "proxies:\n"
                + "  - {name: node-hk, type: ss, server: hk.nil.test, port: 8388, cipher: aes-128-gcm, password: p}\n"
                + "  - {name: node-jp, type: vmess, server: jp.nil.test, port: 443, uuid: " + token + ", alterId: 0, cipher: auto}\n"
                + "proxy-groups:\n"
                + "  - {name: Proxy, type: select, proxies: [node-hk, node-jp]}\n"
                + "  - {name: Auto, type: url-test, proxies: [node-jp, node-hk], url: 'http://www.gstatic.com/generate_204', interval: 300}\n"
                + "rules:\n  - MATCH,Proxy\n", "text/yaml; charset=utf-8");
    }

    private void data(HttpExchange exchange, Object data) throws IOException {
        JsonObject answer = new JsonObject();
        // A successful V2board answer is always HTTP 200 with the payload under "data".
        answer.add("data", gson.toJsonTree(data));
        json(exchange, 200, answer);
    }

    /** The API's validation error: HTTP 422 with message, and the field's messages under errors. */
    private void error(HttpExchange exchange, String message, String field, String detail) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        if (field != null) {
            JsonObject errors = new JsonObject();
            // The errors shape is {"field": ["detail"]}, a one-element array for each field.
            errors.add(field, gson.toJsonTree(new String[] {detail}));
            answer.add("errors", errors);
        }
        json(exchange, 422, answer);
    }

    private void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, gson.toJson(body), "application/json");
    }

    private void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer treats a length of 0 as chunked; every body passed here is non-empty, so the
        // exact byte length is sent.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}

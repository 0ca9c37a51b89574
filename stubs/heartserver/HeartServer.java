/* Stand-in for the heart REST server that the app's HeartRestApiClient talks to (not available here); run: java stubs/heartserver/HeartServer.java [port] (default 8765). */
package heartserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory heart server under /heart/: accounts by email, session cookies,
 * posted data bodies, settings per user, Garmin request tokens and events. Prints one line per
 * request: "HeartServer METHOD PATH[?QUERY] STATUS REQUEST_BODY".
 */
public class HeartServer {
  private static final Pattern COOKIE = Pattern.compile("AUTH=([^;]*)");
  private static final Pattern PAIR = Pattern.compile(
      "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]\\s]+))");

  private record Account(int id, String email, String authType) {}

  private record Garmin(int userId, String secret) {}

  private record Reply(int status, String json) {}

  private final HttpServer mServer;
  private final Map<String, Account> mAccounts = new HashMap<>();
  private final Map<String, Integer> mSessions = new HashMap<>();
  private final Map<String, Garmin> mGarminTokens = new HashMap<>();
  private final Map<Integer, Map<String, String>> mSettings = new HashMap<>();
  private final List<String[]> mReceived = new ArrayList<>();
  private final Map<String, Integer> mRefusals = new HashMap<>();

  private HeartServer(int port) throws IOException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  /** Binds localhost:port (0 picks a free port, see port()) and starts serving. */
  public static HeartServer start(int port) throws IOException {
    return new HeartServer(port);
  }

  public void stop() {
    mServer.stop(0);
  }

  public int port() {
    return mServer.getAddress().getPort();
  }

  /** Bodies of the accepted (200) data posts and events whose path ends with pathSuffix, oldest first. */
  public synchronized List<String> received(String pathSuffix) {
    final List<String> bodies = new ArrayList<>();
    for (String[] entry : mReceived) {
      if (entry[0].endsWith(pathSuffix)) {
        bodies.add(entry[1]);
      }
    }
    return bodies;
  }

  /** Settings stored for the user so far: key to value (strings unquoted, others as sent). */
  public synchronized Map<String, String> settings(int userId) {
    return new LinkedHashMap<>(mSettings.getOrDefault(userId, Map.of()));
  }

  /** Test's hook: the next request whose path ends with pathSuffix is answered with status. */
  public synchronized void refuse(String pathSuffix, int status) {
    mRefusals.put(pathSuffix, status);
  }

  private void handle(HttpExchange exchange) throws IOException {
    final String method = exchange.getRequestMethod();
    final String path = exchange.getRequestURI().getPath();
    final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Reply reply;
    try {
      reply = route(exchange, method, path, body);
    } catch (RuntimeException e) {
      reply = new Reply(500, error(e.toString()));
    }
    final String query = exchange.getRequestURI().getRawQuery();
    System.out.println("HeartServer " + method + " " + path + (query != null ? "?" + query : "")
        + " " + reply.status() + " " + (body.length() > 300 ? body.substring(0, 300) + "..." : body));
    final byte[] bytes = reply.json().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(reply.status(), bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private synchronized Reply route(HttpExchange exchange, String method, String path, String body) {
    for (Map.Entry<String, Integer> refusal : mRefusals.entrySet()) {
      if (path.endsWith(refusal.getKey())) {
        mRefusals.remove(refusal.getKey());
        return new Reply(refusal.getValue(), error("REFUSED"));
      }
    }
    if (!path.startsWith("/heart/")) {
      return new Reply(404, error("NOT_FOUND"));
    }
    final String p = path.substring("/heart/".length());
    final boolean post = method.equals("POST");
    Matcher m;
    if (post && p.equals("events")) {
      mReceived.add(new String[] {path, body});
      return new Reply(200, "{}");
    }
    if (post && p.equals("users/new")) {
      final String email = field(body, "email");
      if (mAccounts.containsKey(email)) {
        return new Reply(400, error("EMAIL_EXISTS"));
      }
      final Account account = new Account(mAccounts.size() + 1, email, field(body, "authType"));
      mAccounts.put(email, account);
      return new Reply(200, "{\"userId\":" + account.id() + ",\"lanlavikCookie\":\""
          + newSession(account.id()) + "\"}");
    }
    if ((m = match("users/(\\d+)/auths/new", p)) != null && post) {
      final Account account = accountById(Integer.parseInt(m.group(1)));
      if (account == null) {
        return new Reply(400, error("NO_SUCH_USER"));
      }
      if (!account.authType().equals(field(body, "authType"))) {
        return new Reply(400, error("EMAIL_USING_DIFFERENT_LOGIN_METHOD"));
      }
      return new Reply(200, "{\"lanlavikCookie\":\"" + newSession(account.id()) + "\"}");
    }
    if ((m = match("users/([^/]+)", p)) != null && !post) {
      final Account account = mAccounts.get(m.group(1));
      return account != null ? new Reply(200, "{\"userId\":" + account.id() + "}")
          : new Reply(400, error("NO_SUCH_USER"));
    }
    if ((m = match("users/by_id/(\\d+)/(?:beats|segments|height|weight)", p)) == null
        && (m = match("users/(\\d+)/(?:samples|hydration|move|settings/update)", p)) == null
        && (m = match("users/(\\d+)/garmin/token", p)) == null
        && (m = match("users/(\\d+)/auth/garmin/callback", p)) == null) {
      return new Reply(404, error("NOT_FOUND"));
    }
    final int userId = Integer.parseInt(m.group(1));
    final String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
    final Matcher cookie = COOKIE.matcher(cookieHeader != null ? cookieHeader : "");
    if (!cookie.find() || !Integer.valueOf(userId).equals(mSessions.get(cookie.group(1)))) {
      return new Reply(401, error("UNAUTHORIZED"));
    }
    if (p.endsWith("garmin/token") && !post) {
      final String token = UUID.randomUUID().toString();
      final String secret = UUID.randomUUID().toString();
      mGarminTokens.put(token, new Garmin(userId, secret));
      return new Reply(200, "{\"token\":\"" + token + "\",\"secret\":\"" + secret + "\"}");
    }
    if (p.endsWith("garmin/callback") && !post) {
      final Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
      final Garmin issued = mGarminTokens.get(q.get("oauth_token"));
      final boolean ok = issued != null && issued.userId() == userId
          && issued.secret().equals(q.get("oauth_token_secret")) && q.get("oauth_verifier") != null;
      return ok ? new Reply(200, "{}") : new Reply(400, error("BAD_GARMIN_TOKEN"));
    }
    if (!post) {
      return new Reply(404, error("NOT_FOUND"));
    }
    if (p.endsWith("settings/update")) {
      final Matcher pair = PAIR.matcher(body);
      final Map<String, String> settings = mSettings.computeIfAbsent(userId, k -> new LinkedHashMap<>());
      while (pair.find()) {
        settings.put(unescape(pair.group(1)),
            pair.group(2) != null ? unescape(pair.group(2)) : pair.group(3));
      }
    }
    mReceived.add(new String[] {path, body});
    return new Reply(200, "{}");
  }

  private String newSession(int userId) {
    final String cookie = UUID.randomUUID().toString();
    mSessions.put(cookie, userId);
    return cookie;
  }

  private Account accountById(int id) {
    return mAccounts.values().stream().filter(a -> a.id() == id).findFirst().orElse(null);
  }

  private static Matcher match(String regex, String path) {
    final Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  /** The first string value of "key" anywhere in the JSON text, or null. */
  private static String field(String json, String key) {
    final Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? unescape(m.group(1)) : null;
  }

  private static String unescape(String s) {
    return s.replaceAll("\\\\([\"\\\\/])", "$1");
  }

  private static Map<String, String> query(String rawQuery) {
    final Map<String, String> params = new HashMap<>();
    for (String part : (rawQuery != null ? rawQuery : "").split("&")) {
      final String[] kv = part.split("=", 2);
      params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
          kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return params;
  }

  private static String error(String code) {
    return "{\"error\":\"" + code.replace("\"", "'") + "\"}";
  }

  public static void main(String[] args) throws IOException {
    final HeartServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("HeartServer listening on http://localhost:" + server.port() + "/heart/");
  }
}

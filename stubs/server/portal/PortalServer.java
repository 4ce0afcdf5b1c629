package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the survey portal (its session token and login services) and for the push
 * registration server, which can't be had here. It listens on this machine where the build's
 * http.proxyHost and http.proxyPort point, so the app's own URLs reach it unchanged.
 */
public class PortalServer {

    private final HttpServer server;
    private final Map<String, String> users;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /** What POST /api/saveUser/ recorded, a map of user, cid and type each. */
    public final List<Map<String, String>> savedUsers = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** How many requests it has served. */
    public volatile int requests;

    /** Starts on the proxy port, knowing these users (name to password). */
    public PortalServer(Map<String, String> users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("PortalServer: " + method + " " + exchange.getRequestURI());
        if ("GET".equals(method) && path.equals("/services/session/token")) {
            answer(exchange, 200, newToken());
        } else if ("POST".equals(method) && path.equals("/si_app/user/login")) {
            if (!tokens.contains(exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
                answer(exchange, 403, "CSRF validation failed");
                return;
            }
            String reply;
            try {
                JSONObject login = new JSONObject(body);
                String password = users.get(login.optString("username"));
                if (password == null || !password.equals(login.optString("password"))) {
                    answer(exchange, 401, "Wrong username or password");
                    return;
                }
                String sessid = UUID.randomUUID().toString().replace("-", "");
                reply = new JSONObject().put("token", newToken()).put("sessid", sessid)
                        .put("session_name", "SESS" + sessid.substring(0, 8)).toString();
            } catch (JSONException e) {
                answer(exchange, 400, "Bad request");
                return;
            }
            answer(exchange, 200, reply);
        } else if ("POST".equals(method) && path.equals("/api/saveUser/")) {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            if (!form.containsKey("user") || !form.containsKey("cid")) {
                answer(exchange, 400, "user and cid are required");
                return;
            }
            savedUsers.add(form);
            answer(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            answer(exchange, 404, "Not found");
        }
    }

    private String newToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

/*
 * One handle method serves both the plain HttpServer and the HTTPS server built at the first
 * CONNECT, so tokens, savedUsers and requests are shared by both. Login passes only with a token
 * from an earlier GET /services/session/token, over HTTPS, and a known name and password, unless
 * loginAnswer is set; saveUser records any form that has user and cid.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the survey portal (its session token and login services) and for the push
 * registration server, which can't be had here. It listens on this machine where the build's
 * http.proxyHost and http.proxyPort point, so the app's own URLs reach it unchanged. HTTPS comes
 * through https.proxyPort, a CONNECT tunnel to the same services over TLS, with the build's
 * keystore (javax.net.ssl.trustStore) as the key that the app trusts.
 */
public class PortalServer {

    private final HttpServer server;
    private HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final Map<String, String> users;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /** What POST /api/saveUser/ recorded, a map of user, cid and type each. */
    public final List<Map<String, String>> savedUsers = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** How many requests it has served. */
    public volatile int requests;
    /** When a test sets it, the login service answers it with status 200, whoever logs in. */
    public volatile String loginAnswer;

    /** Starts on the proxy ports, knowing these users (name to password). */
    public PortalServer(Map<String, String> users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::tunnel);
    }

    public synchronized void stop() throws IOException {
        server.stop(0);
        if (secureServer != null) {
            secureServer.stop(0);
        }
        tunnel.close();
    }

    /** The HTTPS side starts at the first CONNECT, once a test has set up the app's security providers. */
    private synchronized HttpsServer secureServer() throws IOException, GeneralSecurityException {
        if (secureServer == null) {
            secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            secureServer.createContext("/", this::handle);
            secureServer.start();
        }
        return secureServer;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The provider of the app's own connections, which Robolectric sets up for each test.
        SSLContext context = SSLContext.getInstance("TLS", SSLContext.getDefault().getProvider());
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Answers each CONNECT and then pipes its bytes both ways to the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                // Skips the CONNECT request line and headers by matching \r\n\r\n: in "Host:
                // x\r\n\r\n" the count climbs 1, 2, 3, 4 and stops, and a stray \r resets it to 1.
                for (int matched = 0, c; matched < 4 && (c = in.read()) != -1; ) {
                    matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // The CONNECT target is never read; unlike a real proxy, every tunnel ends at the
                // local HTTPS server whatever host the client asked for.
                Socket target = new Socket("127.0.0.1", secureServer().getAddress().getPort());
                InputStream back = target.getInputStream();
                daemon(() -> pipe(in, target));
                daemon(() -> pipe(back, client));
            } catch (IOException | GeneralSecurityException e) {
                // closed by stop(), or a client that went away
            }
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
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
            if (!(exchange instanceof HttpsExchange)) {
                answer(exchange, 403, "Login only over HTTPS");
                return;
            }
            if (loginAnswer != null) {
                answer(exchange, 200, loginAnswer);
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

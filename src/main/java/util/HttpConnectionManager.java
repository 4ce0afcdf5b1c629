/*
 * Both public methods funnel into request, which opens a new HttpURLConnection per call and keeps
 * nothing between calls, so the shared instance holds no request state. Each call blocks until an
 * answer or a 15-second timeout, so on Android it has to run off the main thread.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求: returns the response body, "" when the server refuses (status not 2xx),
 * and "未连接" when it can't be reached.
 */
public class HttpConnectionManager {

    private static HttpConnectionManager instance;

    /**
     * Lazily creates the one instance; synchronized so two threads calling at once cannot each
     * build their own.
     */
    public static synchronized HttpConnectionManager getIntance() {
        if (instance == null) {
            instance = new HttpConnectionManager();
        }
        return instance;
    }

    public String getGetStringData(String url) {
        // A null body sends no request body and no Content-Type, and the empty token sends no CSRF
        // header.
        return request("GET", url, null, "");
    }

    /**
     * Posts the body as given: JSON when it is an object, else form-encoded. A token that is not
     * empty goes in the X-CSRF-TOKEN header.
     */
    public String getPostStringData(String url, String body, String token) {
        return request("POST", url, body, token);
    }

    private String request(String method, String url, String body, String token) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            if (token != null && !"".equals(token)) {
                conn.setRequestProperty("X-CSRF-TOKEN", token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                // Chosen from the first character only: {"user":"a"} goes as application/json,
                // user=a&cid=b as form data, and a body with leading whitespace as form data too.
                conn.setRequestProperty("Content-Type", body.startsWith("{")
                        ? "application/json" : "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status outside 200–299, for example 401 or 500, gives "" without reading the
            // error body.
            if (code < 200 || code >= 300) {
                conn.disconnect();
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            in.close();
            return data.toString("UTF-8");
        } catch (IOException e) {
            // Timeouts, unreachable hosts and malformed URLs all arrive as IOException subclasses,
            // so they share this one answer.
            return "未连接";
        }
    }

}

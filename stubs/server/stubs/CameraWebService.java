/*
 * Stand-in for the camera web service: login (types N and U), the user's camera list, today's
 * used seconds and a view id's DVR address. One HTTP server on a loopback port, put behind the
 * JVM's http.proxyHost / http.proxyPort so that the app's fixed http:// URLs reach it; it answers
 * by host and path from stubs/cameras.json and keeps changes in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraWebService {
    private final JSONObject data;
    private HttpServer server;

    public CameraWebService(JSONObject data) {
        this.data = data;
    }

    public static JSONObject loadData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "cameras.json")), StandardCharsets.UTF_8));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    /** Today's used seconds of an account; a negative value means none is recorded. */
    public synchronized void setUsedSeconds(String id, int seconds) throws JSONException {
        JSONObject account = account(id);
        if (seconds < 0) account.remove("usedSeconds");
        else account.put("usedSeconds", seconds);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String answer;
        try {
            answer = answer(host + uri.getPath(), query(uri.getRawQuery()));
        } catch (JSONException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "Not Found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String hostPath, Map<String, String> q) throws JSONException {
        switch (hostPath) {
            case "login-service.example/api/login.php":
                return login(q.get("loginID"), q.get("loginPWD"), q.get("loginTYPE"));
            case "www.camview.example/api/getUserCameraList.php":
                return cameraList(account(q.get("userId"))).toString();
            case "camview.example/api/getTodayExhaustedTime.php": {
                JSONObject account = account(q.get("userId"));
                JSONObject reply = new JSONObject().put("count", 0);
                if (account != null && account.has("usedSeconds")) {
                    reply.put("count", 1).put("body", new JSONArray().put(
                            new JSONObject().put("cnt", account.getInt("usedSeconds"))));
                }
                return reply.toString();
            }
            case "viewer-service.example/api/requestIP.php":
                return viewerAddress(q.get("viewID"));
            default:
                return null;
        }
    }

    private String login(String id, String password, String type) throws JSONException {
        JSONObject account = account(id);
        if (account == null || password == null) return "Fail";
        if ("U".equals(type)) {
            account.put("password", password);
            return "OK";
        }
        if (!"N".equals(type) || !password.equals(account.getString("password"))) return "Fail";
        boolean mac = id.matches("#[0-9A-Fa-f]{12}");
        JSONObject reply = new JSONObject()
                .put("userName", account.getString("userName"))
                .put("telNo", account.getString("telNo"))
                .put("type", mac ? "mac" : "N")
                .put("limit", account.getInt("limit"));
        if (mac) reply.put("data", cameraList(account).toString());
        return reply.toString();
    }

    private JSONObject cameraList(JSONObject account) throws JSONException {
        JSONArray cameras = account == null ? new JSONArray() : account.getJSONArray("cameras");
        return new JSONObject().put("count", cameras.length()).put("body", cameras);
    }

    /** This machine for a view id that some account's cameras hold. */
    private String viewerAddress(String viewId) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONArray cameras = accounts.getJSONObject(i).getJSONArray("cameras");
            for (int j = 0; j < cameras.length(); j++) {
                if (cameras.getJSONObject(j).getString("camera_id").equalsIgnoreCase(viewId)) return "127.0.0.1";
            }
        }
        return "FAIL";
    }

    private JSONObject account(String id) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("id").equals(id)) return accounts.getJSONObject(i);
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}

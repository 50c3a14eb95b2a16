package apiserver;

import app.core.ApiClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Small working replacement for the app's API server (its gw.php), on a free loopback port.
 * signup makes and remembers a random 32-char username; login for a known username answers the
 * server settings from login.json beside this file, with url0 set to this server's own URL;
 * admob counts a known user's ad views. Anything else answers {"status":"ERROR"}.
 */
public class GatewayServer {

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> usernames = ConcurrentHashMap.newKeySet();
    /** Posts received, by function. */
    public final Map<String, Integer> calls = new ConcurrentHashMap<>();
    /** Ad views, by username. */
    public final Map<String, Integer> adViews = new ConcurrentHashMap<>();

    public GatewayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/gw.php", this::handle);
        server.start();
    }

    /** The base URL the app posts to (it adds "/gw.php"). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply = "{\"status\":\"ERROR\"}";
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                reply = answer(form(exchange.getRequestBody()));
            }
        } catch (Exception ex) {
            // malformed post or settings: ERROR
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> form) throws Exception {
        String function = String.valueOf(form.get("function"));
        calls.merge(function, 1, Integer::sum);
        String username = form.get("username");
        JSONObject reply = new JSONObject();
        JSONObject info = new JSONObject();
        if (function.equals("signup")) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String name = ApiClient.bytesToHex(bytes);
            usernames.add(name);
            info.put("username", name);
        } else if (function.equals("login") && usernames.contains(username)) {
            try (InputStreamReader settings = new InputStreamReader(
                    GatewayServer.class.getResourceAsStream("login.json"), "UTF-8")) {
                info.putAll((Map) new JSONParser().parse(settings));
            }
            info.put("url0", url());
        } else if (function.equals("admob") && usernames.contains(username)) {
            adViews.merge(username, 1, Integer::sum);
        } else {
            return "{\"status\":\"ERROR\"}";
        }
        reply.put("status", "OK");
        reply.put("info", info);
        return reply.toJSONString();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}

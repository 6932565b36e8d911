/*
 * STAND-IN for the portal, the server at BASE_URL and at the pdesk URL, which can't be had here.
 * A small HTTP server on 127.0.0.1, on a port chosen at start, that answers form POSTs by
 * cmdAction: addETadaEntry answers {"isBlock", "msg", "version", "url"}, blocking an appVersion
 * older than the minimum version it was started with; insertEsignData keeps esignxmlData and
 * answers a status. Other requests get a plain page. It keeps every request it received.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PortalServer {

    /** One request as the portal received it, and its answer. */
    public static class Received {
        public final String path;
        public final Map<String, String> params;
        public final String cookie;
        public String answer;

        Received(String path, Map<String, String> params, String cookie) {
            this.path = path;
            this.params = params;
            this.cookie = cookie;
        }

        @Override
        public String toString() {
            return path + " " + params + " Cookie: " + cookie + " -> " + answer;
        }
    }

    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    public final List<String> esignXmlData = Collections.synchronizedList(new ArrayList<String>());
    private final String minimumVersion;
    private final HttpServer server;

    public PortalServer(String minimumVersion) throws IOException {
        this.minimumVersion = minimumVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Received request = new Received(exchange.getRequestURI().getPath(), parseForm(body),
                exchange.getRequestHeaders().getFirst("Cookie"));
        String action = request.params.get("cmdAction");
        String type = "application/json";
        int status = 200;
        try {
            if ("addETadaEntry".equals(action)) {
                boolean block = compareVersions(request.params.get("appVersion"), minimumVersion) < 0;
                request.answer = new JSONObject()
                        .put("isBlock", block)
                        .put("msg", block ? "Please update the app to version " + minimumVersion + " or later." : "")
                        .put("version", minimumVersion)
                        .put("url", url("/update"))
                        .toString();
            } else if ("insertEsignData".equals(action)) {
                String xml = request.params.get("esignxmlData");
                if (xml != null) {
                    esignXmlData.add(xml);
                }
                request.answer = new JSONObject().put("status", xml == null ? "1" : "0").toString();
            } else if (action != null) {
                status = 400;
                request.answer = new JSONObject().put("status", "1").put("msg", "Unknown cmdAction").toString();
            } else {
                type = "text/html";
                request.answer = "<html><body><h1>Registration</h1></body></html>";
            }
        } catch (Exception e) {
            status = 500;
            request.answer = String.valueOf(e);
        }
        received.add(request);
        byte[] answer = request.answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Compares dotted versions part by part as numbers; a missing version is the oldest. */
    private static int compareVersions(String a, String b) {
        if (a == null || a.isEmpty()) {
            return -1;
        }
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}

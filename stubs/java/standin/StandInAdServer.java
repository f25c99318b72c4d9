/*
 * Stand-in for the Weltaren ad server. The real server is an ad service and is not rebuilt here;
 * this plain HTTP server on the loopback interface answers what the SDK asks for, from the data
 * files in stubs/data (a run may change them, or override one in memory with setData), and logs
 * every request it gets. start() points the SDK's hosts at it through the weltaren.* system
 * properties, which must happen before the SDK's WeltarenConfig is first used.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInAdServer {

    private static StandInAdServer instance;

    private final HttpServer server;
    private final Path dataDir = Paths.get(System.getProperty("standin.data", "stubs/data"));
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server once per class loader on a free loopback port and points the SDK at it. */
    public static synchronized StandInAdServer start() throws IOException {
        if (instance == null) {
            instance = new StandInAdServer();
        }
        return instance;
    }

    private StandInAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("weltaren.sdkBaseUrl", base + "/SDK/");
        System.setProperty("weltaren.customApiUrl", base + "/api/");
        System.setProperty("weltaren.rtbBidUrl", base + "/bid/${TOKEN}");
        System.out.println("[stand-in] serving " + base + " from " + dataDir.toAbsolutePath());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests answered so far, as "METHOD path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Replaces a data file's content for this run; null goes back to the file. */
    public void setData(String name, String content) {
        if (content == null) {
            overrides.remove(name);
        } else {
            overrides.put(name, content);
        }
    }

    /** Back to the data files, with an empty request log. */
    public void reset() {
        overrides.clear();
        requests.clear();
    }

    String data(String name) throws IOException {
        String override = overrides.get(name);
        return override != null ? override : new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        exchange.setAttribute("request", exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        try {
            if (path.equals("/SDK/android_assets_list.json")) {
                send(exchange, 200, "application/json; charset=utf-8", data("android_assets_list.json").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/SDK/") && path.endsWith(".png")) {
                sendFile(exchange, "image/png", dataDir.resolve("assets").resolve(path.substring(5)));
            } else if (path.equals("/api/getCarousel")) {
                send(exchange, 200, "application/json; charset=utf-8", fill(data("carousel.json"), query(exchange, "aid")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/mobile")) {
                send(exchange, 200, "application/json; charset=utf-8", fill(data("mobile.json"), query(exchange, "aid")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/support")) {
                send(exchange, 200, "text/html; charset=utf-8", fill(data("support.html"), query(exchange, "appId")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/getPoints")) {
                points(exchange);
            } else if (path.equals("/api/count")) {
                count(exchange);
            } else if (path.equals("/vast")) {
                send(exchange, 200, "application/xml; charset=utf-8", fill(data("vast.xml"), "").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/bid/")) {
                bid(exchange, path.substring(5), body);
            } else if (path.startsWith("/media/")) {
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "video/mp4";
                sendFile(exchange, type, dataDir.resolve("media").resolve(path.substring(7)));
            } else if (path.equals("/win") || path.equals("/track") || path.equals("/click")
                    || path.equals("/api/impReport") || path.equals("/api/closeOffer") || path.startsWith("/api/error")
                    || path.equals("/api/serverError")) {
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The OpenRTB bid. A video bid (ext.weltarenAdType 1) gets bid.json, a pro bid (2) gets
     * pro_bid.json with the offer that pro_offer.txt names from pro_offers/. ${VAST_FEED} is the
     * VAST document of vast.xml as an escaped string. An empty reply file is a no-bid (204).
     */
    private void bid(HttpExchange exchange, String appId, String requestBody) throws IOException {
        boolean pro = requestBody.replace(" ", "").contains("\"weltarenAdType\":2");
        String reply = pro ? data("pro_bid.json").trim() : data("bid.json").trim();
        if (pro) {
            reply = reply.replace("${PRO_OFFER}", data("pro_offers/" + data("pro_offer.txt").trim() + ".json"));
        }
        if (reply.isEmpty()) {
            send(exchange, 204, "application/json", new byte[0]);
            return;
        }
        String vast = fill(data("vast.xml"), appId).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "\\n");
        reply = fill(reply, appId).replace("${VAST_FEED}", vast);
        send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The client's balance from points.properties, signed as the SDK checks it: the SHA-1 hex of
     * app id + client id + points + the app's secret.
     */
    private void points(HttpExchange exchange) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(data("points.properties")));
        String appId = query(exchange, "aid");
        String clientId = query(exchange, "cid");
        String points = properties.getProperty("points." + clientId, properties.getProperty("points.default", "0"));
        String hash = sha1(appId + clientId + points + properties.getProperty("secret." + appId, ""));
        String reply = "{\"points\": \"" + points + "\", \"hash\": \"" + hash + "\"}";
        send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts the offerwall feed's offers: the app-install ones as their package names, which the
     * SDK counts when they are not installed, the others in "count".
     */
    private void count(HttpExchange exchange) throws IOException {
        int count = 0;
        List<String> packages = new ArrayList<>();
        Matcher offer = Pattern.compile("\\{[^{}]*\\}").matcher(fill(data("mobile.json"), ""));
        while (offer.find()) {
            Matcher appId = Pattern.compile("\"appId\":\\s*\"([^\"]+)\"").matcher(offer.group());
            if (offer.group().matches("(?s).*\"conversionType\":\\s*6\\b.*") && appId.find()) {
                packages.add("\"" + appId.group(1) + "\"");
            } else {
                count++;
            }
        }
        String reply = "{\"count\": " + count + ", \"pkgNames\": " + packages + "}";
        send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A query parameter of the request, "" when absent. */
    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** Puts this server's address and the request's app id into a data file's text. */
    private String fill(String text, String appId) {
        return text.replace("${BASE}", baseUrl()).replace("${APP_ID}", appId);
    }

    private void sendFile(HttpExchange exchange, String type, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Logs the request, then sends its reply: a request shows in the log only once its reply is
     * built, so a test that waits for a request waits for its reply too.
     */
    void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        String request = (String) exchange.getAttribute("request");
        requests.add(request);
        System.out.println("[stand-in] " + request);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

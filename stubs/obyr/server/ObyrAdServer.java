package obyr.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Obyr ad server, an ad service that is not rebuilt here. An HTTPS server on
 * 127.0.0.1 (a free port) with a self-signed certificate made by the JDK's keytool at start;
 * {@link #sslContext()} trusts it. Every answer is computed from the request:
 * <ul>
 *   <li>GET /api/public/ad-endpoints/{id}: the config of a known id (404 otherwise): its settings,
 *       the display, video and native bid routes and the caller's address as requesterIp.</li>
 *   <li>POST /api/bid/{id}/{display|video|native}: an OpenRTB response for the first imp, priced
 *       halfway between its bidfloor and the most the config's maxPrice bids for that kind (204
 *       above it); a request the route cannot answer gets 500.</li>
 *   <li>GET /media/{w}x{h}.png and /media/video.mp4: a real PNG, a small video file.</li>
 *   <li>/track/{name}: 200, counting each hit by name ({@link #hits()}).</li>
 * </ul>
 */
public final class ObyrAdServer {

    private static final String PASSWORD = "obyr-stand-in";

    private final JSONObject configs;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpsServer server;
    private SSLContext ssl;
    private String base;

    /** configs: config id → its settings (allowDebugMenu, vpnBlock, …, maxPrice per kind, bidExpiry in s). */
    public ObyrAdServer(JSONObject configs) {
        this.configs = configs;
    }

    public ObyrAdServer start() throws Exception {
        ssl = selfSigned();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        return this;
    }

    /** A context that trusts this server's certificate. */
    public SSLContext sslContext() {
        return ssl;
    }

    /** Where the config route lies; the config id follows it. */
    public String configBase() {
        return base + "/api/public/ad-endpoints/";
    }

    /** A bid route of a config: kind is display, video or native. */
    public String bidRoute(String configId, String kind) {
        return base + "/api/bid/" + configId + "/" + kind;
    }

    public String trackerUrl(String name) {
        return base + "/track/" + name;
    }

    public int hits(String name) {
        AtomicInteger count = hits.get(name);
        return count != null ? count.get() : 0;
    }

    /** Every tracker hit so far, by name. */
    public Map<String, Integer> hits() {
        Map<String, Integer> copy = new TreeMap<>();
        hits.forEach((name, count) -> copy.put(name, count.get()));
        return copy;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        try {
            if (path.length == 4 && path[0].equals("api") && path[1].equals("public") && configs.has(path[3])) {
                send(exchange, 200, "application/json", config(path[3], exchange).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 4 && path[0].equals("api") && path[1].equals("bid") && configs.has(path[2])) {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                JSONObject response = bid(configs.getJSONObject(path[2]), path[3], request);
                if (response == null) {
                    send(exchange, 204, null, new byte[0]);
                } else {
                    send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.length == 2 && path[0].equals("media") && path[1].equals("video.mp4")) {
                send(exchange, 200, "video/mp4", video());
            } else if (path.length == 2 && path[0].equals("media") && path[1].endsWith(".png")) {
                String[] size = path[1].substring(0, path[1].length() - 4).split("x");
                send(exchange, 200, "image/png", png(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
            } else if (path.length == 2 && path[0].equals("track")) {
                hits.computeIfAbsent(path[1], name -> new AtomicInteger()).incrementAndGet();
                send(exchange, 200, "text/plain", ("counted " + path[1]).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject config(String id, HttpExchange exchange) throws Exception {
        JSONObject config = new JSONObject(configs.getJSONObject(id).toString());
        config.remove("maxPrice");
        // The routes are named with http://, as the adapter upgrades them to https itself.
        for (String kind : new String[]{"display", "video", "native"}) {
            config.put(kind, bidRoute(id, kind).replace("https://", "http://"));
        }
        config.put("requesterIp", exchange.getRemoteAddress().getAddress().getHostAddress());
        return config;
    }

    private JSONObject bid(JSONObject settings, String kind, JSONObject request) throws Exception {
        JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
        double floor = imp.optDouble("bidfloor", 0);
        double most = settings.getJSONObject("maxPrice").getDouble(kind);
        if (floor > most) {
            return null;
        }
        JSONObject bid = new JSONObject()
                .put("id", "bid-" + request.getString("id"))
                .put("impid", imp.getString("id"))
                .put("price", (floor + most) / 2)
                .put("nurl", trackerUrl("nurl") + "?price=${AUCTION_PRICE}")
                .put("burl", trackerUrl("burl") + "?price=${AUCTION_PRICE}")
                .put("adomain", new JSONArray().put("advertiser.example"));
        // The bid lives as long as the imp asks, or the config's bidExpiry if that is shorter.
        int exp = Math.min(imp.optInt("exp", Integer.MAX_VALUE), settings.optInt("bidExpiry", Integer.MAX_VALUE));
        if (exp != Integer.MAX_VALUE) {
            bid.put("exp", exp);
        }
        switch (kind) {
            case "display":
                JSONObject banner = imp.getJSONObject("banner");
                bid.put("w", banner.getInt("w")).put("h", banner.getInt("h"))
                        .put("adm", "<html><head></head><body><a href=\"" + base + "/landing/display\"><img src=\""
                                + base + "/media/" + banner.getInt("w") + "x" + banner.getInt("h") + ".png\"></a></body></html>");
                break;
            case "video":
                JSONObject video = imp.getJSONObject("video");
                bid.put("w", video.getInt("w")).put("h", video.getInt("h")).put("adm", vast(video));
                break;
            default:
                bid.put("adm", nativeAd(new JSONObject(imp.getJSONObject("native").getString("request"))).toString());
        }
        return new JSONObject().put("id", request.getString("id")).put("cur", "USD")
                .put("seatbid", new JSONArray().put(new JSONObject().put("seat", "obyr-stand-in")
                        .put("bid", new JSONArray().put(bid))));
    }

    /** VAST 3 inline: duration within the request's bounds, skippable as the request allows. */
    private String vast(JSONObject video) throws Exception {
        int seconds = Math.max(video.getInt("minduration"), Math.min(15, video.getInt("maxduration")));
        String skip = video.optInt("skip") == 1 ? " skipoffset=\"" + time(video.getInt("skipafter")) + "\"" : "";
        StringBuilder tracking = new StringBuilder();
        for (String event : new String[]{"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
                "complete", "mute", "unmute", "pause", "resume", "skip", "close", "closeLinear"}) {
            tracking.append("<Tracking event=\"").append(event).append("\">").append(trackerUrl("vast-" + event)).append("</Tracking>");
        }
        JSONObject companion = video.getJSONArray("companionad").getJSONObject(0);
        int cw = companion.getInt("w");
        int ch = companion.getInt("h");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
                + "<AdSystem>obyr-stand-in</AdSystem><AdTitle>Stand-in video</AdTitle><Advertiser>Stand-in Advertiser</Advertiser>"
                + "<Impression>" + trackerUrl("vast-impression") + "</Impression><Error>" + trackerUrl("vast-error") + "</Error>"
                + "<Creatives><Creative><Linear" + skip + "><Duration>" + time(seconds) + "</Duration>"
                + "<TrackingEvents>" + tracking + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>https://play.google.com/store/apps/details?id=com.example.advertised</ClickThrough>"
                + "<ClickTracking>" + trackerUrl("vast-click") + "</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"" + video.getInt("w")
                + "\" height=\"" + video.getInt("h") + "\">" + base + "/media/video.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative><Creative><CompanionAds><Companion width=\"" + cw + "\" height=\"" + ch + "\">"
                + "<StaticResource creativeType=\"image/png\">" + base + "/media/" + cw + "x" + ch + ".png</StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\">" + trackerUrl("companion-view") + "</Tracking></TrackingEvents>"
                + "<CompanionClickThrough>" + base + "/landing/companion</CompanionClickThrough>"
                + "<CompanionClickTracking>" + trackerUrl("companion-click") + "</CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static String time(int seconds) {
        return String.format("00:%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A native response with an answer for each asset the request asks for. */
    private JSONObject nativeAd(JSONObject request) throws Exception {
        JSONArray assets = new JSONArray();
        JSONArray asked = request.getJSONArray("assets");
        for (int i = 0; i < asked.length(); i++) {
            JSONObject ask = asked.getJSONObject(i);
            JSONObject asset = new JSONObject().put("id", ask.getInt("id"));
            if (ask.has("title")) {
                asset.put("title", new JSONObject().put("text", "Stand-in native ad"));
            } else if (ask.has("img")) {
                JSONObject img = ask.getJSONObject("img");
                int w = Math.max(img.optInt("wmin"), 50) * 2;
                int h = Math.max(img.optInt("hmin"), 50) * 2;
                asset.put("img", new JSONObject().put("type", img.getInt("type"))
                        .put("url", base + "/media/" + w + "x" + h + ".png").put("w", w).put("h", h));
            } else {
                int type = ask.getJSONObject("data").getInt("type");
                String value = type == 1 ? "Stand-in Advertiser" : type == 2 ? "A body for the stand-in ad."
                        : type == 3 ? "4.5" : type == 12 ? "Install" : "data " + type;
                asset.put("data", new JSONObject().put("type", type).put("value", value));
            }
            assets.put(asset);
        }
        return new JSONObject().put("native", new JSONObject().put("ver", "1.2").put("assets", assets)
                .put("link", new JSONObject().put("url", base + "/landing/native")
                        .put("clicktrackers", new JSONArray().put(trackerUrl("native-click"))))
                .put("imptrackers", new JSONArray().put(trackerUrl("native-impression")))
                .put("eventtrackers", new JSONArray().put(new JSONObject().put("event", 1).put("method", 1)
                        .put("url", trackerUrl("native-event-impression")))));
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0x2D6CDF);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An mp4 file type box followed by empty space: enough for a download, nothing to decode. */
    private static byte[] video() {
        byte[] bytes = new byte[4096];
        System.arraycopy(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 0, bytes, 0, 12);
        return bytes;
    }

    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("obyr-stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = read(keytool.getInputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

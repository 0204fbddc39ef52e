package payserver;

import com.ixvevio.pay.net.ParamEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the channel's pay server, a billing service that is not rebuilt here. On this
 * machine's loopback it answers PayApi's two paths with the envelope that JsonTask reads
 * ({"success", "data"} or {"success": false, "msg"}): it checks the app key and ParamEncoder's
 * signature, creates orders and serves each order's pay image, a plain PNG. Every order stays
 * unpaid: only a caller in the same JVM, such as a test, marks one paid in orders.
 */
public class PayServerStub {
    /** Order id to paid. */
    public final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private final String appKey;
    private final String channelKey;
    private final HttpServer server;
    private final byte[] payImage;

    public PayServerStub(int port, String appKey, String channelKey) throws IOException {
        this.appKey = appKey;
        this.channelKey = channelKey;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, 0x1565C0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        this.payImage = png.toByteArray();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/api/request-pay", this::createOrder);
        this.server.createContext("/api/order-status", this::orderStatus);
        this.server.createContext("/qrcode/", this::sendPayImage);
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void createOrder(HttpExchange exchange) throws IOException {
        Map<String, String> params = checkedParams(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (params != null) {
            String orderId = UUID.randomUUID().toString().replace("-", "");
            this.orders.put(orderId, false);
            String imageUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/qrcode/" + orderId + ".png";
            send(exchange, 200, "{\"success\":true,\"data\":{\"order_id\":\"" + orderId + "\",\"qrcode\":\"" + imageUrl + "\"}}");
        }
    }

    private void orderStatus(HttpExchange exchange) throws IOException {
        Map<String, String> params = checkedParams(exchange, exchange.getRequestURI().getRawQuery());
        if (params != null) {
            String orderId = params.get("order_id");
            Boolean paid = this.orders.get(orderId);
            send(exchange, 200, paid == null ? "{\"success\":false,\"msg\":\"no such order\"}"
                    : "{\"success\":true,\"data\":{\"order_id\":\"" + orderId + "\",\"paid\":" + paid + "}}");
        }
    }

    private void sendPayImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/qrcode/".length());
        if (!this.orders.containsKey(name.replace(".png", ""))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, this.payImage.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(this.payImage);
        }
    }

    /**
     * The request's parameters when its key and sign are right; else answers the error, with 403
     * for an unknown key, and gives null. The sign is right when ParamEncoder, given the same
     * parameters and the channel key, gives the very text that was sent.
     */
    private Map<String, String> checkedParams(HttpExchange exchange, String signed) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : (signed == null ? "" : signed).split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        params.remove("sign");
        boolean knownKey = this.appKey.equals(params.get("key"));
        String error = !knownKey ? "unknown app key"
                : !ParamEncoder.encode(params, this.channelKey).equals(signed) ? "bad signature" : null;
        if (error == null) {
            return params;
        }
        send(exchange, knownKey ? 200 : 403, "{\"success\":false,\"msg\":\"" + error + "\"}");
        return null;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1: java payserver.PayServerStub [port [appKey channelKey]].
     * The default keys are those of src/main/AndroidManifest.xml.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new PayServerStub(port, args.length > 2 ? args[1] : "demo-app-key", args.length > 2 ? args[2] : "demo-channel-key");
        System.out.println("pay server stand-in on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }
}

// Stand-in for the VelvaRia server, which cannot be had here: JDK only, in memory, on 127.0.0.1.
// Run: java stubs/VelvaRiaServer.java PORT
// POST form-encoded bodies, JSON answers:
//   POST /devices/register        androidId              -> {"deviceId","deviceSecret"}
//   POST /devices/pairing/start   deviceId, deviceSecret -> {"deviceId","pairingCode","expiresAt"}
//   POST /devices/pairing/status  deviceId, deviceSecret -> {"paired"}
// It also plays the admin page that the QR code opens: GET /?deviceId=..&pairingCode=.. pairs the
// device when the code is its current, unexpired one.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VelvaRiaServer {
    static class Device {
        String secret, pairingCode;
        Instant expiresAt;
        boolean paired;
    }

    static final Map<String, Device> devices = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", VelvaRiaServer::handle);
        server.start();
        System.out.println("VelvaRia server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse("GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println(exchange.getRequestMethod() + " " + path + " " + form);
        if (path.equals("/devices/register")) {
            String id = hex(8), secret = hex(16);
            Device device = new Device();
            device.secret = secret;
            devices.put(id, device);
            reply(exchange, 200, "{\"deviceId\":\"" + id + "\",\"deviceSecret\":\"" + secret + "\"}");
            return;
        }
        Device device = devices.get(form.getOrDefault("deviceId", ""));
        if (path.equals("/") && device != null && device.pairingCode != null
                && device.pairingCode.equals(form.get("pairingCode")) && Instant.now().isBefore(device.expiresAt)) {
            device.paired = true;
            reply(exchange, 200, "Dispositivo " + form.get("deviceId") + " ativado.");
        } else if (path.equals("/")) {
            reply(exchange, 403, "Código inválido ou expirado.");
        } else if (device == null || !device.secret.equals(form.get("deviceSecret"))) {
            reply(exchange, 403, "{\"error\":\"unknown device or wrong secret\"}");
        } else if (path.equals("/devices/pairing/start")) {
            device.pairingCode = String.format("%08d", random.nextInt(100_000_000));
            device.expiresAt = Instant.now().plus(Duration.ofMinutes(10));
            reply(exchange, 200, "{\"deviceId\":\"" + form.get("deviceId") + "\",\"pairingCode\":\"" + device.pairingCode
                    + "\",\"expiresAt\":\"" + device.expiresAt + "\"}");
        } else if (path.equals("/devices/pairing/status")) {
            reply(exchange, 200, "{\"paired\":" + device.paired + "}");
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    static Map<String, String> parse(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

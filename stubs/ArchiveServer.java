/*
 * Stand-in for the remote archive management server, for the example and for trying the library.
 * It is not the real server: it only issues client-credentials tokens, checks tokens and signs,
 * and keeps the JSON bodies posted to each path in memory, answering them back on GET.
 *
 * Run: java stubs/ArchiveServer.java PORT CLIENT_ID CLIENT_SECRET [TOKEN_SECONDS]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ArchiveServer {

    private static final String TOKEN_PATH = "/archive-sys-management/oauth/token";

    private final String clientId;
    private final String clientSecret;
    private final long tokenSeconds;
    private final SecureRandom random = new SecureRandom();
    /** token -> expiry time in milliseconds */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** path -> JSON bodies posted to it, in the order they came */
    private final Map<String, List<String>> stored = new HashMap<>();

    ArchiveServer(String clientId, String clientSecret, long tokenSeconds) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenSeconds = tokenSeconds;
    }

    public static void main(String[] args) throws IOException {
        ArchiveServer archive = new ArchiveServer(args[1], args[2], args.length > 3 ? Long.parseLong(args[3]) : 7200);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                archive.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ArchiveServer (stand-in) listening on http://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());

        if (post && TOKEN_PATH.equals(path)) {
            if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))
                    || !sign(params).equals(params.get("sign"))) {
                send(exchange, 401, null);
                return;
            }
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            String token = hex(bytes);
            tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000);
            send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + tokenSeconds + "}");
            return;
        }

        Long expiry = tokens.get(String.valueOf(params.get("access_token")));
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            send(exchange, 401, null);
            return;
        }
        params.put("client_secret", clientSecret);
        params.put("_body", body);
        if (!sign(params).equals(params.get("sign"))) {
            send(exchange, 200, "{\"code\":1002,\"msg\":\"无效的签名\",\"data\":null}");
            return;
        }
        String data;
        synchronized (stored) {
            List<String> bodies = stored.computeIfAbsent(path, p -> new ArrayList<>());
            if (post) {
                bodies.add(body);
                data = body;
            } else {
                data = "[" + String.join(",", bodies) + "]";
            }
        }
        send(exchange, 200, "{\"code\":0,\"msg\":\"成功\",\"data\":" + data + "}");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Names in order, blank values and sign left out, name=value joined with &, SHA-1 lower-case hex. */
    private static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getValue().isBlank() && !"sign".equalsIgnoreCase(entry.getKey())) {
                text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

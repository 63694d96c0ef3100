/*
 * Stand-in for the app's settings server behind ApiClient.baseUrl, which can't be had here: plain
 * Java on the JDK's own HTTP server, listening on 127.0.0.1. Started as a single-file program:
 *
 *     java stubs/server/ConfigServer.java PORT DEFAULT_INTERVAL [CCODE=INTERVAL ...]
 *
 * A POST form with action=init and non-empty ccode and version gets {"voteinterval":N}, N being
 * the interval given for that ccode, else the default; anything else gets status 400.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ConfigServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int defaultInterval = Integer.parseInt(args[1]);
        Map<String, Integer> intervals = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            intervals.put(pair[0], Integer.parseInt(pair[1]));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String field : body.split("&")) {
                    String[] pair = field.split("=", 2);
                    if (pair.length == 2)
                        form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
            String ccode = form.getOrDefault("ccode", "");
            int status = 400;
            String reply = "bad request";
            if ("init".equals(form.get("action")) && !ccode.isEmpty() && !form.getOrDefault("version", "").isEmpty()) {
                status = 200;
                reply = "{\"voteinterval\":" + intervals.getOrDefault(ccode, defaultInterval) + "}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            System.out.println(status + " " + form + " -> " + reply);
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/");
    }
}

/*
 * Stand-in for the outside data service that the servlets read over HTTP (REDIS_PREFIX_SUM,
 * REDIS_PREFIX_INVENTORY); not part of the war. JDK only, run as:
 *
 *   java stubs/DataService.java PORT DATA_FILE
 *
 * DATA_FILE holds Redis hashes, one "KEY FIELD VALUE" a line, and is read again on each request.
 * GET /NAME?prefix=P answers {"status":200,"data":{"list":{KEY:{FIELD:VALUE,...},...}}} with
 * every hash whose KEY starts with NAME followed by P.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataService {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dataFile = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, dataFile));
        server.start();
        System.out.println("DataService on 127.0.0.1:" + port + ", data from " + dataFile);
    }

    private static void answer(HttpExchange exchange, Path dataFile) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        // getQuery() decodes the percent-encoded query as UTF-8
        String query = exchange.getRequestURI().getQuery();
        String prefix = query != null && query.startsWith("prefix=") ? query.substring("prefix=".length()) : "";
        String keyPrefix = name + prefix;

        Map<String, Map<String, String>> hashes = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3 && parts[0].startsWith(keyPrefix)) {
                hashes.computeIfAbsent(parts[0], k -> new LinkedHashMap<>()).put(parts[1], parts[2]);
            }
        }

        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> hash : hashes.entrySet()) {
            StringBuilder fields = new StringBuilder();
            for (Map.Entry<String, String> field : hash.getValue().entrySet()) {
                fields.append(fields.length() == 0 ? "" : ",")
                        .append(quote(field.getKey())).append(':').append(quote(field.getValue()));
            }
            list.append(list.length() == 0 ? "" : ",").append(quote(hash.getKey())).append(":{").append(fields).append('}');
        }
        byte[] body = ("{\"status\":200,\"data\":{\"list\":{" + list + "}}}").getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}

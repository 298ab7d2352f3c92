/*
 * Replacement for the reporting server, which can't be had here. It serves only the three paths the
 * library posts to, keeps what it receives in memory and prints one line per request.
 *
 * Start: java stubs/reporting-server/ReportingServer.java [port]   (default 8089, loopback only)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportingServer {

    private static final Map<String, String> DEFINITIONS = new ConcurrentHashMap<>();
    private static final List<String> REPORTS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ReportingServer::handle);
        server.start();

        System.out.println("Reporting server replacement listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {

        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        System.out.println(path + " " + body);

        String processId = field(body, "processId");
        String answer;

        switch (path) {
            case "/api/definition" -> {
                DEFINITIONS.put(String.valueOf(processId), body);
                answer = "{\"processId\":\"" + processId + "\",\"registered\":true}";
            }
            case "/api/definition/heart-beat" -> {
                String definition = DEFINITIONS.get(String.valueOf(processId));
                // An empty body tells the library that the definition is unknown and must be
                // registered again.
                answer = definition == null ? "" : "{\"processId\":\"" + processId + "\",\"fileName\":\"" + field(definition, "fileName")
                        + "\",\"processVersion\":\"" + field(definition, "processVersion") + "\"}";
            }
            case "/api/report" -> {
                REPORTS.add(body);
                answer = "{\"received\":" + REPORTS.size() + "}";
            }
            default -> {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The text value of a string field of a JSON object; null when absent. Quotes inside JSON
     * strings are escaped, so text within another field's string value can't match.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}

/*
 * Stand-in for the remote TalteLor analysis service, which can't be had here. It follows the
 * contract the plug-in uses (POST {"files": [{"path", "content"}]} with a Bearer key) and computes
 * its answer from the files it is sent, line by line, by a few simple rules.
 * Start: java -cp <gson.jar> stubs/taltelor/stub/AnalysisServiceStub.java <port> <key>
 */
package taltelor.stub;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalysisServiceStub {
    private static final Gson GSON = new Gson();

    /** id, name, sensitivity and pattern of each data element it finds. */
    private static final String[][] DATA_ELEMENTS = {
        {"email", "Email Address", "Low", "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"},
        {"password", "Password", "Critical", "(?i)\\w*password\\w*"},
        {"ssn", "Social Security Number", "Critical", "\\b\\d{3}-\\d{2}-\\d{4}\\b"},
    };
    private static final Pattern SQL = Pattern.compile("(?i)\"[^\"]*\\b(SELECT|INSERT|UPDATE|DELETE)\\b");
    private static final Pattern JOIN = Pattern.compile("\"\\s*\\+|\\+\\s*\"");
    private static final Pattern SECRET = Pattern.compile("(?i)\\w*password\\w*\\s*=\\s*\"");
    private static final Pattern LOGGED = Pattern.compile("\\b(println|log|logger)\\s*[.(]");

    private static class Request {
        List<SourceFile> files;
    }

    private static class SourceFile {
        String path;
        String content;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    /** Listens on 127.0.0.1 at the given port (0: any free one) and accepts only the given key. */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/analyze", exchange -> {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", "Invalid API key");
                return;
            }
            Request request;
            try {
                request = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                        Request.class);
            } catch (JsonParseException e) {
                request = null;
            }
            if (request == null || request.files == null
                    || request.files.stream().anyMatch(f -> f == null || f.path == null || f.content == null)) {
                send(exchange, 400, "text/plain", "Expected {\"files\": [{\"path\": ..., \"content\": ...}]}");
                return;
            }
            send(exchange, 200, "application/json", GSON.toJson(analyze(request.files)));
        });
        server.start();
        return server;
    }

    private static Map<String, Object> analyze(List<SourceFile> files) {
        List<Object> vulnerabilities = new ArrayList<>();
        List<Object> occurrences = new ArrayList<>();
        Set<String> found = new LinkedHashSet<>();
        for (SourceFile file : files) {
            String[] lines = file.content.split("\r?\n", -1);
            List<Set<String>> elementsOnLine = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                Set<String> ids = new LinkedHashSet<>();
                for (String[] element : DATA_ELEMENTS) {
                    Matcher m = Pattern.compile(element[3]).matcher(lines[i]);
                    while (m.find()) {
                        ids.add(element[0]);
                        occurrences.add(Map.of("hash", Integer.toHexString(m.group().hashCode()),
                                "sensitivity", element[2], "data_element_id", element[0],
                                "code_segment", segment(file.path, i, i, m.start())));
                    }
                }
                elementsOnLine.add(ids);
                found.addAll(ids);
            }
            for (int i = 0; i < lines.length; i++) {
                Matcher sql = SQL.matcher(lines[i]);
                if (sql.find()) {
                    // The statement runs to the line whose ';' ends it.
                    int end = i;
                    while (end < lines.length - 1 && !lines[end].contains(";")) {
                        end++;
                    }
                    String statement = String.join("\n", List.of(lines).subList(i, end + 1));
                    if (JOIN.matcher(statement).find()) {
                        vulnerabilities.add(vulnerability("SQL Injection", "Critical",
                                "Pass the value as a parameter of a PreparedStatement.",
                                file.path, i, end, sql.start(), elementsOnLine));
                        i = end;
                        continue;
                    }
                }
                Matcher secret = SECRET.matcher(lines[i]);
                if (secret.find()) {
                    vulnerabilities.add(vulnerability("Hardcoded Secret", "Medium",
                            "Read the secret from a protected configuration or secret store.",
                            file.path, i, i, secret.start(), elementsOnLine));
                }
                Matcher logged = LOGGED.matcher(lines[i]);
                if (logged.find() && !elementsOnLine.get(i).isEmpty()) {
                    vulnerabilities.add(vulnerability("Sensitive Data Logged", "Low",
                            "Mask or leave out sensitive values in output and logs.",
                            file.path, i, i, logged.start(), elementsOnLine));
                }
            }
        }
        List<Object> dataElements = new ArrayList<>();
        for (String[] element : DATA_ELEMENTS) {
            if (found.contains(element[0])) {
                dataElements.add(Map.of("id", element[0], "name", element[1]));
            }
        }
        return Map.of("vulnerabilities", vulnerabilities, "data_elements", dataElements, "occurrences", occurrences);
    }

    /** Lines and column are given from 0 and answered from 1. */
    private static Map<String, Object> vulnerability(String type, String severity, String remediation, String path,
            int start, int end, int column, List<Set<String>> elementsOnLine) {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = start; i <= end; i++) {
            ids.addAll(elementsOnLine.get(i));
        }
        Map<String, Object> vulnerability = new LinkedHashMap<>();
        vulnerability.put("type", type);
        vulnerability.put("severity", severity);
        vulnerability.put("remediation", remediation);
        vulnerability.put("data_element_ids", new ArrayList<>(ids));
        vulnerability.put("code_segment", segment(path, start, end, column));
        return vulnerability;
    }

    private static Map<String, Object> segment(String path, int start, int end, int column) {
        return Map.of("file", path, "start_line", start + 1, "end_line", end + 1, "column", column + 1);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

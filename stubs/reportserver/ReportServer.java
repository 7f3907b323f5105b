/*
 * Stand-in for the report server, for tests and the app's start on this machine: a small HTTP
 * server on loopback (the JDK's com.sun.net.httpserver) that answers the calls the app makes, in
 * the reply shapes the app parses. Sign-in is plain: any non-empty user name and password are
 * accepted. The mode and observation lists come from modes.json and observations.json beside this
 * file; uploads are stored, one folder each, under the given upload folder, and one that can't
 * be stored gets a 500.
 *
 * Run: java stubs/reportserver/ReportServer.java [port] [upload folder]
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ReportServer {

    private final HttpServer server;
    private final File dataDir;
    private final File uploadDir;
    private final Set<String> terminalKeys = ConcurrentHashMap.newKeySet();

    public ReportServer(int port, File dataDir, File uploadDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        switch (path) {
            case "/brw_api/activate/":
                reply = activate(form(body));
                break;
            case "/brw_api/activate/get_key":
                reply = getKey(multipart(exchange, body, null));
                break;
            case "/api_modes.json":
                reply = list("modes.json");
                break;
            case "/api_observations.json":
                reply = list("observations.json");
                break;
            case "/uploads/":
                try {
                    reply = upload(exchange, body);
                } catch (IOException e) {
                    // The upload could not be stored: a 500 with no JSON, as a web server answers.
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String activate(Map<String, String> form) {
        String user = form.getOrDefault("data[User][username]", "");
        String password = form.getOrDefault("data[User][password]", "");
        if (user.isEmpty() || password.isEmpty()) {
            return failure("user name and password are required");
        }
        return "{\"success\":\"true\",\"terminal_key\":\"" + newKey() + "\",\"has_group_id\":false}";
    }

    private String getKey(Map<String, String> form) {
        if (positive(form.get("data[uid]")) && positive(form.get("data[tid]"))) {
            return "{\"success\":true,\"terminal_key\":\"" + newKey() + "\",\"has_group_id\":false}";
        }
        return "{\"success\":false,\"message\":\"unknown user or terminal\"}";
    }

    private String list(String file) throws IOException {
        String data = new String(Files.readAllBytes(new File(dataDir, file).toPath()), StandardCharsets.UTF_8);
        return "{\"success\":\"true\",\"data\":" + data.trim() + "}";
    }

    private String upload(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> fields = multipart(exchange, body, files);
        if (!terminalKeys.contains(fields.getOrDefault("data[User][terminal_key]", ""))) {
            return failure("unknown terminal key");
        }
        for (String name : new String[]{"datetime", "latitude", "longitude", "filename"}) {
            if (fields.getOrDefault(name, "").isEmpty()) {
                return failure(name + " is missing");
            }
        }
        uploadDir.mkdirs();
        File dir = Files.createTempDirectory(uploadDir.toPath(), "upload").toFile();
        StringBuilder text = new StringBuilder();
        fields.forEach((key, value) -> text.append(key).append('\t').append(value).append('\n'));
        Files.write(new File(dir, "fields.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(dir, new File(file.getKey()).getName()).toPath(), file.getValue());
        }
        return "{\"success\":\"true\"}";
    }

    private String newKey() {
        String key = UUID.randomUUID().toString().replace("-", "");
        terminalKeys.add(key);
        return key;
    }

    private static boolean positive(String value) {
        try {
            return value != null && Integer.parseInt(value.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String failure(String message) {
        return "{\"success\":\"false\",\"message\":\"" + message + "\"}";
    }

    /** An application/x-www-form-urlencoded body. */
    private static Map<String, String> form(byte[] body) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** A multipart/form-data body: text fields are returned, file parts go into files by file name. */
    private static Map<String, String> multipart(HttpExchange exchange, byte[] body, Map<String, byte[]> files) {
        Map<String, String> fields = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return fields;
        }
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headerStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headerStart);
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = text.substring(headerStart, headerEnd);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            if (fileName != null && files != null) {
                files.put(fileName, content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
        return fields;
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int at = headers.indexOf(key);
        return at < 0 ? null : headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File uploads = new File(args.length > 1 ? args[1] : "target/stub-uploads");
        ReportServer server = new ReportServer(port, new File("stubs/reportserver"), uploads);
        server.start();
        System.out.println("Report server stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}

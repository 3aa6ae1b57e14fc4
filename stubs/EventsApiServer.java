// Stand-in for the events definitions API, which can't be reached here: serves a local
// definitions export on 127.0.0.1 the way the task fetches it.
// Run: java stubs/EventsApiServer.java PORT API_KEY FILE
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

public class EventsApiServer {
    public static void main(String[] args) throws Exception {
        String apiKey = args[1];
        Path file = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/internal/v1/definitions/all")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-TS-API-KEY"))) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                if (accept != null && accept.contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write(body);
                    }
                    body = zipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Events API stand-in on http://127.0.0.1:" + args[0] + "/internal/v1/definitions/all");
    }
}

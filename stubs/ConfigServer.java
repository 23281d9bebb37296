// Stand-in for the app's remote config server, which can't be had here. It serves GET /config
// as {"working": <true|false>} on this machine, the value given by whoever starts it.
// Usage: java stubs/ConfigServer.java <true|false> [port, default 8080]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        boolean working = Boolean.parseBoolean(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/config", exchange -> {
            byte[] body = ("{\"working\": " + working + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Config stand-in: working " + working + " at http://localhost:" + port + "/config");
    }
}

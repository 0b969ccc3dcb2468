// Stand-in for Mojang's profile API (not reachable here): an HTTP server on a free loopback port
// that answers GET /users/profiles/minecraft/<name> with the offline-mode UUID of a valid name.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class MojangApi {
    private static final String PATH = "/users/profiles/minecraft/";
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private final HttpServer server;

    public MojangApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            if (VALID_NAME.matcher(name).matches()) {
                byte[] body = ("{\"id\": \"" + Host.offlineUuid(name).toString().replace("-", "")
                        + "\", \"name\": \"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The base URL that a name is appended to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stands in for Twitch's API v5 (HttpRequest's "twitch.api"): GET /kraken/channel answers the
 * channel of the OAuth token's user (named from the token's hash) with its stream key, and
 * GET /kraken/ingests lists two ingests (the second flagged default) whose url_template is the
 * RTMP ingest given to start.
 */
public class TwitchApi {

    /**
     * ingest is the RTMP application address the ingests point at, e.g.
     * rtmp://127.0.0.1:1935/live. Listens on 127.0.0.1 at a free port and returns the base
     * address to set as "twitch.api".
     */
    public static String start(final String ingest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kraken/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String body;
                int code = 200;
                if (exchange.getRequestHeaders().getFirst("Client-ID") == null) {
                    code = 400;
                    body = "{\"error\":\"Bad Request\",\"status\":400,\"message\":\"No client id specified\"}";
                } else if (path.equals("/kraken/channel") && (auth == null || !auth.startsWith("OAuth "))) {
                    code = 401;
                    body = "{\"error\":\"Unauthorized\",\"status\":401,\"message\":\"authentication failed\"}";
                } else if (path.equals("/kraken/channel")) {
                    String id = Integer.toHexString(auth.substring(6).hashCode());
                    body = "{\"name\":\"user" + id + "\",\"url\":\"https://www.twitch.tv/user" + id
                            + "\",\"stream_key\":\"live_" + id + "\"}";
                } else if (path.equals("/kraken/ingests")) {
                    body = "{\"ingests\":["
                            + "{\"_id\":1,\"default\":false,\"name\":\"Loopback A\",\"url_template\":\""
                            + ingest + "/{stream_key}\"},"
                            + "{\"_id\":2,\"default\":true,\"name\":\"Loopback B\",\"url_template\":\""
                            + ingest + "/{stream_key}\"}]}";
                } else {
                    code = 404;
                    body = "{\"error\":\"Not Found\",\"status\":404,\"message\":\"" + path + "\"}";
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the app's vendor's server (HttpRequest's "vendor.server"): serves the documents a
 * tester puts in its folder (blacklist.json, rating.json, update.json, or any other file by name)
 * and, as the licence server, refuses every registration posted to /register with "<L>0".
 */
public class VendorServer {

    /**
     * Listens on 127.0.0.1 at a free port and returns the base address to set as "vendor.server".
     */
    public static String start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, new File(path).getName());
                byte[] body;
                int code = 200;
                if (path.equals("/register")) {
                    body = "<L>0".getBytes("UTF-8");
                } else if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    code = 404;
                    body = ("No " + path).getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

// Stand-in for the carrier licence server (stubs/): the real server cannot be had, so this one listens on 127.0.0.1
// and refuses every request. It never answers "valid". Run: java stubs/LicenceServer.java [port]   (default 8765)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "refused".getBytes("US-ASCII");
            System.out.println("licence request " + exchange.getRequestURI() + " -> refused");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence stand-in listening on 127.0.0.1:" + port);
    }
}

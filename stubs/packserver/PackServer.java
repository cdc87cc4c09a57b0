/*
 * Stand-in for the app's pack server (packserver.example, packs-server.example), which can't be
 * had here. Run it with `java stubs/packserver/PackServer.java PORT [DATA]` and point the app at it
 * with the system property packs.server=http://127.0.0.1:PORT.
 *   GET /generate-schema/<package name>  answers DATA/generate-schema/<package name>.json
 *   GET /uploadpack/<file name>          answers DATA/uploadpack/<file name>
 * Anything else is 404. Requests are answered side by side. DATA defaults to stubs/packserver/data.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class PackServer {

    public static HttpServer start(int port, Path data) throws IOException {
        Path root = data.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = null;
            if (path.startsWith("/generate-schema/")) {
                file = root.resolve("generate-schema").resolve(path.substring(17) + ".json");
            } else if (path.startsWith("/uploadpack/")) {
                file = root.resolve("uploadpack").resolve(path.substring(12));
            }
            boolean found = exchange.getRequestMethod().equals("GET") && file != null
                    && file.normalize().startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            System.out.println(exchange.getRequestMethod() + " " + path + " " + (found ? 200 : 404));
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/packserver/data"));
        System.out.println("Pack server on http://127.0.0.1:" + args[0]);
    }
}

/*
 * Stand-in for the configuration web servers (outside servers): serves the files of a
 * folder (stubs/web) over HTTP on 127.0.0.1, e.g. BackboneTalk/CustomerConfig/demo_talent
 * and BackboneTalk/StableClientVersion.Linux.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ConfigWebServer {

    private final HttpServer server;

    public ConfigWebServer(int port, File root) throws IOException {
        final File base = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(base.getPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            StandIns.log("web: " + exchange.getRequestURI() + (found ? "" : " not found"));
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}

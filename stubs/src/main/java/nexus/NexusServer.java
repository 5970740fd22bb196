// Stand-in for a Nexus repository server (not to be had here): stores each PUT body in a folder,
// under the request's path, and serves it back on GET. Listens on localhost only.
package nexus;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NexusServer {
  public static HttpServer start(int port, Path store) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      Path file = store.resolve(exchange.getRequestURI().getPath().substring(1));
      if (exchange.getRequestMethod().equals("PUT")) {
        Files.createDirectories(file.getParent());
        Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
        exchange.sendResponseHeaders(201, -1);
      } else if (Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream body = exchange.getResponseBody()) {
          Files.copy(file, body);
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  /** Arguments: the port and the folder to store under. */
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Nexus stand-in on http://localhost:" + server.getAddress().getPort() + ", storing under " + args[1]);
  }
}

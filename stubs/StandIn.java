// Stand-in for the licence server (https://license-server.example) and the update service
// (https://update-service.example), which can't be had here. It is not the real service: the licence
// part refuses every request and issues no certificate; the update part serves only what is placed in
// its folder. Started by stubs/start, which makes the certificate and points both names at 127.0.0.1.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandIn {
  public static void main(String[] args) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[0])) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    Path published = Path.of(args[1]);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/v1/activate", exchange -> license(exchange, "key", "deviceId", "teacherName"));
    server.createContext("/v1/refresh", exchange -> license(exchange, "deviceId", "token"));
    server.createContext("/", exchange -> update(exchange, published));
    server.start();
    System.out.println("Stand-in listening on https://127.0.0.1:443, serving updates from " + published);
  }

  /** Answers 400 to a body that is not the JSON the app sends, else 403: no licence is ever issued. */
  static void license(HttpExchange exchange, String... fields) throws java.io.IOException {
    String error = null;
    try {
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      for (String field : fields) {
        if (body.optString(field).isEmpty()) error = "Missing field: " + field;
      }
    } catch (Exception notJson) {
      error = "The request body is not JSON.";
    }
    if (!"POST".equals(exchange.getRequestMethod())) error = "Use POST.";
    int status = error == null ? 403 : 400;
    if (error == null) error = "This licence is refused: the stand-in licence server issues no licences.";
    send(exchange, status, "application/json", ("{\"error\":" + JSONObject.quote(error) + "}").getBytes(StandardCharsets.UTF_8));
  }

  /** The manifest published for the asked package ID, or a published file (an APK) by its name. */
  static void update(HttpExchange exchange, Path published) throws java.io.IOException {
    String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
    String name = null, type = "application/vnd.android.package-archive";
    if ("/v1/update/android".equals(path) && query != null && query.startsWith("packageId=")) {
      name = query.substring("packageId=".length()) + ".json";
      type = "application/json";
    } else if (path.lastIndexOf('/') == 0) {
      name = path.substring(1);
    }
    Path file = name == null || name.isEmpty() || name.contains("/") || name.startsWith(".") ? null : published.resolve(name);
    if (file == null || !Files.isRegularFile(file)) {
      send(exchange, 404, "text/plain", "Not published.".getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 200, type, Files.readAllBytes(file));
    }
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }
}

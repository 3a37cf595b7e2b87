package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own site (home-site.example, other-site.example), which cannot be had here:
 * a small https server on 127.0.0.1:443 with a certificate for both names (stubs/site.p12; the hosts
 * file stubs/hosts points the names here). It answers what the app asks of the site, from a folder:
 * <ul>
 *   <li>POST /api/reis/punten, JSON {id, punten}, header X-Reis-Sleutel. The folder's file "reizen"
 *   has a line "id key" for each trip that the site runs; it is read on each request, and a trip ends
 *   when its line goes. A running trip with its key gets its points added to reis-ID.txt, a point a
 *   line, and 200; another key gets 403; a trip that is not running gets 409.
 *   <li>GET /path: the file www/path, with its length, or 404.
 * </ul>
 * Run from the project's root, as root for port 443: java stubs/stubs/Site.java FOLDER
 */
public final class Site {
  private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
  private static final Pattern POINTS = Pattern.compile("\"punten\"\\s*:\\s*\\[(.*)\\]", Pattern.DOTALL);
  private static final Pattern POINT = Pattern.compile("\\[[^\\[\\]]*\\]");

  public static void main(String[] args) throws Exception {
    Path root = Paths.get(args[0]);
    char[] pw = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/site.p12")) {
      ks.load(in, pw);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/", x -> {
      try {
        if ("POST".equals(x.getRequestMethod()) && "/api/reis/punten".equals(x.getRequestURI().getPath())) {
          x.sendResponseHeaders(points(root, x), -1);
        } else {
          file(root.resolve("www"), x);
        }
      } finally {
        x.close();
      }
    });
    s.start();
    System.out.println("site on https://127.0.0.1:443, folder " + root.toAbsolutePath());
  }

  private static int points(Path root, HttpExchange x) throws IOException {
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher id = ID.matcher(body), pts = POINTS.matcher(body);
    if (!id.find() || !pts.find()) return 400;
    Path trips = root.resolve("reizen");
    String key = null;
    if (Files.exists(trips)) {
      for (String l : Files.readAllLines(trips)) {
        String[] f = l.trim().split("\\s+");
        if (f.length == 2 && f[0].equals(id.group(1))) key = f[1];
      }
    }
    if (key == null) return 409;
    if (!key.equals(x.getRequestHeaders().getFirst("X-Reis-Sleutel"))) return 403;
    StringBuilder lines = new StringBuilder();
    for (Matcher p = POINT.matcher(pts.group(1)); p.find(); ) lines.append(p.group()).append('\n');
    Files.writeString(root.resolve("reis-" + id.group(1) + ".txt"), lines,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    return 200;
  }

  private static void file(Path www, HttpExchange x) throws IOException {
    Path f = www.resolve(x.getRequestURI().getPath().substring(1)).normalize();
    if (!"GET".equals(x.getRequestMethod()) || !f.startsWith(www) || !Files.isRegularFile(f)) {
      x.sendResponseHeaders(404, -1);
      return;
    }
    x.sendResponseHeaders(200, Files.size(f));
    Files.copy(f, x.getResponseBody());
  }
}

/*
 * Keeps one site process for the JVM, shared by every test class that calls get(). The constructor
 * makes a temp root with a www folder, launches stubs.Site on the test classpath with that root,
 * and polls port 443 on loopback until it accepts a connection. trips() and points() reach the
 * site only through files under root.
 */
package nl.briderix.familytime;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The own site's stand-in (stubs/stubs/Site.java), started as its own process over a new folder on
 * first use, and stopped when the tests' JVM ends.
 */
final class OwnSite {
  private static OwnSite site;
  final Path root;
  private final Process process;

  static synchronized OwnSite get() {
    try {
      // A failed start throws before the field is set, so the next get() tries again.
      if (site == null) site = new OwnSite();
      return site;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private OwnSite() throws Exception {
    root = Files.createTempDirectory("site");
    Files.createDirectories(root.resolve("www"));
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        "target" + File.separator + "test-classes", "stubs.Site", root.toString()).inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", 443)) {
        return;
      } catch (Exception e) {
        // That is at most 201 attempts with 50 ms sleeps between them, about 10 s. A site process
        // that has already died ends the wait at once.
        if (i == 200 || !process.isAlive()) throw new IllegalStateException("the site did not start", e);
        Thread.sleep(50);
      }
    }
  }

  /** The trips the site runs, as "id key" lines. */
  void trips(String... lines) throws Exception {
    // Each call replaces the whole file, and a call with no lines leaves it empty.
    Files.write(root.resolve("reizen"), List.of(lines));
  }

  /** The points the site stored for a trip, a point a line. */
  List<String> points(int id) throws Exception {
    Path f = root.resolve("reis-" + id + ".txt");
    // A trip with no file yet has no points, which is not an error.
    return Files.exists(f) ? Files.readAllLines(f) : List.of();
  }
}

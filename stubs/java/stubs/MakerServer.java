/*
 * Stand-in for the maker's servers, not the real service: a small HTTP server on the loopback address only.
 * It serves a folder (stubs/server): the version archive under releases/ (a folder "X" is sent zipped when "X.zip"
 * is asked for and no such file exists) and the alert pages under alerts/. Beside it stands the library store at
 * /store, which answers every purchase number as not paid (403); only a test's own call to accept() makes it sell
 * a library. A run points the organizer at it through the overlay bundle (UI property ResourceBundle=MakerServer),
 * written by writeOverlay(). From the command line:
 *   java -cp target/classes stubs.MakerServer [folder [overlay class path dir]]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MakerServer {

  /** Name of the overlay bundle that points the organizer here */
  public static final String OVERLAY = "MakerServer";

  protected File root;
  protected HttpServer server;
  protected Map<String, File> sold = new ConcurrentHashMap<String, File>();

  public MakerServer(File root) {
    this.root = root;
  }

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::serveFile);
    server.createContext("/store", this::serveLibrary);
    // the same store as rb2.tools.DownloadTester asks it
    server.createContext("/php/libloader.php", this::serveLibrary);
    // the web download asks twice and reads only the second answer, so each exchange gets its own thread
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "MakerServer");
      t.setDaemon(true);
      return t;
    }));
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public String getBaseURI() {
    InetSocketAddress a = server.getAddress();
    return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
  }

  /** Makes the store sell this library for this purchase number: for tests only. */
  public void accept(String purchaseNumber, File library) {
    sold.put(purchaseNumber, library);
  }

  /** Writes the overlay bundle com/welmelix/quabevik/resources/MakerServer.properties under a class path dir. */
  public File writeOverlay(File classPathDir) throws IOException {
    File f = new File(classPathDir, "com/welmelix/quabevik/resources/" + OVERLAY + ".properties");
    f.getParentFile().mkdirs();
    Properties p = new Properties();
    p.setProperty("Resource.Releases.BaseURI", getBaseURI() + "releases");
    p.setProperty("Resource.Alerts.TemplateURI", getBaseURI() + "alerts/alert{0}.html");
    p.setProperty("WebDownload.BaseURI", getBaseURI() + "store");
    OutputStream out = new FileOutputStream(f);
    p.store(out, "Points the organizer at the stand-in servers (stubs.MakerServer)");
    out.close();
    return f;
  }

  protected void serveFile(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath();
    File f = new File(root, path);
    File folder = new File(root, path.replaceAll("\\.zip$", ""));
    byte[] body;
    long modified = f.lastModified();
    if (f.isFile()) {
      body = Files.readAllBytes(f.toPath());
    }
    else if (path.endsWith(".zip") && folder.isDirectory()) {
      body = zip(folder);
      for (File entry : folder.listFiles()) modified = Math.max(modified, entry.lastModified());
    }
    else {
      x.sendResponseHeaders(404, -1);
      x.close();
      return;
    }
    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    http.setTimeZone(TimeZone.getTimeZone("GMT"));
    x.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
    x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8"
        : path.endsWith(".zip") ? "application/zip" : "text/plain; charset=UTF-8");
    if (x.getRequestMethod().equals("HEAD")) {
      x.sendResponseHeaders(200, -1);
    }
    else {
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
    }
    x.close();
  }

  protected byte[] zip(File folder) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(b);
    for (File f : folder.listFiles()) {
      out.putNextEntry(new ZipEntry(f.getName()));
      out.write(Files.readAllBytes(f.toPath()));
      out.closeEntry();
    }
    out.close();
    return b.toByteArray();
  }

  /** ?key=purchase number&serial=device serial&startblock=first 512 KB block to send */
  protected void serveLibrary(HttpExchange x) throws IOException {
    Map<String, String> query = new HashMap<String, String>();
    String q = x.getRequestURI().getRawQuery();
    for (String pair : (q == null ? "" : q).split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
    }
    File library = query.get("key") == null ? null : sold.get(query.get("key"));
    if (library == null) {
      x.sendResponseHeaders(403, -1);
      x.close();
      return;
    }
    long start = Long.parseLong(query.getOrDefault("startblock", "0")) * 512L * 1024;
    x.sendResponseHeaders(200, library.length() - start);
    RandomAccessFile in = new RandomAccessFile(library, "r");
    in.seek(start);
    byte[] buffer = new byte[64 * 1024];
    OutputStream out = x.getResponseBody();
    try {
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
    }
    finally {
      in.close();
      x.close();
    }
  }

  public static void main(String[] args) throws IOException {
    MakerServer s = new MakerServer(new File(args.length > 0 ? args[0] : "stubs/server"));
    s.start();
    System.out.println("Maker's servers stand-in at " + s.getBaseURI());
    if (args.length > 1) {
      System.out.println("Overlay " + s.writeOverlay(new File(args[1])) + ": run with -DResourceBundle=" + OVERLAY);
    }
  }
}

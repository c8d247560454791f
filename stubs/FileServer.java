// Stand-in for the app's HTTP server, which is not to be had: a small working replacement written
// from what FileTransHttp80 sends and reads. It serves the files of one folder to the accounts in
// stubs/accounts.txt, on localhost only.
// Start: java stubs/FileServer.java <port> <folder>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FileServer {

  static final String START_RESP = "\n\nRESP START\n\n";
  static final String END_RESP = "\n\nRESP END\n\n";

  // user id -> {password, pin}; set pin changes the pin held here
  final Map<String, String[]> accounts = new HashMap<>();
  final File folder;

  FileServer(File folder, File accountsFile) throws IOException {
    this.folder = folder;
    for (String line : Files.readAllLines(accountsFile.toPath())) {
      String[] f = line.trim().split("\\s+");
      if (f.length == 3 && !f[0].startsWith("#")) {
        accounts.put(f[0], new String[] {f[1], f[2]});
      }
    }
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    FileServer server = new FileServer(new File(args[1]), new File("stubs/accounts.txt"));
    HttpServer http = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", server::handle);
    http.start();
    System.out.println("FileServer on http://localhost:" + port + "/ serving " + args[1]);
  }

  void handle(HttpExchange ex) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq),
                 URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    byte[] answer = answer(form);
    ex.getResponseHeaders().set("Content-Type", "text/plain");
    ex.sendResponseHeaders(200, answer.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(answer);
    }
  }

  synchronized byte[] answer(Map<String, String> form) throws IOException {
    String user = form.getOrDefault("askdjas", "");
    String pin = form.getOrDefault("oplkoa", "");
    String action = form.getOrDefault("msowew", "");
    String[] account = accounts.get(user);
    if (account == null || !account[0].equals(form.get("klisf"))) {
      return text("Refused: wrong user id or password");
    }
    if (action.equals("1")) {
      return text("Welcome " + user + ", you are logged in");
    }
    if (action.equals("2")) {
      account[1] = pin;
      return text("Pin set for " + user);
    }
    if (!account[1].equals(pin)) {
      return text("Refused: wrong pin");
    }
    if (action.equals("3")) {
      String[] names = folder.list((dir, name) -> new File(dir, name).isFile());
      Arrays.sort(names);
      return text(String.join("\n", names));
    }
    if (action.equals("4")) {
      String name = form.getOrDefault("dfdkjl", "");
      File file = new File(folder, name);
      if (name.contains("/") || name.contains("\\") || !file.isFile()) {
        return text("Error: no such file: " + name);
      }
      byte[] head = ("\n\n[*%#---\\\\file//\n\n" + name + "\n*%#]\n\n")
          .getBytes(StandardCharsets.UTF_8);
      byte[] data = Files.readAllBytes(file.toPath());
      byte[] all = Arrays.copyOf(head, head.length + data.length);
      System.arraycopy(data, 0, all, head.length, data.length);
      return all;
    }
    return text("Error: unknown action " + action);
  }

  static byte[] text(String s) {
    return URLEncoder.encode(START_RESP + s + END_RESP, StandardCharsets.UTF_8)
        .getBytes(StandardCharsets.US_ASCII);
  }
}

// Stand-in for the app's push server (its own back end, which can't be had here), on loopback.
// Run with: java stubs/host/PushServer.java PORT TOKEN
//   GET /poll?after=N with "Authorization: Bearer TOKEN": the pushes newer than N as a JSON array,
//   held open until one arrives or 25 s pass; POST /push {kind, title, body}: keeps it as the next id.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class PushServer {
  public final HttpServer http;
  private final String token;
  /** The pushes as JSON text; the id of each is its index + 1. */
  private final List<String> pushes = new ArrayList<>();

  public PushServer(int port, String token) throws IOException {
    this.token = token;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/poll", this::poll);
    http.createContext("/push", x -> reply(x, 200, push(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
    http.start();
  }

  public static void main(String[] args) throws IOException {
    PushServer s = new PushServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("push server on http://127.0.0.1:" + s.http.getAddress().getPort() + "/poll");
  }

  /** Keeps a push {kind, title, body} under the next id, answers the waiting polls, returns it. */
  public synchronized String push(String json) {
    String body = json.trim().substring(1);
    String push = "{\"id\":" + (pushes.size() + 1) + (body.startsWith("}") ? "" : ",") + body;
    pushes.add(push);
    notifyAll();
    return push;
  }

  private void poll(HttpExchange x) throws IOException {
    if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
      reply(x, 401, "");
      return;
    }
    String query = x.getRequestURI().getQuery();
    int after = 0;
    for (String p : query == null ? new String[0] : query.split("&")) {
      if (p.startsWith("after=")) after = Integer.parseInt(p.substring(6));
    }
    String answer;
    synchronized (this) {
      long end = System.currentTimeMillis() + 25000;
      try {
        for (long left; pushes.size() <= after && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      answer = "[" + String.join(",", pushes.subList(Math.min(after, pushes.size()), pushes.size())) + "]";
    }
    reply(x, 200, answer);
  }

  private static void reply(HttpExchange x, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream os = x.getResponseBody()) {
      os.write(bytes);
    }
  }
}

package com.evdelia;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * An HTTP server on 127.0.0.1 that answers each request from its URI: a String is sent as JSON, a
 * byte array as video/mp4 (or as text for .srt), null as a 404.
 */
public final class LocalServer implements AutoCloseable {
  public final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public LocalServer(Function<String, Object> answer) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String uri = exchange.getRequestURI().toString();
      requests.add(uri);
      Object a = answer.apply(uri);
      if (a == null) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] body = a instanceof byte[] ? (byte[]) a : a.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", a instanceof String ? "application/json; charset=utf-8"
          : uri.contains(".srt") ? "text/plain; charset=utf-8" : "video/mp4");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  /** Serves the test resource at that path (e.g. /media/clip.mp4) for any URI that names it. */
  public static LocalServer media() throws Exception {
    return new LocalServer(uri -> {
      String path = uri.replaceAll("\\?.*", "");
      try (java.io.InputStream in = LocalServer.class.getResourceAsStream(path)) {
        return in == null ? null : in.readAllBytes();
      } catch (java.io.IOException e) {
        return null;
      }
    });
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  @Override public void close() {
    server.stop(0);
  }
}

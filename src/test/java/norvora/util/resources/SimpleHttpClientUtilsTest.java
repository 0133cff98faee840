package norvora.util.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * SimpleHttpClientUtils talks to a loopback socket answering one canned HTTP
 * response.
 */
class SimpleHttpClientUtilsTest {

  private static final String kResponse = "HTTP/1.1 200 OK\r\n"
    + "Content-Type: text/plain\r\n"
    + "Set-Cookie: JSESSIONID=abc123; Path=/; HttpOnly\r\n"
    + "Set-Cookie: lang=en\r\n"
    + "Content-Length: 11\r\n"
    + "\r\n"
    + "hello world";

  @Test
  void sendsARequestAndReadsHeadersCookiesAndBody() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1,
      InetAddress.getLoopbackAddress())) {
      final CompletableFuture<List<String>> request = CompletableFuture
        .supplyAsync(() -> answerOnce(server));

      final SimpleHttpClientUtils client = new SimpleHttpClientUtils(
        new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()),
        "UTF-8", true);
      final List<String> sent = List.of("GET /status HTTP/1.1",
        "Host: 127.0.0.1",
        client.rebuildCookiesHeader(List.of("JSESSIONID=old", "lang=fr")), "");
      client.sendToSocket(sent);
      final List<String> response = client.readFromSocket();
      client.close();

      assertEquals(sent, request.get());
      assertEquals(List.of("HTTP/1.1 200 OK", "Content-Type: text/plain",
        "Set-Cookie: JSESSIONID=abc123; Path=/; HttpOnly",
        "Set-Cookie: lang=en", "Content-Length: 11", "hello world"), response);
      assertEquals(List.of("JSESSIONID=abc123", "lang=en"),
        client.getCookies(response));
    }
  }

  /** Reads one request up to its blank line and writes the canned response. */
  private static List<String> answerOnce(final ServerSocket server) {
    try (Socket socket = server.accept()) {
      final BufferedReader in = new BufferedReader(new InputStreamReader(
        socket.getInputStream(), StandardCharsets.UTF_8));
      final List<String> lines = new ArrayList<>();
      String line;
      do {
        line = in.readLine();
        lines.add(line);
      } while (!line.isEmpty());
      final OutputStream out = socket.getOutputStream();
      out.write(kResponse.getBytes(StandardCharsets.UTF_8));
      out.flush();
      return lines;
    } catch (final Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

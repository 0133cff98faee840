/*
 * Each test opens a loopback ServerSocket and answers one request from a background task with a
 * fixed response. A SimpleHttpClientUtils is pointed at it through a new Socket. The client sends
 * header lines, reads the response back as a list of lines, and is closed. The first test also
 * compares the lines the server saw with those sent and checks cookie handling. The second reads a
 * chunked body whose sizes are written in hexadecimal.
 */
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
 * response, with a content length or chunked.
 */
class SimpleHttpClientUtilsTest {

  /**
   * 11 is the byte length of "hello world", so the client reads exactly the body.
   */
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
      // supplyAsync runs answerOnce on another thread while this thread connects; the backlog of 1
      // lets the connection queue before accept runs.
      final CompletableFuture<List<String>> request = CompletableFuture
        .supplyAsync(() -> answerOnce(server, kResponse));

      final SimpleHttpClientUtils client = new SimpleHttpClientUtils(
        new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()),
        "UTF-8", true);
      // The last, empty line ends the request headers; it is also where answerOnce stops reading.
      final List<String> sent = List.of("GET /status HTTP/1.1",
        "Host: 127.0.0.1",
        client.rebuildCookiesHeader(List.of("JSESSIONID=old", "lang=fr")), "");
      client.sendToSocket(sent);
      final List<String> response = client.readFromSocket();
      client.close();

      // get() waits for the server task and yields the lines it read, which must equal those sent.
      assertEquals(sent, request.get());
      // The blank line between headers and body is not among the returned lines.
      assertEquals(List.of("HTTP/1.1 200 OK", "Content-Type: text/plain",
        "Set-Cookie: JSESSIONID=abc123; Path=/; HttpOnly",
        "Set-Cookie: lang=en", "Content-Length: 11", "hello world"), response);
      // Only the name=value pair of each Set-Cookie is kept, without attributes such as Path and
      // HttpOnly.
      assertEquals(List.of("JSESSIONID=abc123", "lang=en"),
        client.getCookies(response));
    }
  }

  @Test
  void readsAChunkedAnswerWhoseSizeLineIsHexadecimal() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1,
      InetAddress.getLoopbackAddress())) {
      // "f" is hexadecimal 15, the length of "fifteen chars!!"; "5" sizes "more!"; the zero-size
      // chunk ends the body.
      CompletableFuture.supplyAsync(() -> answerOnce(server,
        "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
          + "f\r\nfifteen chars!!\r\n5\r\nmore!\r\n0\r\n\r\n"));

      final SimpleHttpClientUtils client = new SimpleHttpClientUtils(
        new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()),
        "UTF-8", false);
      client.sendToSocket(List.of("GET /chunked HTTP/1.1", ""));
      final List<String> response = client.readFromSocket();
      client.close();

      // Each chunk comes back as one line, with no size lines and nothing for the final empty
      // chunk.
      assertEquals(List.of("HTTP/1.1 200 OK", "Transfer-Encoding: chunked",
        "fifteen chars!!", "more!"), response);
    }
  }

  /** Reads one request up to its blank line and writes the given response. */
  private static List<String> answerOnce(final ServerSocket server,
    final String response) {
    try (Socket socket = server.accept()) {
      final BufferedReader in = new BufferedReader(new InputStreamReader(
        socket.getInputStream(), StandardCharsets.UTF_8));
      final List<String> lines = new ArrayList<>();
      String line;
      // A do-while, so the blank line ending the request is recorded before the loop stops.
      do {
        line = in.readLine();
        lines.add(line);
      } while (!line.isEmpty());
      final OutputStream out = socket.getOutputStream();
      out.write(response.getBytes(StandardCharsets.UTF_8));
      out.flush();
      return lines;
    } catch (final Exception e) {
      // Checked exceptions are wrapped because the Supplier cannot throw them; get() in the caller
      // rethrows them inside an ExecutionException.
      throw new IllegalStateException(e);
    }
  }
}

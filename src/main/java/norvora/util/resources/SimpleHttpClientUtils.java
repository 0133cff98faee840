package norvora.util.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * <h1>SimpleHttpClientUtils</h1>
 *
 * Helper utility to have easy ability to write arbitrary data to a network
 * socket and to read the reply. There is also some support for parsing
 * HTTP responses.
 */
public class SimpleHttpClientUtils {

  private static final String kHeaderContentLength = "Content-Length";

  private static final String kHeaderTransferEncoding = "Transfer-Encoding";

  private static final String kHeaderSetCookie = "Set-Cookie";

  private static final String kHeaderCookie = "Cookie";

  private static final String kTransferEncodingChunked = "chunked";

  private static final String kHeaderDelim = ": ";

  static private final byte[] kNewLine = new byte[] { 0x0a};

  static private final String kSemiColon = ";";

  private static final String kJPasswordExpression = "j_password=";

  private static final int kReadBufferSize = 8192;

  private static final Logger kLogger = DBtoJMS.kLogger;

  // Local copy of the socket. Set at CTOR time.
  private final Socket mySocket;

  // The hosts charset encoding. Set at the CTOR time.
  private final String myHostEncoding;

  /**
   * traces network traffic if enabled
   */
  private boolean isTraceEnabled;

  /**
   * CTOR
   * @param socket - socket to read
   * @param hostEncoding - hosts charset encoding.
   * @param enableTracing - whether to trace network traffic or not.
   */
  public SimpleHttpClientUtils(Socket socket, String hostEncoding,
      boolean enableTracing) {

    mySocket = socket;
    myHostEncoding = hostEncoding;
    isTraceEnabled = enableTracing;

    trace("-- SimpleHttpClientUtils " + hostEncoding + " " + socket);
  }

  /**
   * Sends a list of Strings over a socket. The lines are terminated
   * automatically.
   *
   * @param stringList - of String lines to send.
   *
   * @throws IOException - in the event of an error
   */
  public void sendToSocket(List<String> stringList) throws IOException {

    // Each line is written in the host encoding and ends with a single 0x0a byte, with no carriage
    // return before it.
    OutputStream outputStream = mySocket.getOutputStream();

    for (String currentLine: stringList) {

      trace("> '" + currentLine + "'");
      byte[] requestBytes = currentLine.getBytes(myHostEncoding);
      outputStream.write(requestBytes);
      outputStream.write(kNewLine);
    }

    trace("Flushing...");
    outputStream.flush();
    trace("Flushed.");
    trace("");
  }

  /**
   * Read from a socket, handling chunked transfer mode.
   *
   * @return the read lines
   *
   * @throws IOException in the event of errors
   */
  public List<String> readFromSocket() throws IOException {

    List<String> result = new ArrayList<String>();
    InputStream inputStream = mySocket.getInputStream();

    InputStreamReader isr = new InputStreamReader(inputStream, myHostEncoding);
    BufferedReader br = new BufferedReader(isr);
    boolean isChunkedTransfer = false;
    boolean isContentSizeLine = false;
    int contentLength = -1;

    for(;;) {

      String currentLine = br.readLine();
      trace("< '" + currentLine + "'");

      // Handle End of HTTP headers.
      if(null == currentLine || 0 == currentLine.length()) {

        if (isChunkedTransfer) {

          // There is an additional chunked series to read.
          trace("-- apply chunked transfer mode. Next line is content size.");
          // The CRLF after each chunk's data comes back from readLine as an empty line, so this
          // branch runs again after every chunk and puts the reader back into size mode.
          isChunkedTransfer = false;
          isContentSizeLine = true; // Next line we read will be the size
                                    // specifier

        } else {
          // Nothing more to read.
          break;
        }
        continue;
      }

      // Consume all chunked size header delimiters.
      if (isContentSizeLine) {
        // This is the total size of the payload.
        trace("-- Chunked transfer length specifier: '" + currentLine + "'");
        // The size line is hexadecimal: "1a" means a 26-byte chunk. A size of zero is the closing
        // chunk and stops reading.
        int chunkedContentLength = Integer.valueOf(currentLine, 16);
        if (chunkedContentLength == 0) {
          // The last chunk: the payload is complete.
          break;
        }

        String payloadStr = readNBytes(br, chunkedContentLength);
        trace("-- No of chars read: " + payloadStr.length());
        trace("< '" + payloadStr + "'");
        result.add(payloadStr);

        isContentSizeLine = false;
        isChunkedTransfer = true;
        continue;
      }

      HeaderEntry entryPair = getHeaderNameAndValue(currentLine);
      if (null != entryPair) {

        // Check for payload size headers so that
        // when blank line is hit then we know to read
        // all the bytes in that payload.
        if (-1 == contentLength &&
            kHeaderContentLength.equals(entryPair.getName())) {
          String headerValueStr = entryPair.getValue();
          contentLength = Integer.valueOf(headerValueStr);
        }

        if (kHeaderTransferEncoding.equals(entryPair.getName())) {
          // For now, we assume the only transfer encoding is the one
          // we support!
          isChunkedTransfer = kTransferEncodingChunked.equalsIgnoreCase(
              entryPair.getValue());
        }
      }
      // The status line and every header line go into the result in arrival order. Blank separator
      // lines never do.
      result.add(currentLine);
    }

    // Handle a Content-Length type of read.
    if(contentLength > 0) {
      trace("-- End of headers, reading data payload of size " + contentLength);
      String payloadStr = readNBytes(br, contentLength);
      result.add(payloadStr);
    }

    return result;
  }

  /**
   * Reads characters out of the buffer until N encoded bytes are consumed.
   *
   * @param br - where to read from.
   * @param contentLength - No of bytes to read, in the host encoding.
   * @return - the contents of the buffer in specified encoding.
   * @throws IOException in the event of errors
   */
  private String readNBytes(BufferedReader br, int contentLength)
      throws IOException {

    StringBuilder payload = new StringBuilder();
    // The buffer is the smaller of the length and 8192 chars: 100 gives 100, 20000 gives 8192. A
    // negative length gives an empty buffer, and the loop then never runs.
    char[] buf = new char[Math.min(Math.max(contentLength, 0), kReadBufferSize)];
    int bytesRead = 0;
    while (bytesRead < contentLength) {
      // Never asks for more chars than bytes remain.
      int n = br.read(buf, 0, Math.min(buf.length, contentLength - bytesRead));
      // At end of stream the result can be shorter than contentLength.
      if (n < 0) {
        break;
      }
      payload.append(buf, 0, n);
      // Progress is counted in encoded bytes, not chars. In UTF-8, reading "aé" (2 chars) adds 3.
      bytesRead += new String(buf, 0, n).getBytes(myHostEncoding).length;
    }
    String payloadStr = payload.toString();
    trace("-- Received payload of size " + bytesRead);
    trace("-- [" + payloadStr + "]");

    return payloadStr;
  }

  /**
   * Extracts the header from a HTTP line of the following format:
   *
   *  HEADER_NAME: HEADER VALUE
   *
   * @param headerLine - to parse, can be null.
   * @return null if not a HTTP header line otherwise a HeaderEntry for the
   *         parsed line.
   */
  public static HeaderEntry getHeaderNameAndValue(String headerLine) {

    HeaderEntry result;
    // Splits at the first ": " only, so "A: b: c" gives name "A" and value "b: c". "Name:value"
    // with no space is not a header. Names are matched case-sensitively by the callers.
    if (null != headerLine && headerLine.contains(kHeaderDelim)) {

      int iDelim = headerLine.indexOf(kHeaderDelim);
      result = new HeaderEntry();
      result.key = headerLine.substring(0, iDelim);
      result.value = headerLine.substring(iDelim + kHeaderDelim.length());
    } else {
      result = null;
    }

    return result;
  }

  /**
   * Close the socket
   * @throws IOException in the event of errors
   */
  public void close() throws IOException {
    mySocket.close();
  }

  /**
   * Gets a list of all the cookies from the Set-Cookie: headers in the
   * parameter header list.
   *
   * @param headerList - to read for the Set-Cookie: headers.
   * @return the cookies data including the param=value for each unique set of
   *         cookies.
   */
  public List<String> getCookies(List<String> headerList) {

    List<String> result = new ArrayList<String>();

    for (String currentHeader : headerList) {

      HeaderEntry pair = getHeaderNameAndValue(currentHeader);
      if (null != pair) {
        if (kHeaderSetCookie.equals(pair.getName())) {

          String rhs = pair.getValue();
          // Keeps the part before the first ';'. "id=42; Path=/" gives "id=42", and attributes are
          // dropped.
          String[] rhsParts = rhs.split(kSemiColon);
          if (rhsParts.length > 0) {
            String currentCookie = rhsParts[0];
            result.add(currentCookie);
          }
        }
      }
    }

    return result;
  }

  /**
   * Stores an Entry for a given HTTP header line.
   */
  public static class HeaderEntry {

    private String key;

    private String value;

    public String getName() {
      return key;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Rebuild a single String for a Cookie: header from the list of cookies.
   *
   * @param cookiesList - of cookies param=value encoded as a List.
   *
   * @return the Cookie: header data. Return an empty string when no data.
   */
  public String rebuildCookiesHeader(List<String> cookiesList) {

    // With ["a=1", "b=2"] this builds "Cookie: a=1; b=2". The prefix is returned only when at
    // least one cookie was added.
    StringBuffer resultBuffer = new StringBuffer(kHeaderCookie + kHeaderDelim);

    int cookieCount = 0;
    for (String currentCookie: cookiesList) {

      if (cookieCount > 0) {
        resultBuffer.append("; ");
      }
      resultBuffer.append(currentCookie);
      cookieCount++;
    }

    String result;
    if (cookieCount > 0) {
      result = resultBuffer.toString();
    } else {
      result = "";
    }

    return result;
  }

  private void trace(String message) {
    if (isTraceEnabled) {

      String displayMsg;
      // The whole message is replaced, not just the value, whenever "j_password=" appears anywhere
      // in it. This includes lines traced by sendToSocket.
      if(null != message &&
          message.indexOf(kJPasswordExpression) > -1) {

        // If this line contains the pasword then mask it!
        displayMsg = "***MASKED***";
      } else {
        displayMsg = message;
      }
      kLogger.info(displayMsg);
    }
  }

}

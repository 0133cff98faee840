package norvora.util.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import norvora.util.test.TestDatabase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SMTPConnection sends a message with an attachment to GreenMail on the
 * loopback address named by norvora.mail.smtp.serverhost.
 */
class SMTPConnectionTest {

  private static GreenMail stGreenMail;

  @BeforeAll
  static void init() throws Exception {
    TestDatabase.init();
    // dynamicPort replaces the 0 with a free port, read back later through getSmtp().getPort().
    stGreenMail = new GreenMail(new ServerSetup(0, "127.0.0.1",
      ServerSetup.PROTOCOL_SMTP).dynamicPort());
    stGreenMail.start();
    // Inserted after the database is initialised, since the SMTP host is taken from this row.
    TestDatabase.execute("INSERT INTO PROPERTIES VALUES "
      + "('norvora.mail.smtp.serverhost', '127.0.0.1')");
  }

  @AfterAll
  static void stop() {
    stGreenMail.stop();
  }

  @Test
  void messageWithAttachmentArrives() throws Exception {
    // The to list mixes "; " separation with an address in angle brackets; both come out as plain
    // addresses below.
    new SMTPConnection("test", "", stGreenMail.getSmtp().getPort())
      .sendMessage("sender@norvora.test", "Monthly report",
        "ann@norvora.test; <bob@norvora.test>", "carl@norvora.test",
        "dora@norvora.test", "See the attached report.", "report.txt",
        "total=42");

    // one delivery per recipient, bcc included
    final MimeMessage[] received = stGreenMail.getReceivedMessages();
    // Four deliveries: two for the to list, one for cc and one for bcc.
    assertEquals(4, received.length);
    final MimeMessage mail = received[0];
    assertEquals("Monthly report", mail.getSubject());
    assertEquals("sender@norvora.test", mail.getFrom()[0].toString());
    assertArrayEquals(new String[] {"ann@norvora.test", "bob@norvora.test"},
      addresses(mail.getRecipients(Message.RecipientType.TO)));
    assertArrayEquals(new String[] {"carl@norvora.test"},
      addresses(mail.getRecipients(Message.RecipientType.CC)));
    // Bcc recipients are not kept in the sent headers, so the received message has none.
    assertEquals(null, mail.getRecipients(Message.RecipientType.BCC));

    // parsed from the raw source: javax.mail's mailcap, also on the class
    // path, hides jakarta's content handlers
    final MimeMultipart parts = new MimeMultipart(mail.getDataHandler()
      .getDataSource());
    // The body text comes first and the attachment second.
    assertEquals(2, parts.getCount());
    assertEquals("See the attached report.", text(parts.getBodyPart(0)));
    final Part attachment = parts.getBodyPart(1);
    assertEquals("report.txt", attachment.getFileName());
    assertEquals("total=42", text(attachment));
  }

  @Test
  void aServerThatCannotBeReachedFailsTheSend() throws Exception {
    // A port taken and released at once on loopback, so nothing listens on it during the send.
    final int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1,
      InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }

    // This call passes empty cc and bcc and no attachment.
    final AppException e = assertThrows(AppException.class,
      () -> new SMTPConnection("test", "", closedPort).sendMessage(
        "sender@norvora.test", "Lost", "ann@norvora.test", "", "", "Text"));
    assertEquals(INFRASTRUCTURE.ID_SERVER_EMAIL_ERROR, e.getCatEntry());
  }

  private static String text(final Part part) throws Exception {
    // getInputStream returns the part's content with its transfer encoding removed; the bytes are
    // then read as UTF-8.
    return new String(part.getInputStream().readAllBytes(),
      StandardCharsets.UTF_8);
  }

  private static String[] addresses(final Address[] addresses) {
    return Arrays.stream(addresses).map(Address::toString)
      .toArray(String[]::new);
  }
}

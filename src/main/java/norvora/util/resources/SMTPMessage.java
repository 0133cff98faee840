package norvora.util.resources;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.type.Blob;
import norvora.util.type.DateTime;
import norvora.util.type.StringList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 *
 * The SMTP Email Message class.
 *
 */
public class SMTPMessage {

  // MIME type constants.

  /** MIME type text type */
  private static final String kStringMimeType = "text/plain";

  /** MIME type HTML */
  private static final String kHTMLMimeType = "text/HTML";

  /** MIME type application octet-stream */
  private static final String kAppOctetStreamMimeType = "application/octet-stream";

  /** Encoding type */
  private static final String kEncoding = "UTF-8";

  /** charset parameter name */
  private static final String kCharSet = ";charSet";

  /** From address */
  private final String from;

  /** Email subject */
  private final String subject;

  /** To address */
  private final String to;

  /** Cc address */
  private final String cc;

  /** Bcc address */
  private final String bcc;

  /** Message */
  private final String message;

  /** Mime type */
  private String mimeType = kStringMimeType;

  /**
   * Message attachments.
   */
  private final ArrayList<MimeBodyPart> attachments = new ArrayList<>();

  /**
   * Creates a SMTPMessage object.
   *
   * @param mailFrom From email address.
   * @param mailSubject Subject of email.
   * @param mailTo To email address. Multiple address can be supplied, seperated
   * with , or ;. Address may be enclosed with &lt;&gt; , e.g.
   * &lt;user@mail.example&gt;
   * @param mailCc Cc email address.
   * @param mailBcc Bcc email address.
   * @param mailMesage Message of email.
   */
  public SMTPMessage(String mailFrom, String mailSubject, String mailTo, String mailCc, String mailBcc,
    String mailMesage) {

    this.from = mailFrom;
    this.subject = mailSubject;
    this.to = mailTo;
    this.cc = mailCc;
    this.bcc = mailBcc;
    this.message = mailMesage;
  }

  /**
   * Creates a SMTPMessage object.
   *
   * @param mailFrom From email address.
   * @param mailSubject Subject of email.
   * @param mailTo To email address. Multiple address can be supplied, seperated
   * with , or ;. Address may be enclosed with &lt;&gt; , e.g.
   * &lt;user@mail.example&gt;
   * @param mailCc Cc email address.
   * @param mailBcc Bcc email address.
   * @param mailMesage Message of email.
   * @param attachmentMimeType Attachment MIME type
   */
  public SMTPMessage(String mailFrom, String mailSubject, String mailTo, String mailCc, String mailBcc, 
    String mailMesage, String attachmentMimeType) {
    this.from = mailFrom;
    this.subject = mailSubject;
    this.to = mailTo;
    this.cc = mailCc;
    this.bcc = mailBcc;
    this.message = mailMesage;
    // Besides typing the attachment, this value drives the body type: only exactly "text/HTML"
    // makes the main text HTML in getSMTPMessage.
    this.mimeType = attachmentMimeType;
  }

  /**
   * Adds an attachment with the plain text MIME type.
   *
   * @param fileName Attachment file name for identification purpose.
   * @param attachment Attachment body; a Blob is sent as binary data.
   * @throws AppException Add attachment operations generate exception.
   */
  public void addAttach(String fileName, Object attachment) throws AppException {

    // Non-Blob attachments default to text/plain here.
    addAttachment(fileName, attachment, kStringMimeType);

  }

  /**
   * Adds an attachment with the given MIME type.
   *
   * @param fileName Attachment file name for identification purpose.
   * @param attachment Attachment body; a Blob is sent as binary data.
   * @param mime attachment MIME type
   * @throws AppException Add attachment operations generate exception.
   *
   */
  public void addAttach(String fileName, Object attachment, String mime) throws AppException {

    addAttachment(fileName, attachment, mime);
  }

  /**
   * Set up mail attachment either Blob or other object.
   *
   * @param fileName Attachment file name for identification purpose.
   * @param attachment Attachment body; a Blob is sent as binary data.
   * @param mime Attachment MIME type
   * @throws AppException Add attachment operations generate exception.
   */
  private void addAttachment(String fileName, Object attachment, String mime) throws AppException {

    try {
      // This gives ";charSet=UTF-8", appended to each type, as in "text/plain;charSet=UTF-8". MIME
      // parameter names are case-insensitive.
      String charSetMimePart = kCharSet + "=" + kEncoding;
      // creates body part for the attachment
      MimeBodyPart attachmentBodyPart = new MimeBodyPart();
      attachmentBodyPart.setFileName(fileName);

      // handle attachment either Blob or other object

      if (attachment instanceof Blob) {
        Blob blobAttachment = (Blob) attachment;
        // Blob contents are copied into a byte array and always sent as application/octet-stream,
        // whatever mime was passed.
        attachmentBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(
          blobAttachment.copyBytes(),
          kAppOctetStreamMimeType + charSetMimePart)));

      } else {
        // Other objects are converted when the message is written. If no content handler exists
        // for the object and type, JavaMail throws UnsupportedDataTypeException at send time, not
        // here.
        attachmentBodyPart.setDataHandler(new DataHandler(attachment,
          mime + charSetMimePart));
      }
      // End of attachment handling

      attachments.add(attachmentBodyPart);
    } catch (MessagingException e) {

      AppException exception = new AppException(
        INFRASTRUCTURE.ID_ATTACHMENT_EMAIL_ERROR, e);
      throw exception;
    }
  }

  /**
   * Converts Message object to SMTP Message.
   *
   * @param session mail session
   * @return MimeMessage
   * @throws AppException Error in the MIME message.
   */
  MimeMessage getSMTPMessage(Session session) throws AppException {

    // create a message
    MimeMessage mimeMessage = new MimeMessage(session);
    // The sender and the To address are checked before any header is set. Cc and Bcc may be null
    // or empty.
    validateSender(from);

    validateRecipient(to);

    try {

      // Set up message buffer
      mimeMessage.setSubject(subject, kEncoding);

      setMessageDeliveryHeader(mimeMessage, from, to, cc, bcc);

      // The sent date comes from the application's DateTime clock.
      mimeMessage.setSentDate(new Date(
        DateTime.getCurrentDateTime().asLong()));
      // add message
      mimeMessage.setText(message, kEncoding);
      
      String contentMimeType = kStringMimeType;
      // The comparison is exact and case-sensitive, so "text/html" leaves the body as text/plain.
      if (kHTMLMimeType.equals(this.mimeType)) {
        contentMimeType = kHTMLMimeType;
      }
      
      String dataHandlerMimeType = contentMimeType + kCharSet + "=" + kEncoding; 
      
      // setText stored a plain-text body. The new data handler re-labels the same content with the
      // chosen type and UTF-8 charset.
      DataHandler dataHandler = new DataHandler(mimeMessage.getContent(), dataHandlerMimeType);
      mimeMessage.setDataHandler(dataHandler);

      // add attachments
      int size = attachments.size();
      if (size > 0) {
        // With attachments, the body becomes the first part of a multipart, followed by the
        // attachments in the order they were added.
        MimeBodyPart contentBodyPart = new MimeBodyPart();
        Object mailContent = mimeMessage.getContent();
        contentBodyPart.setContent(mailContent, contentMimeType);

        Multipart multiPart = new MimeMultipart();
        multiPart.addBodyPart(contentBodyPart);
        for (int i=0;i<size;i++){
          multiPart.addBodyPart(attachments.get(i));
        }
        // Without attachments the message stays single-part.
        mimeMessage.setContent(multiPart);
      }

      return mimeMessage;
    } catch (MessagingException exception) {
      AppException e = new AppException(
        INFRASTRUCTURE.ID_UNKNOWN_EMAIL_ERROR, exception);
      e.setLoggable(true);
      throw e;
    }

    catch (IOException exception) {
      AppException e = new AppException(
        INFRASTRUCTURE.ID_UNKNOWN_EMAIL_ERROR, exception);
      e.setLoggable(true);
      throw e;
    }
  }

  /**
   * Validate sender address.
   *
   * @param from Sender address
   * @throws AppException Check sender address generates exception.
   */
  private void validateSender(String from) throws AppException {

    // Only null and "" are rejected here. A malformed address fails later, when the headers are
    // built.
    if (from == null || from.equals("")) {
      AppException e = new AppException(INFRASTRUCTURE.ID_EMPTY_SENDER_EMAIL_ERROR);
      throw e;
    }
  }

  /**
   * Validate recipient address.
   *
   * @param to Recipient address
   * @throws AppException Check recipient address generates exception.
   */
  private void validateRecipient(String to) throws AppException {

    if (to == null || to.equals("")) {
      AppException e = new AppException(
        INFRASTRUCTURE.ID_EMPTY_RECIP_EMAIL_ERROR);
      throw e;
    }
  }

  /**
   * Set the mail Header.
   *
   * @param msg Mail message.
   * @param from From address
   * @param to To address
   * @param cc Cc address
   * @param bcc Bcc address
   * @throws AppException Error in mail header.
   */
  private void setMessageDeliveryHeader(Message msg, String from, String to,
    String cc, String bcc) throws AppException {

    // create Address array for sender and recipent

    try {
      // The sender is used as given, without the splitting and bracket wrapping applied to
      // recipients.
      msg.setFrom(new InternetAddress(from));

      StringList toList = formatAddress(to);
      // An empty list sets no header, and a null cc or bcc gives an empty list.
      if (toList != null && toList.size() != 0) {
        InternetAddress[] toAddress = new InternetAddress[toList.size()];
        for (int i = 0; i < toList.size(); i++) {
          toAddress[i] = new InternetAddress(toList.item(i));
        }
        msg.setRecipients(Message.RecipientType.TO, toAddress);
      }

      StringList ccList = formatAddress(cc);
      if (ccList != null && ccList.size() != 0) {
        InternetAddress[] ccAddress = new InternetAddress[ccList.size()];
        for (int i = 0; i < ccList.size(); i++) {
          ccAddress[i] = new InternetAddress(ccList.item(i));
        }
        msg.setRecipients(Message.RecipientType.CC, ccAddress);
      }
      StringList bccList = formatAddress(bcc);
      if (bccList != null && bccList.size() != 0) {
        InternetAddress[] bccAddress = new InternetAddress[bccList.size()];
        for (int i = 0; i < bccList.size(); i++) {
          bccAddress[i] = new InternetAddress(bccList.item(i));
        }
        msg.setRecipients(Message.RecipientType.BCC, bccAddress);
      }
    } catch (AddressException e) {

      AppException ex = new AppException(
        INFRASTRUCTURE.ID_RECIP_EMAIL_ERROR, e);
      // This concatenates the raw strings, so a null cc or bcc appears as "null" in the message
      // argument.
      ex.arg(to + cc + bcc);
      ex.setLoggable(true);
      throw ex;
    } catch (MessagingException mex) {
      AppException ex = new AppException(
        INFRASTRUCTURE.ID_UNKNOWN_EMAIL_ERROR, mex);
      ex.setLoggable(true);
      throw ex;
    }
  }

  /**
   * Format address. Make sure each address separated with "," is in order of
   * <mail address>. This enables support of the addresses in the format of
   * first.user@mail.example, <second.user@mail.example>
   *
   * @param address Mail address
   * @return formatted address string
   */
  private StringList formatAddress(String address) {

    StringList list = new StringList();
    // no address given, e.g. an omitted cc or bcc
    if (address == null) {
      return list;
    }
    String trimmedAddress = address.trim();
    // support both , or ; as separator.
    StringTokenizer token = new StringTokenizer(trimmedAddress, ",;");
    int i = 0;
    while (token.hasMoreElements()) {

      String oneAddr = token.nextToken().trim();
      int size = oneAddr.length();
      if (oneAddr.charAt(0) == '<' && oneAddr.charAt(size - 1) != '>') {

        oneAddr += ">";
      } else if (oneAddr.charAt(0) != '<'
        && oneAddr.charAt(size - 1) == '>') {

        oneAddr = "<" + oneAddr;
      } else if (oneAddr.charAt(0) != '<'
        && oneAddr.charAt(size - 1) != '>') {

        oneAddr = "<" + oneAddr + ">";
      }
      list.add(i, oneAddr);
      i++;
    }
    return list;
  }


}

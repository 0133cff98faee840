package norvora.util.resources;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.activation.UnsupportedDataTypeException;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * This is the SMTP Connection class. It implements common access services and operations that
 * interface with an SMTP host.
 */
public class SMTPConnection {

  /** server host name */
  private final String serverName;

  /** server port number */
  private final int port;

  /** connection timeout */
  private int connectionTimeoutProp;

  /** timeout */
  private int timeoutProp;

  /** mail session */
  private Session mailSession;

  /**
   * When true, the JavaMail session runs in debug mode. The flag is read once per instance, at
   * construction.
   */
  private final boolean traceMailCalls;

  /**
   * Creates a SMTPConnection object.
   *
   * @param clientName Not used.
   *
   * @param serverHostName SMTP server. May be IP address or hostname.
   *
   * @param serverPort SMTP server's listening port number
   *
   */
  public SMTPConnection(String clientName, String serverHostName, int serverPort) {

    // clientName is ignored. Later changes to norvora.trace.smtp do not affect an instance that
    // already exists.
    this.serverName = serverHostName;
    this.port = serverPort;
    this.traceMailCalls = Configuration.getBooleanProperty("norvora.trace.smtp");
  }

  /**
   * Creates a SMTPConnection object using the default SMTP port 25.
   *
   * @param clientName Not used.
   *
   * @param serverHostName Mail host. May be IP address or hostname.
   *
   */
  public SMTPConnection(String clientName, String serverHostName) {

    this.serverName = serverHostName;
    // 25 is the standard SMTP port.
    this.port = 25;
    this.traceMailCalls = Configuration.getBooleanProperty("norvora.trace.smtp");
  }

  /**
   * Sends mail to SMTP server.
   *
   * @param mailFrom From email address.
   * @param mailSubject Subject of email.
   * @param mailTo To email address.
   * @param mailCc Cc email address.
   * @param mailBcc Bcc email address.
   * @param mailMessage Message of email.
   *
   * @throws AppException Mail delivery operation issues exceptions.
   *
   */
  public void sendMessage(String mailFrom, String mailSubject, String mailTo, String mailCc,
    String mailBcc, String mailMessage) throws AppException {

    // Create a mail message
    SMTPMessage mail = new SMTPMessage(mailFrom, mailSubject, mailTo, mailCc, mailBcc, mailMessage);

    // Send mail with email Message
    sendMessage(mail);
  }

  /**
   * Sends mail with attachment to SMTP server.
   *
   * @param mailFrom From email address.
   * @param mailSubject Subject of email.
   * @param mailTo To email address.
   * @param mailCc Cc email address.
   * @param mailBcc Bcc email address.
   * @param mailMessage Message of email.
   * @param attachmentFileName Attachment file name.
   * @param attachmentText Attachment body.
   *
   * @throws AppException Mail delivery operation issues exceptions.
   */
  public void sendMessage(String mailFrom, String mailSubject, String mailTo, String mailCc,
    String mailBcc, String mailMessage, String attachmentFileName, String attachmentText)
    throws AppException {

    // Create a mail message
    SMTPMessage mail = new SMTPMessage(mailFrom, mailSubject, mailTo, mailCc, mailBcc, mailMessage);

    mail.addAttach(attachmentFileName, attachmentText);
    // Send mail with email Message
    sendMessage(mail);
  }

  /**
   * Sends mail with attachment to SMTP server.
   *
   * @param mailFrom From email address.
   * @param mailSubject Subject of email.
   * @param mailTo To email address.
   * @param mailCc Cc email address.
   * @param mailBcc Bcc email address.
   * @param mailMessage Message of email.
   * @param attachmentMimeType Attachment MIME type
   * @param attachmentFileName Attachment file name.
   * @param attachment Attachment body.
   *
   * @throws AppException Mail delivery operation issues exceptions.
   *
   */
  public void sendMessage(String mailFrom, String mailSubject, String mailTo, String mailCc,
    String mailBcc, String mailMessage, String attachmentMimeType, String attachmentFileName,
    Object attachment) throws AppException {

    // Create a mail message
    SMTPMessage mail =
      new SMTPMessage(mailFrom, mailSubject, mailTo, mailCc, mailBcc, mailMessage, attachmentMimeType);

    mail.addAttach(attachmentFileName, attachment, attachmentMimeType);
    // Send mail with email Message
    sendMessage(mail);
  }

  /**
   * Sends mail to SMTP server.
   *
   * @param message Message to be sent.
   *
   * @throws AppException Mail delivery operation issues exceptions.
   */
  public void sendMessage(SMTPMessage message) throws AppException {

    try {
      // Use the cached session
      Transport.send(message.getSMTPMessage(getSession()));
    } catch (SendFailedException s) {

      // Both failure types go to handleMessageFailure, which always throws. sendMessage therefore
      // either hands the message to the transport or throws AppException.
      handleMessageFailure(s);
    } catch (MessagingException ex) {

      handleMessageFailure(ex);
    }

  }

  /**
   * Get the JavaMail mail session.
   *
   * @return mail session.
   *
   */
  private Session getSession() {

    // The session is built on the first send and cached per instance. Host, timeouts and port are
    // fixed from then on, even if the configuration changes.
    if (null != mailSession) {
      return mailSession;
    }

    Properties localProperties = new Properties();

    // Setup mail server
    if (serverName != null && !serverName.equals("")) {
      localProperties.setProperty("mail.smtp.host", serverName);
    } else
    // If mailSever is empty, then look up the environment to see
    // if there is a default mailServer specified
    {
      // An empty or null server name falls back to norvora.mail.smtp.serverhost, and then to
      // "localhost".
      String envSetting = Configuration.getProperty("norvora.mail.smtp.serverhost");
      if (envSetting == null) {
        // Time to default
        localProperties.setProperty("mail.smtp.host", "localhost");

      } else {
        localProperties.setProperty("mail.smtp.host", envSetting);
      }
    }

    // By default wait at most 20 seconds to connect.
    try {
      // Integer.valueOf throws NumberFormatException for a missing (null) property as well as for
      // non-numeric text, so both cases use 20 seconds.
      connectionTimeoutProp = Integer.valueOf(Configuration.getProperty("norvora.mail.smtp.connectiontimeout"));
    } catch (NumberFormatException nfe) {
      // set to default
      connectionTimeoutProp = 20;
    }

    // if retrieved value for connection timeout is invalid then set to default
    if (connectionTimeoutProp <= 0) {
      // Zero or negative values also fall back to 20 seconds.
      connectionTimeoutProp = 20;
    }

    // Need to have this value in milli-seconds.
    int connectionTimeout = connectionTimeoutProp * 1000;

    // JavaMail expects milliseconds, so 20 seconds is passed as "20000".
    localProperties.setProperty("mail.smtp.connectiontimeout", String.valueOf(connectionTimeout));

    // Socket read timeout, 20 seconds by default.
    try {
      // This follows the same rules as the connection timeout: a missing, non-numeric, zero or
      // negative value gives 20 seconds, passed as 20000 ms.
      timeoutProp = Integer.valueOf(Configuration.getProperty("norvora.mail.smtp.timeout"));
    } catch (NumberFormatException nfe) {
      // set to default
      timeoutProp = 20;
    }

    // if retrieved value for timeout is invalid then set to default
    if (timeoutProp <= 0) {
      timeoutProp = 20;
    }

    // Need to have this value in milli-seconds.
    int timeout = timeoutProp * 1000;

    localProperties.setProperty("mail.smtp.timeout", String.valueOf(timeout));

    // Set SMTP port number
    localProperties.setProperty("mail.smtp.port", Integer.toString(port));

    // Session.getInstance creates a new, unshared session each time, so these settings stay
    // private to this connection. The null authenticator means no SMTP login is configured.
    mailSession = Session.getInstance(localProperties,
      null);
    mailSession.setDebug(traceMailCalls);

    return mailSession;
  }

  /**
   * Handle message send failure issues exceptions.
   *
   * @param ex Send failure.
   * @throws AppException Mail delivery operation issues exceptions.
   */
  private void handleMessageFailure(MessagingException ex) throws AppException {

    // Check for an unknown mail host first.
    if (ex.getNextException() instanceof UnknownHostException) {

      IOException io = (IOException) ex.getNextException();

      // Unknown host
      if (io instanceof UnknownHostException) {
        UnknownHostException uex =
          (UnknownHostException) ex.getNextException();
        // An unknown host is reported with its cause and with no server argument.
        AppException e = new AppException(INFRASTRUCTURE.ID_SERVER_EMAIL_ERROR,
          uex);
        e.setLoggable(true);
        throw e;
      }
      // MIME type error
      else if (io instanceof UnsupportedDataTypeException) {
        UnsupportedDataTypeException uex =
          (UnsupportedDataTypeException) ex.getNextException();
        AppException e =
          new AppException(INFRASTRUCTURE.ID_EMAIL_MIME_TYPE_ERROR,
            uex);
        e.setLoggable(true);
        throw e;
      }

      // check if server is valid
      if (serverName == null || (serverName).length() == 0) {

        AppException e = new AppException(INFRASTRUCTURE.ID_SERVER_EMAIL_ERROR);
        e.arg(serverName);
        e.setLoggable(true);
        throw e;
      }
    }
    // List to access invalid e-mail addresses
    StringBuffer exceptionDetails = new StringBuffer("");
    if (ex instanceof SendFailedException) {

      if (((SendFailedException) ex).getInvalidAddresses() != null) {

        Address addr[] =
          ((SendFailedException) ex).getInvalidAddresses();

        for (int i = 0; i < addr.length; i++) {
          exceptionDetails.append(" " + addr[i]);
        }
      }

      if (((SendFailedException) ex).getValidUnsentAddresses() != null) {
        Address validAddr[] =
          ((SendFailedException) ex).getValidUnsentAddresses();
        for (int i = 0; i < validAddr.length; i++) {
          exceptionDetails.append(" " + validAddr[i]);
        }
      }

      // Throw exceptions
      if (((SendFailedException) ex).getValidUnsentAddresses() != null ||
        ((SendFailedException) ex).getInvalidAddresses() != null) {
        // This is thrown only when at least one address list is present. Otherwise control falls
        // through to the generic server error.
        AppException e = new AppException(INFRASTRUCTURE.ID_RECIP_EMAIL_ERROR,
          ex);
        e.arg(exceptionDetails.toString());
        e.setLoggable(true);
        throw e;
      }
    } // end of SendFailedException

    // Any other send failure
    AppException e = new AppException(INFRASTRUCTURE.ID_SERVER_EMAIL_ERROR,
      ex);
    // This reports the host the session actually uses, which may be the configured fallback or
    // "localhost".
    e.arg(getSession().getProperty("mail.smtp.host"));
    e.setLoggable(true);
    throw e;

  }

}

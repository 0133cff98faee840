package norvora.util.webservices;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.xml.soap.SOAPBody;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.MessageElement;
import org.w3c.dom.Document;

/**
 * Class defining axis handler to validate inbound SOAP XML message against
 * WSDL generated XSD. To be used by NORVORA generated web services at the service
 * level.
 */
public class ValidateReqMSGHandler extends BasicHandler {

  // ___________________________________________________________________________
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Defines the parameter name for the WSDL generated XSD schema used for
   * validating the request XML.
   */
  private final static String kSchemaToValidateWith = "schemaToValidateWith";

  /**
   * Any failure, including faults raised by the helpers, leaves as an AxisFault, and the schema
   * stream is closed in every case.
   */
  public void invoke(MessageContext msgContext) throws AxisFault {

    final Handler serviceHandler = msgContext.getService();
    final String webServiceName = serviceHandler.getName();

    // Taken from the handler's options; a missing or empty value is rejected by getSchema.
    final String schemaURL = (String) getOption(kSchemaToValidateWith);

    InputStream schemaStream = null;
    try {
      schemaStream = getSchema(schemaURL, webServiceName);
      final Document reqXMLMessage = getDocFromSOAPBody(msgContext,
        webServiceName);
      final DOWSValidator validator = getDOWSValidator();
      validator.validateDocument(reqXMLMessage, schemaStream, schemaURL);

    } catch (final Exception e) {
      throw AxisFault.makeFault(e);
    } finally {
      // Null when getSchema failed before opening. A close failure is ignored so it cannot replace
      // the validation outcome.
      if (schemaStream != null) {
        try {
          schemaStream.close();
        } catch (final IOException ioe) {
          // ignore close failure
        }
      }
    }

  }

  // Creates the validator used for the request document
  public DOWSValidator getDOWSValidator() {

    // A new validator for each request; public so a subclass can supply another.
    return new DOWSValidator();
  }

  /**
   * Helper method to extract the inbound document from the SOAP body of the
   * message.
   * 
   * @param msgContext
   *          The message context holding the request.
   * @param webServiceName
   *          The name of the web service.
   * @return Document
   * @throws Exception
   *           If the body does not hold exactly one child element.
   */
  private Document getDocFromSOAPBody(MessageContext msgContext,
    String webServiceName) throws Exception {

    // extract app data element from message
    final SOAPBody bod = msgContext.getCurrentMessage().getSOAPBody();

    // check structure
    final Iterator<MessageElement> it = bod.getChildElements();

    // more than one child element ?
    final MessageElement me = it.next();

    // The body must hold exactly one child. A second child raises the request-invalid fault, and
    // an empty body already fails in next() with NoSuchElementException, which invoke wraps.
    if (it.hasNext()) {

      // then error
      final AppException appEx = new AppException(
        INFRASTRUCTURE.RUN_ID_DOWS_REQ_INVALID);
      appEx.arg(webServiceName);
      throw new AxisFault(appEx.getLocalizedMessage());
    }

    // return app data element part as document, appData wrapper element removed
    return MessageProcessor.removeWrapperElement(me.getAsDocument());

  }

  /**
   * Opens the schema at the given URL.
   * 
   * @param schemaPath
   *          The schema path.
   * @param webServiceName
   *          The name of the web service.
   * @return InputStream
   * @throws AxisFault
   *           If the schema path is missing or the schema cannot be read.
   */
  public InputStream getSchema(String schemaPath, String webServiceName)
    throws AxisFault {

    if (schemaPath == null || schemaPath.equals("")) {
      final AppException appEx = new AppException(
        INFRASTRUCTURE.RUN_ID_DOWS_SCHEMA_MISSING);
      appEx.arg(webServiceName);
      throw new AxisFault(appEx.getLocalizedMessage());
    }

    InputStream is = null;
    try {
      // Any failure to build or open the URL is reported as schema-unavailable with path and
      // service name; the cause is not kept.
      final URL schemaURL = new URL(schemaPath);
      is = schemaURL.openStream();
    } catch (final Exception ex) {

      // error retrieving schema
      final AppException appEx = new AppException(
        INFRASTRUCTURE.RUN_ID_DOWS_SCHEMA_UNAVAILABLE);
      appEx.arg(schemaPath);
      appEx.arg(webServiceName);
      throw new AxisFault(appEx.getLocalizedMessage());

    }

    // The caller must close this stream; invoke does so in its finally block.
    return is;
  }

}

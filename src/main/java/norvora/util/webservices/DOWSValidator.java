package norvora.util.webservices;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Validates the request document of a document oriented web service against
 * the XML schema of the service.
 */
public class DOWSValidator {

  /**
   * Validates a document against an XML schema.
   *
   * @param document the document to validate
   * @param schemaStream the schema; it is closed once read
   * @param schemaURL the location of the schema, against which the schemas it
   *          includes or imports are resolved
   * @throws SAXException if the schema is invalid or the document breaks it
   * @throws IOException if the schema cannot be read
   */
  public void validateDocument(final Document document,
    final InputStream schemaStream, final String schemaURL)
    throws SAXException, IOException {

    final Schema schema;

    try {
      schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
        .newSchema(new StreamSource(schemaStream, schemaURL));
    } finally {
      if (schemaStream != null) {
        schemaStream.close();
      }
    }
    schema.newValidator().validate(new DOMSource(document));
  }

}

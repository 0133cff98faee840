package norvora.common.util.xml.dom;

import org.jdom2.JDOMException;
import org.jdom2.output.DOMOutputter;

/**
 * Conversions between DOM documents and W3C documents.
 */
public final class DOMUtils {

  private DOMUtils() {
  }

  /**
   * Converts a document to a W3C <code>org.w3c.dom.Document</code>.
   *
   * @param document The document to convert.
   * @return The equivalent W3C document.
   * @throws DOMException The W3C document could not be built.
   */
  public static org.w3c.dom.Document convertDocumentToW3C(
      final Document document) throws DOMException {

    try {
      return new DOMOutputter().output(document.getJDOMDocument());
    } catch (final JDOMException e) {
      throw new DOMException(e);
    }
  }
}

package norvora.common.util.xml.dom.input;

import norvora.common.util.xml.dom.Document;

/**
 * Builds a document from a W3C <code>org.w3c.dom.Document</code>.
 */
public class DOMBuilder {

  /**
   * Builds the document equivalent to a W3C document.
   *
   * @param domDocument The W3C document.
   * @return The document.
   */
  public Document build(final org.w3c.dom.Document domDocument) {
    return new Document(new org.jdom2.input.DOMBuilder().build(domDocument));
  }
}

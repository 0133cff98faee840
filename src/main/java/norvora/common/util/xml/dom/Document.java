package norvora.common.util.xml.dom;

/**
 * An XML document; a thin wrapper over a JDOM document.
 */
public class Document {

  /** The JDOM document this document stands for. */
  private final org.jdom2.Document jdomDocument;

  /**
   * Creates a document with the given root element.
   *
   * @param rootElement The root element; it must not have a parent.
   */
  public Document(final Element rootElement) {
    jdomDocument = new org.jdom2.Document(rootElement.jdomElement);
  }

  /**
   * Wraps a JDOM document.
   *
   * @param document The JDOM document.
   */
  public Document(final org.jdom2.Document document) {
    jdomDocument = document;
  }

  /**
   * Returns the root element of the document.
   *
   * @return The root element.
   */
  public Element getRootElement() {
    return new Element(jdomDocument.getRootElement());
  }

  /**
   * Returns the JDOM document this document stands for.
   *
   * @return The JDOM document.
   */
  public org.jdom2.Document getJDOMDocument() {
    return jdomDocument;
  }
}

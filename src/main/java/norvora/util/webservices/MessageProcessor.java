package norvora.util.webservices;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for the XML messages of document oriented web services.
 */
public final class MessageProcessor {

  /**
   * Not instantiable.
   */
  private MessageProcessor() {
  }

  /**
   * Removes the wrapper element of a message: the first element inside the
   * root element becomes the root element of the document.
   *
   * @param document the message; it is changed in place
   * @return the document, unchanged if the root element holds no element
   */
  public static Document removeWrapperElement(final Document document) {

    final Element wrapper = document.getDocumentElement();

    for (Node node = wrapper.getFirstChild(); node != null;
      node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        document.replaceChild(node, wrapper);
        break;
      }
    }
    return document;
  }

}

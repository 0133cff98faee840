package norvora.common.util.xml.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element; a thin wrapper over a JDOM element.
 */
public class Element {

  /** The JDOM element this element stands for. */
  final org.jdom2.Element jdomElement;

  /**
   * Creates an element with the given name and no namespace.
   *
   * @param name The element name.
   */
  public Element(final String name) {
    this(new org.jdom2.Element(name));
  }

  /**
   * Wraps a JDOM element.
   *
   * @param element The JDOM element.
   */
  Element(final org.jdom2.Element element) {
    jdomElement = element;
  }

  /**
   * Returns the local name of the element.
   *
   * @return The element name.
   */
  public String getName() {
    return jdomElement.getName();
  }

  /**
   * Returns the text content of the element.
   *
   * @return The text, "" when there is none.
   */
  public String getText() {
    return jdomElement.getText();
  }

  /**
   * Returns the first child element with the given name.
   *
   * @param name The child element name.
   * @return The child element, or null when there is none.
   */
  public Element getChild(final String name) {
    final org.jdom2.Element child = jdomElement.getChild(name);

    return child == null ? null : new Element(child);
  }

  /**
   * Returns the child elements, in document order.
   *
   * @return The child elements.
   */
  public List<Element> getChildren() {
    final List<Element> children = new ArrayList<Element>();

    for (final org.jdom2.Element child : jdomElement.getChildren()) {
      children.add(new Element(child));
    }
    return children;
  }

  /**
   * Appends an element as the last child of this element.
   *
   * @param child The element to add; it must not have a parent.
   * @return This element.
   */
  public Element addContent(final Element child) {
    jdomElement.addContent(child.jdomElement);
    return this;
  }

  /**
   * Returns a deep copy of this element, without a parent.
   *
   * @return The copy.
   */
  @Override
  public Element clone() {
    return new Element(jdomElement.clone());
  }
}

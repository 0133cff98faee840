package norvora.common.util.xml.dom.input;

import norvora.common.util.xml.dom.DOMException;
import norvora.common.util.xml.dom.Document;

import org.jdom2.JDOMException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * Builds documents by parsing XML with a SAX parser. An instance must not be
 * used by two threads at once.
 */
public class SAXBuilder {

  /** The JDOM builder doing the parsing. */
  private final org.jdom2.input.SAXBuilder jdomBuilder =
      new org.jdom2.input.SAXBuilder();

  /**
   * Sets a feature of the underlying SAX parser, e.g.
   * <code>http://apache.org/xml/features/disallow-doctype-decl</code>.
   *
   * @param name The feature URI.
   * @param value The feature value.
   */
  public void setFeature(final String name, final boolean value) {
    jdomBuilder.setFeature(name, value);
  }

  /**
   * Parses an XML file.
   *
   * @param file The file to read.
   * @return The document.
   * @throws DOMException The file cannot be read or is not acceptable XML.
   */
  public Document build(final File file) throws DOMException {
    try {
      return new Document(jdomBuilder.build(file));
    } catch (final JDOMException e) {
      throw new DOMException(e);
    } catch (final IOException e) {
      throw new DOMException(e);
    }
  }

  /**
   * Parses XML read from a reader.
   *
   * @param reader The reader to read.
   * @return The document.
   * @throws DOMException The input cannot be read or is not acceptable XML.
   */
  public Document build(final Reader reader) throws DOMException {
    try {
      return new Document(jdomBuilder.build(reader));
    } catch (final JDOMException e) {
      throw new DOMException(e);
    } catch (final IOException e) {
      throw new DOMException(e);
    }
  }
}

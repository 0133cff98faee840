package norvora.common.util.xml.dom.output;

import norvora.common.util.xml.dom.Document;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes documents as XML text in a given {@link Format}.
 */
public class XMLOutputter {

  /** The JDOM outputter doing the writing. */
  private final org.jdom2.output.XMLOutputter jdomOutputter;

  /**
   * Creates an outputter writing in the given format.
   *
   * @param format The output format.
   */
  public XMLOutputter(final Format format) {
    jdomOutputter = new org.jdom2.output.XMLOutputter(format.jdomFormat);
  }

  /**
   * Writes a document to a byte stream, in the format's encoding.
   *
   * @param document The document to write.
   * @param out The stream to write to; it is not closed.
   * @throws IOException The stream cannot be written.
   */
  public void output(final Document document, final OutputStream out)
      throws IOException {
    jdomOutputter.output(document.getJDOMDocument(), out);
  }

  /**
   * Writes a document to a character stream.
   *
   * @param document The document to write.
   * @param out The writer to write to; it is not closed.
   * @throws IOException The writer cannot be written.
   */
  public void output(final Document document, final Writer out)
      throws IOException {
    jdomOutputter.output(document.getJDOMDocument(), out);
  }
}

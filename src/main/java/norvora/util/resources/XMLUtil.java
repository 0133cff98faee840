package norvora.util.resources;

import norvora.common.util.xml.dom.DOMException;
import norvora.common.util.xml.dom.DOMUtils;
import norvora.common.util.xml.dom.Document;
import norvora.common.util.xml.dom.Element;
import norvora.common.util.xml.dom.input.DOMBuilder;
import norvora.common.util.xml.dom.input.SAXBuilder;
import norvora.common.util.xml.dom.output.Format;
import norvora.common.util.xml.dom.output.XMLOutputter;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * This class provides utility methods to manipulate instances of
 * <code>Document</code>.
 */
public final class XMLUtil {

  /**
   * Static helpers only; never instantiated.
   */
  private XMLUtil() {
  }

  /**
   * Writes the XML data in the <code>data</code> parameter to the file
   * specified by the <code>file</code> parameter.
   * <p>
   * The XML output uses the pretty format.
   *
   * @param file The file to which the XML data will be written.
   * @param data The XML data to write to the file.
   *
   * @throws AppRuntimeException Wraps an
   * <code>IOException<code> that may occur while
   * writing the XML data to the file.
   */
  public static void saveXMLDocumentToFile(File file, Document data)
      throws AppRuntimeException {

    OutputStream os = null;

    // Output the document, use standard formatter.
    try {
      // Files get the pretty format, while getAsString uses the compact format.
      XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat());

      os = new FileOutputStream(file);
      xo.output(data, os);
      // Closed inside the try so a failure while closing is reported the same way as a write
      // failure.
      os.close();

    } catch (IOException e) {

      try {
        // os is still null when opening the file failed. A close error here is ignored so the
        // original exception, tagged with the absolute path, is the one reported.
        if (os != null)
          os.close();
      } catch (IOException ioe) {
        // No action.
      }
      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_ERR_WRITING_TO_OUTPUT_FILE, e);

      ae.arg(file.getAbsolutePath());
      throw new AppRuntimeException(ae);
    }
  }

  /**
   * Merges two DOM <code>Document</code>s using the specified
   * <code>rootElementName</code> for the parent XML element. That is, a clone
   * of the root element of each of the DOM <code>Document</code>s is added to
   * the new parent XML element; the source documents are not modified.
   *
   * @param source1 First <code>Document</code> to merge.
   *
   * @param source2 Second <code>Document</code> to merge.
   *
   * @param rootElementName The name of the root element for the a new
   *    XML <code>Document</code> object.
   *
   * @return A new XML <code>Document</code> containing the merged data.
   *
   * @throws AppRuntimeException Wraps an <code>Exception<code> that may
   *    occur while merging the XML data.
   */
  public static Document mergeDOMDocuments(Document source1, Document source2,
      String rootElementName) throws AppRuntimeException {

    Document mergedDocument = null;

    try {
      // Cloning leaves source1 and source2 unchanged. A null source document ends up in the catch
      // below and is reported as RUN_ID_DOM_ERROR_PARSING_XML_FILE.
      Element source1RootClone = source1.getRootElement().clone();
      Element source2RootClone = source2.getRootElement().clone();
      Element root = new Element(rootElementName);

      // The order is fixed: source1's root becomes the first child and source2's the second.
      root.addContent(source1RootClone);
      root.addContent(source2RootClone);

      mergedDocument = new Document(root);
    } catch (Exception e) {

      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_DOM_ERROR_PARSING_XML_FILE, e);
    }

    return mergedDocument;
  }

  /**
   * Converts a DOM <code>Document</code> to a W3C
   * <code>org.w3c.dom.Document</code>.
   *
   * @param doc A DOM <code>Document</code> to convert.
   *
   * @return W3C DOM <code>org.w3c.dom.Document</code> object.
   *
   * @throws AppRuntimeException Cannot convert the DOM
   *    <code>Document</code> to a W3C <code>org.w3c.dom.Document</code>.
   */
  public static org.w3c.dom.Document convertDOMDocumentToW3C(Document doc)
      throws AppRuntimeException {

    // Null in gives null out, matching convertW3CDocumentToDOM.
    if (doc == null) {
      return null;
    }

    try {
      return DOMUtils.convertDocumentToW3C(doc);
    } catch (Exception ex) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_DOM_ERROR_PARSING_XML_FILE, ex);
    }
  }

  /**
   * Converts a W3C <code>org.w3c.dom.Document</code> object to a DOM
   * <code>Document</code> object.
   *
   * @param domDoc A W3C <code>org.w3c.dom.Document</code> object.
   *
   * @return The equivalent DOM <code>Document</code> object, or null if
   *    <code>domDoc</code> is null.
   */
  public static Document convertW3CDocumentToDOM(org.w3c.dom.Document domDoc) {

    if (domDoc == null) {
      return null;
    }
    return new DOMBuilder().build(domDoc);
  }

  /**
   * Returns the XML document input file as a String value.
   *
   * @param file The XML data file to read.
   *
   * @return The XML data as a String value rather than in a
   * <code>Document</code> object.
   *
   * @throws AppRuntimeException Wraps a <code>DOMException<code> that may occur
   *    while building a <code>Document</code> object from the XML data file.
   */
  public static String getAsString(File file) throws AppRuntimeException {

    // Same XMLParserCache builder as convertStringToDOMDocument, so files and strings are parsed
    // alike.
    SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

    Document document;

    try {
      document = builder.build(file);
    } catch (DOMException e) {
      throw new AppRuntimeException(e);
    }

    // The result is the parsed document written back out in compact form, not the file's raw text.
    return getAsString(document);
  }

  /**
   * Returns the XML document as a String object.
   *
   * @param document An XML document to convert to a String value.
   *
   * @return The XML data as a String value rather this in document object.
   *
   * @throws AppRuntimeException Wraps an <code>IOException<code> that may occur
   *    while writing out the XML document to the String buffer.
   */
  public static String getAsString(Document document)
      throws AppRuntimeException {

    try {
      XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());

      StringWriter xmlWriter = new StringWriter();

      outputter.output(document, xmlWriter);

      // Nothing needs closing, because StringWriter holds its data in memory.
      return xmlWriter.toString();
    } catch (IOException e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * Returns the XML data passed as a string as an Document instance.
   * <p>
   * This method is NOT intended to be used in a performance sensitive area.
   *
   * @param xmlData - XMl data as a String
   *
   * @return The parsed <code>Document</code>
   *
   * @throws AppRuntimeException Wraps a <code>DOMException<code> that may occur
   *    while building a document object from the string.
   */
  public static Document convertStringToDOMDocument(String xmlData)
      throws AppRuntimeException {

    SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

    try {
      // A null xmlData makes the StringReader constructor throw NullPointerException, and that
      // exception is not wrapped.
      return builder.build(new StringReader(xmlData));
    } catch (DOMException e) {

      throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_ERR_DOM_PARSING, e);
    }
  }

}

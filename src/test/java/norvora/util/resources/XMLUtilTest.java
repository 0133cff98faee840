/*
 * Parses an order document with XMLUtil, converts it to a W3C DOM and back, and checks that
 * printing, saving to a temporary file and reading that file all give the same text. A second test
 * expects an internal entity declaration and an external DTD reference each to be rejected with
 * AppRuntimeException.
 */
package norvora.util.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.common.util.xml.dom.Document;
import norvora.util.exception.AppRuntimeException;
import norvora.util.test.TestDatabase;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XMLUtil over the DOM package: parsing, W3C conversion, output, DTDs refused.
 */
class XMLUtilTest {

  /**
   * The &amp; escape checks that escaped text survives the round trips exactly as written.
   */
  private static final String kXml =
    "<order id=\"7\"><item qty=\"2\">pen</item><item>ink &amp; nib</item></order>";

  @BeforeAll
  static void init() {
    TestDatabase.init();
  }

  @Test
  void stringToDocumentToW3CAndBackKeepsTheContent(@TempDir final File dir) {
    final Document document = XMLUtil.convertStringToDOMDocument(kXml);
    assertEquals("order", document.getRootElement().getName());

    final org.w3c.dom.Document w3c = XMLUtil.convertDOMDocumentToW3C(document);
    // The first item's qty attribute, 2, shows that attributes are carried into the W3C form.
    assertEquals("2", w3c.getDocumentElement().getElementsByTagName("item")
      .item(0).getAttributes().getNamedItem("qty").getNodeValue());

    final Document back = XMLUtil.convertW3CDocumentToDOM(w3c);
    // contains tolerates anything printed around the root element, such as a declaration.
    assertTrue(XMLUtil.getAsString(back).contains(kXml));
    assertEquals(XMLUtil.getAsString(document), XMLUtil.getAsString(back));

    final File file = new File(dir, "order.xml");
    XMLUtil.saveXMLDocumentToFile(file, back);
    // Reading the saved file must produce the same text as printing the parsed document.
    assertEquals(XMLUtil.getAsString(document), XMLUtil.getAsString(file));
  }

  @Test
  void aDoctypeIsRefused() {
    // The first case declares an entity in an internal subset; the second refers to an external
    // DTD by system id.
    assertThrows(AppRuntimeException.class, () -> XMLUtil
      .convertStringToDOMDocument("<!DOCTYPE a [<!ENTITY x \"y\">]><a>&x;</a>"));
    assertThrows(AppRuntimeException.class, () -> XMLUtil
      .convertStringToDOMDocument("<!DOCTYPE a SYSTEM \"a.dtd\"><a/>"));
  }
}

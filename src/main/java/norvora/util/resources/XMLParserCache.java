package norvora.util.resources;

import norvora.common.util.xml.dom.input.SAXBuilder;

/**
 * Keeps XML parsers for reuse. A parser is not thread safe, so each thread
 * gets its own.
 */
public final class XMLParserCache {

  /** The SAX feature that makes the parser refuse any DOCTYPE. */
  private static final String kDisallowDoctypeDecl =
      "http://apache.org/xml/features/disallow-doctype-decl";

  /** The builders refusing DTDs, one a thread. */
  private static final ThreadLocal<SAXBuilder> stDisallowAllDTD =
      new ThreadLocal<SAXBuilder>() {
        @Override
        protected SAXBuilder initialValue() {
          final SAXBuilder builder = new SAXBuilder();

          builder.setFeature(kDisallowDoctypeDecl, true);
          return builder;
        }
      };

  private XMLParserCache() {
  }

  /**
   * Returns this thread's SAX builder that refuses any document with a
   * DOCTYPE declaration, so no DTD or external entity is ever read.
   *
   * @return The builder.
   */
  public static SAXBuilder getSAXBuilderDisallowAllDTD() {
    return stDisallowAllDTD.get();
  }
}

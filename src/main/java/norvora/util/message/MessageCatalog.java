package norvora.util.message;

import java.io.Serializable;

/**
 * A message catalog: a resource bundle of message texts, one per entry,
 * e.g. <code>norvora.util.message.infrastructure</code>.
 */
public class MessageCatalog implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The name of the resource bundle. */
  private final String catalogName;

  /**
   * Creates a catalog. The bundle is read when a text is first asked for.
   *
   * @param name The name of the resource bundle.
   */
  public MessageCatalog(final String name) {
    catalogName = name;
  }

  /**
   * Returns an entry of this catalog.
   *
   * @param entryName The entry name.
   * @return The entry.
   */
  public CatEntry entry(final String entryName) {
    return new CatEntry(this, entryName);
  }

  /**
   * Returns the name of the resource bundle.
   *
   * @return The catalog name.
   */
  public String getCatalogName() {
    return catalogName;
  }
}

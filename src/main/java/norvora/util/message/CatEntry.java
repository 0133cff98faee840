package norvora.util.message;

import norvora.util.resources.ProgramLocale;

import java.io.Serializable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * An entry of a message catalog, whose text is looked up per locale.
 */
public class CatEntry implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The catalog holding the entry. */
  private final MessageCatalog catalog;

  /** The entry name. */
  private final String entry;

  /**
   * Creates an entry.
   *
   * @param catalogIn The catalog holding the entry.
   * @param entryIn The entry name.
   */
  CatEntry(final MessageCatalog catalogIn, final String entryIn) {
    catalog = catalogIn;
    entry = entryIn;
  }

  /**
   * Returns the catalog holding the entry.
   *
   * @return The catalog.
   */
  public MessageCatalog getCatalog() {
    return catalog;
  }

  /**
   * Returns the entry name.
   *
   * @return The entry name.
   */
  public String getEntry() {
    return entry;
  }

  /**
   * Returns the text of the entry, without its arguments merged.
   *
   * @param locale The locale of the text; null for the default server locale.
   * @return The text.
   */
  public String getMessageText(final Locale locale) {

    Locale textLocale = locale;
    if (textLocale == null) {
      textLocale =
        ProgramLocale.parseLocale(ProgramLocale.getDefaultServerLocale());
    }
    return ResourceBundle.getBundle(catalog.getCatalogName(), textLocale)
      .getString(entry);
  }

  /**
   * Returns the text of the entry in the default server locale.
   *
   * @return The text.
   */
  @Override
  public String toString() {
    return getMessageText(null);
  }

  @Override
  public boolean equals(final Object other) {

    if (!(other instanceof CatEntry)) {
      return false;
    }
    final CatEntry otherEntry = (CatEntry) other;
    return entry.equals(otherEntry.entry) && catalog.getCatalogName()
      .equals(otherEntry.catalog.getCatalogName());
  }

  @Override
  public int hashCode() {
    return entry.hashCode();
  }
}

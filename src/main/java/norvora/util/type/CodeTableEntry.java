package norvora.util.type;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheManagerEjb;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is intended to be extended for each different code table in the
 * application. It encapsulates a code from a code table and thus offers
 * compile-time checks that a codetable code is never populated from a string
 * with a different code table, column etc.
 * <p>
 * This is intended to be extended within persistent objects for each codetable
 * with an <code>@codetable</code> annotation for its properties (where the
 * properties are codetable enums).
 * <p>
 * To use this class, the code must define a concrete (sub-)class for each code
 * table that is to be referred to. For example:
 *
 * <pre>
 * public class Sex extends CodeTableEntry{
 *   static final String TABLE = &quot;sex&quot;;
 *
 *   public final static Sex MALE = new Sex(&quot;M&quot;);
 *   public final static Sex FEMALE = new Sex(&quot;F&quot;);
 *
 *   private Sex(String code){
 *     super(TABLE, code);
 *   }
 *
 *   public static Sex defaultCode(){
 *     return new Sex(CodeTableEntry.defaultCode(TABLE));
 *   }
 *
 * }
 * </pre>
 *
 * These sub-classes should follow regular Java conventions and be a member in
 * a .java file of a similar name. In this case, the class must represent the
 * full set of codes in the table.
 */
public abstract class CodeTableEntry {

  /**
   * Cache name to use to hold CodeTableEntry codes
   */
  private final static String kCodeTableEntryCodesCacheName =
    "CodeTableEntryCodesCache";

  /**
   * The code table code held in this type.
   */
  private final String code;

  /**
   * The code table name of this type.
   */
  private final String tableName;

  /**
   * This sub-class constructor is intended to be called only by the permitted
   * sub-class (and it's static instances of itself).
   *
   * @param tableName
   * codetable name
   * @param code
   * codetable code
   */
  protected CodeTableEntry(String tableName, String code) {

    // Neither value is checked. equals and hashCode dereference both, so they need to be non-null.
    this.tableName = tableName;
    this.code = code;
  }

  /**
   * Helper method that returns the default code in the code table indicated.
   *
   * @param tableName
   * codetable name
   *
   * @return default code of the table
   */
  protected static String defaultCode(String tableName) {

    // Any failure, checked or not, is rethrown as AppRuntimeException, so subclass factories such
    // as defaultCode() need no throws clause.
    try {
      return CodeTable.getDefaultItem(tableName);
    } catch (Exception e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * Whether this object is equivalent to another CodeTableEntry-derived
   * object.
   */
  @Override
  public boolean equals(Object rhs) {

    if (rhs instanceof CodeTableEntry) {
      CodeTableEntry rhsCodeTableEntry = (CodeTableEntry) rhs;

      // Both table and code must match, so the same code in two tables is unequal. The subclass
      // type is not compared.
      return tableName.equals(rhsCodeTableEntry.tableName)
        && code.equals(rhsCodeTableEntry.code);
    }
    return false;
  }

  /**
   * Check this instance for validity against the code table. This is a
   * convenience method intended to be used by subclasses.
   *
   * @return true if the code is in the code table, false otherwise
   */
  protected boolean existsInCodeTable() {

    // The cache is transaction-local, so loaded code sets are kept only for the current
    // transaction.
    Cache<String, Set<String>> codeTableEntriesCache = CacheManagerEjb
      .getTransactionLocalCacheGroup().getCache(kCodeTableEntryCodesCacheName);

    Set<String> codes = codeTableEntriesCache.get(this.tableName);
    // Check to see if cache already contains the table name - code
    if (codes != null && codes.contains(this.code)) {
      return true;
    } else {

      StringList distinctCodes;
      try {
        // RuntimeExceptions propagate unchanged, and only checked exceptions are wrapped.
        distinctCodes = CodeTable.getDistinctCodesForAllLanguages(tableName);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new AppRuntimeException(e);
      }
      // The set covers codes from all locales, so a code present in any locale counts as existing.
      // It replaces any earlier set cached for the table.
      codes = new HashSet<String>(distinctCodes);
      codeTableEntriesCache.put(this.tableName, codes);

      return codes.contains(this.code);
    }
  }

  /**
   * Gets the code.
   *
   * @return the code
   */
  public String getCode() {

    return code;
  }

  /**
   * Gets the code table item identifier, containing the code and the code
   * table name.
   *
   * @return the code table item identifier
   */
  public CodeTableItemIdentifier getCodeTableItemIdentifier() {

    return new CodeTableItemIdentifier(tableName, code);
  }

  /**
   * Gets the code table name.
   *
   * @return the code table name
   */
  public String getTableName() {

    return tableName;
  }

  /**
   * Hashcode function compliant with code that uses the equals method.
   *
   * @return non-specific hashcode
   */
  @Override
  public int hashCode() {

    // Consistent with equals: equal entries have equal table names and codes, so their sums match.
    return tableName.hashCode() + code.hashCode();
  }

  /**
   * Checks whether the codetable code is empty or contained within the
   * table. This is a convenience method intended to be used by subclasses.
   *
   * @return true if empty or valid in the code table, false otherwise
   */
  protected boolean isValid() {

    // An empty code is accepted without any lookup, and the short-circuit skips the cache and
    // table load.
    return StringHelper.isEmpty(code) || existsInCodeTable();
  }

  /**
   * Returns code value only.
   *
   * @return code value as a string
   */
  @Override
  public String toString() {

    return getCode();
  }

  /**
   * The user's locale is used to retrieve the localized description.
   *
   * @return the description of the code, or null if no locale has been set
   * for the user.
   */
  public String toUserLocaleString() {

    try {

      // AppRuntimeException passes through as is. Every other exception, including other
      // RuntimeExceptions, is wrapped, unlike existsInCodeTable.
      return CodeTable.getOneItemForUserLocale(tableName, code);

    } catch (AppRuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * Validates the inner code by calling the isValid method and throwing an
   * exception if it is neither empty nor in the code table. This is a
   * convenience method intended to be used by subclasses.
   * <p>
   * <strong>Implementation note:</strong> The intention for this method is to
   * be called in the sub-class constructor. That is, the sub-class constructor
   * checks the code for validity when it is constructed.
   */
  protected void validate() {

    if (!isValid()) {

      // The code is added as the first message argument and the table name as the second.
      final AppException namedException = new AppException(
        INFRASTRUCTURE.ID_READ_CODETABLEITEM_NOTFOUND);
      namedException.arg(code);
      namedException.arg(tableName);

      throw new AppRuntimeException(namedException);
    }
  }

}

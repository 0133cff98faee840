package norvora.util.type;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.DatabaseException;
import norvora.util.exception.InformationalException;
import norvora.util.internal.CodeTableInterface;
import norvora.util.resources.Locale;
import norvora.util.transaction.TransactionInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class containing a set of methods to access code table information.
 */
public abstract class CodeTable {

  /**
   * Class name of the internal CodeTable implementation to get hold of unique
   * application-like hierarchies of code tables.
   */
  private static final String kCodeTableImplClassName =
    "norvora.util.internal.codetable.impl.CodeTableImpl";

  /**
   * Hidden implementation to retrieve the actual code table interface
   * implementation.
   */
  private static CodeTableInterface stHiddenImpl = null;

  /**
   * Version number used when none is supplied.
   */
  private static final int kDefaultVersionNo = 1;

  /**
   * private CodeTable constructor.
   */
  private CodeTable() {

    /* Not used. To prevent instance creation. */
  }

  /**
   * Adds a codetable item.
   *
   * @param tableName
   * Name of the codetable to add the codetable items to
   *
   * @param item
   * The codetable item entry to be added
   *
   * @param description
   * the codetable item description corresponding to the code table item
   *
   * @param userCode
   * User defined code that identifies code/description pair.
   *
   * @param enabled
   * Flag indicating whether the item is enabled or not.
   *
   * @param sortOrder
   * integer to indicate the order in which a code should be sorted.
   *
   * @param locale
   * The locale of the code table entry
   *
   * @throws AppException
   * Generic application exception.
   * @throws DatabaseException
   * Expected database exceptions.
   * @throws InformationalException
   * Generic informational exception.
   */
  public static void addCodeTableItem(String tableName, String item,
    String description, String userCode, boolean enabled, int sortOrder,
    String locale) throws AppException, DatabaseException,
    InformationalException {

    // The interface takes locale third and userCode last, unlike this method's order. Keep the two
    // in step when either signature changes, since the String arguments would otherwise swap
    // silently.
    getHidden().addCodeTableItem(tableName, item, locale, description,
      enabled, sortOrder, userCode);
  }

  /**
   * Modifies a codetable item using the default version number.
   *
   * @param tableName
   * Name of the codetable to add the codetable items to
   *
   * @param item
   * The codetable item entry to be changed
   *
   * @param description
   * the codetable item description corresponding to the code table item
   *
   * @param userCode
   * User defined code that identifies code/description pair.
   *
   * @param enabled
   * Flag indicating whether the item is enabled or not.
   *
   * @param sortOrder
   * integer to indicate the order in which a code should be sorted.
   *
   * @param locale
   * The locale of the code table entry
   *
   * @throws AppException
   * Generic application exception.
   * @throws DatabaseException
   * Expected database exceptions.
   * @throws InformationalException
   * Generic informational exception.
   */
  public static void modifyCodeTableItem(String tableName, String item,
    String description, String userCode, boolean enabled, int sortOrder,
    String locale) throws AppException, DatabaseException,
    InformationalException {

    // Delegates with kDefaultVersionNo, which is 1.
    modifyCodeTableItem(tableName, item, description, userCode, enabled,
      sortOrder, locale, kDefaultVersionNo);
  }

  /**
   * Modifies a codetable item.
   *
   * @param tableName
   * Name of the codetable to add the codetable items to
   *
   * @param item
   * The codetable item entry to be changed
   *
   * @param description
   * the codetable item description corresponding to the code table item
   *
   * @param userCode
   * User defined code that identifies code/description pair.
   *
   * @param enabled
   * Flag indicating whether the item is enabled or not.
   *
   * @param sortOrder
   * integer to indicate the order in which a code should be sorted.
   *
   * @param locale
   * The locale of the code table entry
   *
   * @param versionNo
   * The version number of the codetable entry
   *
   * @throws AppException
   * Generic application exception.
   * @throws DatabaseException
   * Expected database exceptions.
   * @throws InformationalException
   * Generic informational exception.
   */
  public static void modifyCodeTableItem(String tableName, String item,
    String description, String userCode, boolean enabled, int sortOrder,
    String locale, int versionNo) throws AppException, DatabaseException,
    InformationalException {

    // Same argument reordering as addCodeTableItem, with versionNo passed last.
    getHidden().modifyCodeTableItem(tableName, item, locale, description,
      enabled, sortOrder, userCode, versionNo);
  }

  /**
   * Deletes a codetable item.
   *
   * @param tableName
   * Name of the codetable to add the codetable items to
   *
   * @param item
   * The codetable item entry to be deleted
   *
   * @param locale
   * The locale of the code table entry
   *
   * @throws AppException
   * Generic application exception.
   * @throws DatabaseException
   * Expected database exceptions.
   * @throws InformationalException
   * Generic informational exception.
   */
  public static void deleteCodeTableItem(String tableName, String item,
    String locale) throws AppException, DatabaseException,
    InformationalException {

    getHidden().deleteCodeTableItem(tableName, item, locale);
  }

  /**
   * Returns the description for the code table item specified.
   *
   * @param tableName
   * Name of the code table to search in
   * @param item
   * Value in the code table to search for
   * @param locale
   * the locale of the data.
   *
   * @return the description for the code table item.
   */
  public static String getOneItem(String tableName, String item, String locale)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    // The locale is passed through as given, with no fallback. The two-argument overload
    // substitutes the program or fallback locale instead.
    return getHidden().getOneItem(tableName, item, locale);
  }

  /**
   * Returns true if the code table item specified is enabled.
   *
   * @param tableName
   * Name of the code table to search in
   * @param item
   * Value in the code table to search for
   * @param locale
   * Locale to use
   *
   * @return true, if code table item is enabled, otherwise false.
   */
  public static boolean isEnabled(String tableName, String item, String locale)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    return getHidden().isEnabled(tableName, item, locale);
  }

  /**
   * Returns the sort order for the code table item specified.
   *
   * @param tableName
   * Name of the code table to search in
   * @param item
   * Value in the code table to search for
   * @param locale
   * Locale to use
   *
   * @return The sort order for the code table item specified
   */
  public static int sortOrder(String tableName, String item, String locale)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    return getHidden().sortOrder(tableName, item, locale);
  }

  /**
   * Returns the timestamp for the code table specified.
   *
   * @param tableName
   * Name of the code table to search in
   *
   * @return timestamp for the code table specified
   */
  public static DateTime getTimestamp(String tableName) throws AppException,
    DatabaseException, AppRuntimeException, InformationalException {

    return getHidden().getTimestamp(tableName);
  }

  /**
   * Returns the default code for a code table.
   *
   * @param tableName
   * Name of the code table to search in
   *
   * @return default code for a code table
   */
  public static String getDefaultItem(String tableName) throws AppException,
    DatabaseException, AppRuntimeException, InformationalException {

    return getHidden().getDefaultItem(tableName);
  }

  /**
   * Returns name of child CodeTable, if one exists, or null otherwise.
   *
   * @param tableName
   * Name of the code table
   *
   * @return name of child CodeTable
   */
  public static String getChildCodeTable(String tableName) throws AppException,
    DatabaseException, AppRuntimeException, InformationalException {

    return getHidden().getChildCodeTable(tableName);
  }

  /**
   * Returns name of parent CodeTable, if one exists, or null otherwise.
   *
   * @param tableName
   * Name of the code table
   *
   * @return name of parent CodeTable
   */
  public static String getParentCodeTable(String tableName)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    return getHidden().getParentCodeTable(tableName);
  }

  /**
   * Returns the code from parent, give a code and code table name, whose
   * parent code we are interested in.
   *
   * @param tableName
   * Name of the code table containing the item specified
   * @param code
   * Item code from a code table
   *
   * @return parent code
   */
  public static String getParentCode(String tableName, String code)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    return getHidden().getParentCode(tableName, code);
  }

  /**
   * Returns true if this code table has child code table.
   *
   * @param tableName
   * Name of the code table
   *
   * @return true if this code table has child code table
   */
  public static boolean isHierarchy(String tableName) throws AppException,
    DatabaseException, AppRuntimeException, InformationalException {

    return getHidden().isHierarchy(tableName);
  }

  /**
   * Returns the list of all the codes in a code table.
   *
   * @param tableName
   * Name of the code table to read
   * @param localePattern
   * the user's locale preference.
   *
   * @return array of Strings containing codes from the table specified.
   */
  public static String[] getAllCodes(String tableName, String localePattern)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    return getHidden().getAllCodes(tableName, localePattern);
  }

  /**
   * Returns the list of all the codes in a code table as a StringList.
   *
   * @param tableName
   * Name of the code table to read
   * @param localePattern
   * the user's locale preference.
   *
   * @return StringList containing codes from the table specified, or null if
   * there are none.
   */
  public static StringList getAllCodesStringList(String tableName,
    String localePattern) throws AppException, DatabaseException,
    AppRuntimeException, InformationalException {

    // The codes keep the order getAllCodes returns them in.
    String[] s = getAllCodes(tableName, localePattern);

    // An empty table yields null rather than an empty StringList, so callers must check for null.
    if (s.length == 0) {
      return null;
    }

    // Pre-sized to the number of codes, so adding them needs no resizing.
    StringList result = new StringList(s.length);
    for (int i = 0; i < s.length; i++) {
      result.add(s[i]);
    }

    return result;
  }

  /**
   * Returns the number of codes in a code table.
   *
   * @param tableName
   * code table name
   *
   * @param localePattern
   * the user's locale preference
   *
   * @return number of codes in a code table.
   */
  public static int getNumberOfCodes(String tableName, String localePattern)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    return getHidden().getNumberOfCodes(tableName, localePattern);
  }

  /**
   * Returns the list of distinct codes used in all locales of the given code
   * table. For instance, the table age_range may be provided in two locales:
   * en and fr. In the en locale, there may be codes of PRE for 'pre-school'
   * and ADU for 'adult'; while in the fr locale there may be codes of PRE
   * again, but ENF instead of ADU. In this case, 3 distinct codes are returned
   * - PRE, ADU and ENF.
   *
   * @param codeTableName
   * name of code table
   *
   * @return a StringList of distinct codes
   */
  public static StringList getDistinctCodesForAllLanguages(
    String codeTableName) throws AppException, AppRuntimeException,
    InformationalException {

    // For the example above (en has PRE and ADU, fr has PRE and ENF), this returns PRE, ADU and
    // ENF, each once.
    return getHidden().getDistinctCodesForAllLocales(codeTableName);
  }

  /**
   * Returns the count of distinct codes used in all locales of the given code
   * table. For instance, the table age_range may be provided in two locales:
   * en and fr. In the en locale, there may be codes of PRE for 'pre-school'
   * and ADU for 'adult'; while in the fr locale there may be codes of PRE
   * again, but ENF instead of ADU. In this case, 3 distinct codes are returned
   * - PRE, ADU and ENF.
   *
   * @param codeTableName
   * name of code table
   *
   * @return total number of distinct codes
   */
  public static int getNumberOfDistinctCodes(String codeTableName)
    throws AppException, AppRuntimeException, InformationalException {

    // For the same example this returns 3, not 4, because PRE is counted once.
    return getHidden().getNumberOfDistinctCodes(codeTableName);
  }

  /**
   * This method provides the lazy evaluation (initialization on demand) for
   * code table implementation. The implementation class is loaded by name
   * through Class.forName().
   */
  private static CodeTableInterface getHidden() throws AppRuntimeException {

    // The implementation is created on first use and the same instance is reused by every later
    // call.
    if (stHiddenImpl != null) {
      return stHiddenImpl;
    } else {
      try {
        // The class is loaded by name and needs a public no-argument constructor. Loading,
        // instantiation and cast failures are all wrapped in AppRuntimeException, and on failure
        // stHiddenImpl stays null, so the next call tries again.
        stHiddenImpl = (CodeTableInterface) Class.forName(
          kCodeTableImplClassName).newInstance();
      } catch (Exception e) {
        throw new AppRuntimeException(e);
      }

      return stHiddenImpl;
    }
  }

  /**
   * Returns the description for the code table item specified, using the
   * program locale or, if none is set, the fallback locale.
   *
   * @param tableName
   * Name of the code table to search in
   * @param item
   * Value in the code table to search for
   *
   * @return the description for the code table item.
   */
  public static String getOneItem(String tableName, String item)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    // The program locale takes precedence, and the fallback locale is used only when none is set.
    String locale = TransactionInfo.getProgramLocale();

    if (locale == null) {
      locale = Locale.getFallbackLocale();
    }

    return getHidden().getOneItem(tableName, item, locale);
  }

  /**
   * Returns the description for the code table item specified in the program
   * locale.
   *
   * @param tableName
   * Name of the code table to search in
   * @param item
   * Value in the code table to search for
   *
   * @return the description for the code table item, or null if no program
   * locale is set.
   */
  public static String getOneItemForUserLocale(String tableName, String item)
    throws AppException, DatabaseException, AppRuntimeException,
    InformationalException {

    String userLocale = TransactionInfo.getProgramLocale();

    // Unlike getOneItem(tableName, item), this does not fall back to a default locale. It returns
    // null without a lookup.
    if (userLocale == null) {
      return null;
    }

    return getHidden().getOneItem(tableName, item, userLocale);
  }

  /**
   * <p>
   * Returns a LinkedHashMap{String, String} of all the items in a code table
   * where the Key is the Code and the Value is the description for the code.
   * LinkedHashMap iterates in insertion order.
   * </p>
   *
   * @param tableName
   * Name of the code table
   * @param locale
   * locale of the user
   *
   * @return map of all the codes in a code table where the Key is the
   * Code and the Value is the description for the code.
   */
  public static LinkedHashMap<String, String> getAllItems(String tableName,
    String locale) throws AppException, DatabaseException,
    AppRuntimeException, InformationalException {

    // The map iterates in whatever order the implementation inserted the codes.
    return getHidden().getAllItems(tableName, locale);
  }

  /**
   * <p>
   * Returns a LinkedHashMap{String, String} of all the enabled items in a code
   * table where the Key is the Code and the Value is the description for the
   * code. LinkedHashMap iterates in insertion order.
   * </p>
   *
   * @param tableName
   * Name of the code table
   * @param locale
   * locale of the user
   *
   * @return map of all the enabled items in a code table where the Key is
   * the Code and the Value is the description for the code.
   */
  public static LinkedHashMap<String, String> getAllEnabledItems(
    String tableName, String locale) throws AppException, DatabaseException,
    AppRuntimeException, InformationalException {

    return getHidden().getAllEnabledItems(tableName, locale);
  }

  /**
   * Returns the view of the code table .
   *
   * @param tableName
   * Name of the code table
   *
   */
  public static Map<String, ?> getAllViews(String tableName)
    throws AppException, InformationalException {

    return getHidden().getAllViews(tableName);
  }
}

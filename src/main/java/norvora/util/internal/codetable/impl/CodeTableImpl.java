package norvora.util.internal.codetable.impl;

import norvora.util.dataaccess.DynamicDataAccess;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.DuplicateRecordException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.RecordNotFoundException;
import norvora.util.internal.CodeTableInterface;
import norvora.util.message.CatEntry;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.StringUtil;
import norvora.util.type.DateTime;
import norvora.util.type.DeepCloneable;
import norvora.util.type.StringList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link CodeTableInterface} over the code table tables of
 * the schema script: CODETABLEHEADER holds one row per code table (default
 * code, parent code table, time of the last change), CODETABLEITEM one row
 * per code and locale. It reads and writes in the current transaction.
 */
public class CodeTableImpl implements CodeTableInterface {

  /** Columns read into an item. */
  private static final String kSelectItem = "SELECT CODE, LOCALEIDENTIFIER,"
    + " DESCRIPTION, ISENABLED, SORTORDER, PARENTCODE INTO :code,"
    + " :localeIdentifier, :description, :isEnabled, :sortOrder, :parentCode"
    + " FROM CODETABLEITEM WHERE TABLENAME = :tableName";

  /** Reads an item in a locale. */
  private static final String kReadItem = kSelectItem
    + " AND CODE = :code AND LOCALEIDENTIFIER = :localeIdentifier";

  /** Reads an item in every locale. */
  private static final String kReadItemAllLocales = kSelectItem
    + " AND CODE = :code";

  /** Reads the items of a locale in sort order. */
  private static final String kReadLocale = kSelectItem
    + " AND LOCALEIDENTIFIER = :localeIdentifier ORDER BY SORTORDER, CODE";

  /** Reads the other items of a locale with the same description. */
  private static final String kReadSameDescription = kSelectItem
    + " AND LOCALEIDENTIFIER = :localeIdentifier"
    + " AND DESCRIPTION = :description AND CODE <> :code";

  /** Reads the items whose parent is a code. */
  private static final String kReadChildItems = kSelectItem
    + " AND PARENTCODE = :code";

  /** Reads the distinct codes of a code table. */
  private static final String kReadDistinctCodes = "SELECT DISTINCT CODE"
    + " INTO :code FROM CODETABLEITEM WHERE TABLENAME = :tableName"
    + " ORDER BY CODE";

  /** Reads the locales of a code table. */
  private static final String kReadLocales = "SELECT DISTINCT"
    + " LOCALEIDENTIFIER INTO :localeIdentifier FROM CODETABLEITEM"
    + " WHERE TABLENAME = :tableName ORDER BY LOCALEIDENTIFIER";

  /** Columns read into a header. */
  private static final String kSelectHeader = "SELECT TABLENAME, DEFAULTCODE,"
    + " PARENTTABLENAME, LASTWRITTEN INTO :tableName, :defaultCode,"
    + " :parentTableName, :lastWritten FROM CODETABLEHEADER";

  /** Reads the header of a code table. */
  private static final String kReadHeader = kSelectHeader
    + " WHERE TABLENAME = :tableName";

  /** Reads the header of the child of a code table. */
  private static final String kReadChildHeader = kSelectHeader
    + " WHERE PARENTTABLENAME = :tableName";

  /** Inserts an item. */
  private static final String kInsertItem = "INSERT INTO CODETABLEITEM"
    + " (TABLENAME, CODE, LOCALEIDENTIFIER, DESCRIPTION, ISENABLED,"
    + " SORTORDER, PARENTCODE) VALUES (:tableName, :code, :localeIdentifier,"
    + " :description, :isEnabled, :sortOrder, :parentCode)";

  /** Modifies an item in a locale. */
  private static final String kModifyItem = "UPDATE CODETABLEITEM SET"
    + " DESCRIPTION = :description, ISENABLED = :isEnabled,"
    + " SORTORDER = :sortOrder, PARENTCODE = :parentCode"
    + " WHERE TABLENAME = :tableName AND CODE = :code"
    + " AND LOCALEIDENTIFIER = :localeIdentifier";

  /** Deletes an item in a locale. */
  private static final String kDeleteItem = "DELETE FROM CODETABLEITEM"
    + " WHERE TABLENAME = :tableName AND CODE = :code"
    + " AND LOCALEIDENTIFIER = :localeIdentifier";

  /** Deletes an item in every locale. */
  private static final String kDeleteItemAllLocales = "DELETE FROM"
    + " CODETABLEITEM WHERE TABLENAME = :tableName AND CODE = :code";

  /** Records the time of the last change of a code table. */
  private static final String kTouchHeader = "UPDATE CODETABLEHEADER SET"
    + " LASTWRITTEN = :lastWritten WHERE TABLENAME = :tableName";

  /**
   * A row read; the SQL query cache hands out copies of it. Its fields hold
   * immutable values, so a field by field copy is deep.
   */
  public abstract static class Row implements DeepCloneable, Cloneable {

    /**
     * Copies the row.
     *
     * @return the copy
     */
    @Override
    public Object deepClone() {

      try {
        return clone();
      } catch (final CloneNotSupportedException e) {
        throw new AppRuntimeException(e);
      }
    }
  }

  /**
   * A row of CODETABLEITEM (an empty string stands for NULL).
   */
  public static class ItemDtls extends Row {

    /** The code table. */
    public String tableName = "";

    /** The code. */
    public String code = "";

    /** The locale. */
    public String localeIdentifier = "";

    /** The description in the locale. */
    public String description = "";

    /** Whether the code may be used. */
    public boolean isEnabled;

    /** The position of the code in lists. */
    public int sortOrder;

    /** The code of the parent item in the parent code table. */
    public String parentCode = "";
  }

  /**
   * The values an item read selects on.
   */
  public static class ItemKey {

    /** The code table. */
    public String tableName = "";

    /** The code. */
    public String code = "";

    /** The locale. */
    public String localeIdentifier = "";

    /** The description. */
    public String description = "";
  }

  /**
   * A row of CODETABLEHEADER (an empty string stands for NULL).
   */
  public static class HeaderDtls extends Row {

    /** The code table. */
    public String tableName = "";

    /** The default code of the code table. */
    public String defaultCode = "";

    /** The parent code table in a hierarchy. */
    public String parentTableName = "";

    /** The time of the last change of an item. */
    public DateTime lastWritten = DateTime.kZeroDateTime;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled(final String infType, final String code,
    final String locale) throws AppException, InformationalException {

    return readItem(infType, code, locale).isEnabled;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int sortOrder(final String infType, final String code,
    final String locale) throws AppException, InformationalException {

    return readItem(infType, code, locale).sortOrder;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getOneItem(final String infType, final String code,
    final String locale) throws AppException, InformationalException {

    return readItem(infType, code, locale).description;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DateTime getTimestamp(final String infType) throws AppException,
    InformationalException {

    return readHeader(infType).lastWritten;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultItem(final String infType) throws AppException,
    InformationalException {

    return readHeader(infType).defaultCode;
  }

  /**
   * {@inheritDoc} Null if it has none.
   */
  @Override
  public String getParentCodeTable(final String infType) throws AppException,
    InformationalException {

    final String parent = readHeader(infType).parentTableName;

    return parent.isEmpty() ? null : parent;
  }

  /**
   * {@inheritDoc} Null if it has none.
   */
  @Override
  public String getChildCodeTable(final String infType) throws AppException,
    InformationalException {

    final List<HeaderDtls> children = read(HeaderDtls.class,
      key(infType, null, null), kReadChildHeader);

    return children.isEmpty() ? null : children.get(0).tableName;
  }

  /**
   * {@inheritDoc} An empty string if it has none.
   */
  @Override
  public String getParentCode(final String infType, final String code)
    throws AppException, InformationalException {

    final List<ItemDtls> items = read(ItemDtls.class,
      key(infType, code, null), kReadItemAllLocales);

    if (items.isEmpty()) {
      throw error(INFRASTRUCTURE.ID_READ_CODETABLEITEM_NOTFOUND, code,
        infType);
    }
    return items.get(0).parentCode;
  }

  /**
   * {@inheritDoc} That is, whether it has a child code table.
   */
  @Override
  public boolean isHierarchy(final String infType) throws AppException,
    InformationalException {

    return getChildCodeTable(infType) != null;
  }

  /**
   * {@inheritDoc} In sort order.
   */
  @Override
  public String[] getAllCodes(final String infType, final String locale)
    throws AppException, InformationalException {

    return getAllItems(infType, locale).keySet().toArray(new String[0]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StringList getDistinctCodesForAllLocales(final String infType)
    throws AppException, InformationalException {

    final StringList codes = new StringList();

    for (final ItemDtls item : read(ItemDtls.class, key(infType, null, null),
      kReadDistinctCodes)) {
      codes.add(item.code);
    }
    return codes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNumberOfCodes(final String infType, final String locale)
    throws AppException, InformationalException {

    return getAllCodes(infType, locale).length;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNumberOfDistinctCodes(final String infType)
    throws AppException, InformationalException {

    return getDistinctCodesForAllLocales(infType).size();
  }

  /**
   * {@inheritDoc} The code table must exist, the description must be given and
   * be unique in the locale (under the same parent code in a hierarchy), and a
   * parent code is allowed only in a code table that has a parent.
   */
  @Override
  public void addCodeTableItem(final String infType, final String code,
    final String locale, final String description, final boolean isEnabled,
    final int sortOrder, final String parentCode) throws AppException,
    InformationalException {

    final HeaderDtls header = findHeader(infType);

    if (header == null) {
      throw error(INFRASTRUCTURE.ID_ADDITEM_NOTABLE, infType);
    }
    final ItemDtls item = item(infType, code, locale, description, isEnabled,
      sortOrder, parentCode);

    checkItem(header, item, INFRASTRUCTURE.ID_ADDITEM_DESCRIPTION_EMPTY,
      INFRASTRUCTURE.ID_ADDITEM_DESCRIPTIONDUPREC,
      INFRASTRUCTURE.ID_ADDITEM_DESCRIPTIONDUPREC_DUPPARENTCODE);
    try {
      DynamicDataAccess.executeNs(null, item, false, kInsertItem);
    } catch (final DuplicateRecordException e) {
      throw error(INFRASTRUCTURE.ID_ADDITEM_DUPREC, code, infType);
    }
    touch(infType);
  }

  /**
   * {@inheritDoc} The item must exist in the locale; the checks on the
   * description and parent code are those of an add.
   */
  @Override
  public void modifyCodeTableItem(final String infType, final String code,
    final String locale, final String description, final boolean isEnabled,
    final int sortOrder, final String parentCode, final int priorSortOrder)
    throws AppException, InformationalException {

    final HeaderDtls header = findHeader(infType);

    if (header == null) {
      throw error(INFRASTRUCTURE.ID_CHANGEITEM_TABLENOTFOUND, infType);
    }
    final ItemDtls item = item(infType, code, locale, description, isEnabled,
      sortOrder, parentCode);

    checkItem(header, item,
      INFRASTRUCTURE.ID_CODETABLEADMIN_CHANGE_ITEM_DESCRIPTION_EMPTY,
      INFRASTRUCTURE.ID_CHANGEITEM_DESCRIPTIONDUPREC,
      INFRASTRUCTURE.ID_CHANGEITEM_DESCRIPTIONDUPREC);
    try {
      DynamicDataAccess.executeNs(null, item, false, kModifyItem);
    } catch (final RecordNotFoundException e) {
      throw error(INFRASTRUCTURE.ID_CHANGEITEM_RECNOTFOUND, code, infType);
    }
    touch(infType);
  }

  /**
   * {@inheritDoc} Without a locale the item goes in every locale, which is
   * refused while items of the child code table name it as their parent.
   */
  @Override
  public void deleteCodeTableItem(final String infType, final String code,
    final String locale) throws AppException, InformationalException {

    String sql = kDeleteItem;

    if (StringUtil.isNullOrEmpty(locale)) {
      final String child = getChildCodeTable(infType);

      if (child != null && !read(ItemDtls.class, key(child, code, null),
        kReadChildItems).isEmpty()) {
        throw error(INFRASTRUCTURE.ID_DELITEM_LINKED, code, infType);
      }
      sql = kDeleteItemAllLocales;
    }
    try {
      DynamicDataAccess.executeNs(null,
        item(infType, code, locale, null, false, 0, null), false, sql);
    } catch (final RecordNotFoundException e) {
      throw error(INFRASTRUCTURE.ID_DELITEM_NOTFOUND, code, infType);
    }
    touch(infType);
  }

  /**
   * {@inheritDoc} In sort order.
   */
  @Override
  public LinkedHashMap<String, String> getAllItems(final String infType,
    final String locale) throws AppException, InformationalException {

    return items(infType, locale, false);
  }

  /**
   * {@inheritDoc} In sort order.
   */
  @Override
  public LinkedHashMap<String, String> getAllEnabledItems(
    final String infType, final String locale) throws AppException,
    InformationalException {

    return items(infType, locale, true);
  }

  /**
   * {@inheritDoc} A view is the code table in one locale: the map holds, for
   * each locale of the code table, its items as {@link #getAllItems} gives
   * them.
   */
  @Override
  public Map<String, ?> getAllViews(final String infType)
    throws AppException, InformationalException {

    final Map<String, LinkedHashMap<String, String>> views =
      new LinkedHashMap<String, LinkedHashMap<String, String>>();

    for (final ItemDtls locale : read(ItemDtls.class,
      key(infType, null, null), kReadLocales)) {
      views.put(locale.localeIdentifier,
        getAllItems(infType, locale.localeIdentifier));
    }
    return views;
  }

  /**
   * Reads an item in a locale.
   */
  private ItemDtls readItem(final String infType, final String code,
    final String locale) throws AppException, InformationalException {

    final List<ItemDtls> items = read(ItemDtls.class,
      key(infType, code, locale), kReadItem);

    if (items.isEmpty()) {
      throw error(INFRASTRUCTURE.ID_READ_CODETABLEITEM_NOTFOUND, code,
        infType);
    }
    return items.get(0);
  }

  /**
   * Reads the items of a locale in sort order, all or only the enabled ones.
   */
  private LinkedHashMap<String, String> items(final String infType,
    final String locale, final boolean enabledOnly) throws AppException,
    InformationalException {

    final LinkedHashMap<String, String> items =
      new LinkedHashMap<String, String>();

    for (final ItemDtls item : read(ItemDtls.class,
      key(infType, null, locale), kReadLocale)) {
      if (item.isEnabled || !enabledOnly) {
        items.put(item.code, item.description);
      }
    }
    return items;
  }

  /**
   * Reads the header of a code table, null if there is none.
   */
  private HeaderDtls findHeader(final String infType) throws AppException,
    InformationalException {

    final List<HeaderDtls> headers = read(HeaderDtls.class,
      key(infType, null, null), kReadHeader);

    return headers.isEmpty() ? null : headers.get(0);
  }

  /**
   * Reads the header of a code table that must exist.
   */
  private HeaderDtls readHeader(final String infType) throws AppException,
    InformationalException {

    final HeaderDtls header = findHeader(infType);

    if (header == null) {
      throw error(INFRASTRUCTURE.ID_READ_CODETABLE_NOTFOUND, infType);
    }
    return header;
  }

  /**
   * Checks the description and parent code of an item to be written.
   */
  private void checkItem(final HeaderDtls header, final ItemDtls item,
    final CatEntry emptyDescription, final CatEntry duplicateDescription,
    final CatEntry duplicateUnderParent) throws AppException,
    InformationalException {

    if (item.description.isEmpty()) {
      throw error(emptyDescription, item.code, item.tableName);
    }
    final boolean hierarchy = !header.parentTableName.isEmpty();

    if (!hierarchy && !item.parentCode.isEmpty()) {
      throw error(INFRASTRUCTURE.ID_CODETABLEITEM_CANNOT_HAVE_PARENTCODE,
        item.code, item.tableName);
    }
    final ItemKey key = key(item.tableName, item.code, item.localeIdentifier);

    key.description = item.description;
    for (final ItemDtls other : read(ItemDtls.class, key,
      kReadSameDescription)) {
      if (!hierarchy) {
        throw error(duplicateDescription, item.description, item.tableName);
      } else if (other.parentCode.equals(item.parentCode)) {
        throw error(duplicateUnderParent, item.description, item.tableName,
          item.parentCode);
      }
    }
  }

  /**
   * Records now as the time of the last change of a code table.
   */
  private void touch(final String infType) throws AppException,
    InformationalException {

    final HeaderDtls header = new HeaderDtls();

    header.tableName = infType;
    header.lastWritten = DateTime.getCurrentDateTime();
    DynamicDataAccess.executeNs(null, header, false, kTouchHeader);
  }

  /**
   * Reads rows through the framework's dynamic SQL.
   */
  private static <T> List<T> read(final Class<T> rowClass,
    final ItemKey key, final String sql) throws AppException,
    InformationalException {

    return DynamicDataAccess.executeNsMulti(rowClass, key, false, sql);
  }

  /**
   * Creates the key of an item read.
   */
  private static ItemKey key(final String infType, final String code,
    final String locale) {

    final ItemKey key = new ItemKey();

    key.tableName = infType;
    key.code = code;
    key.localeIdentifier = locale;
    return key;
  }

  /**
   * Creates an item row; null strings become empty.
   */
  private static ItemDtls item(final String infType, final String code,
    final String locale, final String description, final boolean isEnabled,
    final int sortOrder, final String parentCode) {

    final ItemDtls item = new ItemDtls();

    item.tableName = infType;
    item.code = code;
    item.localeIdentifier = locale;
    item.description = description == null ? "" : description;
    item.isEnabled = isEnabled;
    item.sortOrder = sortOrder;
    item.parentCode = parentCode == null ? "" : parentCode;
    return item;
  }

  /**
   * Creates the error of a catalog entry with its arguments.
   */
  private static AppException error(final CatEntry entry,
    final String... args) {

    final AppException e = new AppException(entry);

    for (final String arg : args) {
      e.arg(arg);
    }
    return e;
  }
}

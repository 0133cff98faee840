package norvora.util.internal;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.type.DateTime;
import norvora.util.type.StringList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides access to code table metadata.
 *
 */
public interface CodeTableInterface {

  /**
   * Determines whether a particular code in a code table is enabled for use.
   * 
   * @param infType The code table concerned.
   * @param code
   *            The code for which the status needs to be determined.
   * @param locale
   *            The current locale.
   * 
   * @return <code>false</code> if the code is to be disabled,
   *         <code>true</code> otherwise.
   */
  public boolean isEnabled(String infType, String code, String locale)
      throws AppException, InformationalException;

  /**
   * Determines the sort order for a particular code in a code table.
   * 
   * @param infType The code table concerned.
   * @param code
   *            The code for which the sort order needs to be determined.
   * @param locale
   *            The current locale.
   * 
   * @return The sort order for the code.
   * 
   */
  public int sortOrder(String infType, String code, String locale)
      throws AppException, InformationalException;

  /**
   * Gets the code table item description for the given infType, code and
   * locale.
   * 
   * @param infType The code table concerned.
   * @param code
   *            The code whose description is required.
   * @param locale
   *            The locale to use.
   * 
   * @return The description of the specified code for the specified locale.
   * 
   */
  public String getOneItem(String infType, String code, String locale)
      throws AppException, InformationalException;

  /**
   * Gets the code table timestamp for the specified infType.
   * 
   * @param infType The specified infType
   * 
   * @return The last updated timestamp for the specified infType.
   * 
   */
  public DateTime getTimestamp(String infType) throws AppException,
      InformationalException;

  /**
   * Retrieves the default code for a code table.
   * 
   * @param infType
   *            The infType for which the default code is required.
   * 
   * @return The default item for the infType.
   *
   */
  public String getDefaultItem(String infType) throws AppException,
      InformationalException;

  /**
   * Returns the name of the parent code table for a given code table.
   * 
   * @param infType
   *            The infType for which the parent code table name is required.
   * 
   * @return The name of the parent code table.
   */
  public String getParentCodeTable(String infType) throws AppException,
      InformationalException;

  /**
   * Returns the name of the child code table for a given code table.
   * 
   * @param infType
   *            The infType for which the child code table name is required.
   * 
   * @return The name of the child code table.
   */
  public String getChildCodeTable(String infType) throws AppException,
      InformationalException;

  /**
   * Returns the parent code for a specified code in a code table.
   * 
   * @param infType The code table concerned.
   * @param code
   *            The code whose parent is required.
   * 
   * @return The parent code.
   */
  public String getParentCode(String infType, String code)
      throws AppException, InformationalException;

  /**
   * Determines whether a given code table is hierarchical.
   * 
   * @param infType
   *            The infType concerned.
   * 
   * @return <code>true</code> if the code table is hierarchical,
   *         <code>false</code> otherwise.
   */
  public boolean isHierarchy(String infType) throws AppException,
      InformationalException;

  /**
   * Retrieves all the codes in a specified code table infType for a given
   * locale.
   * 
   * @param infType The code table concerned.
   * @param locale The locale for which the codes are required.
   * 
   * @return The list of codes.
   */
  public String[] getAllCodes(String infType, String locale)
      throws AppException, InformationalException;

  /**
   * Retrieves all the distinct codes in a specified code table infType for all
   * locales.
   * 
   * @param infType The code table concerned.
   * 
   * @return The list of codes.
   */
  public StringList getDistinctCodesForAllLocales(String infType)
      throws AppException, InformationalException;

  /**
   * Gets the number of codes for a specified infType in a specified locale.
   * 
   * @param infType The code table concerned.
   * @param locale The locale for which the number of codes required.
   * 
   * @return The number of codes.
   */
  public int getNumberOfCodes(String infType, String locale)
      throws AppException, InformationalException;

  /**
   * Gets the number of distinct codes for a specified infType.
   * 
   * @param infType The code table concerned.
   * 
   * @return The number of codes.
   */
  public int getNumberOfDistinctCodes(String infType) throws AppException,
      InformationalException;

  /**
   * Adds a new code table item based on supplied values.
   * 
   * @param infType
   *            Specifies the infType of the new code table item.
   * @param code
   *            Specifies the new code table item.
   * @param locale
   *            Specifies the locale for the new item.
   * @param description
   *            Specifies the description for the new item and locale.
   * @param isEnabled
   *            Specifies the enabled status for the new code table item.
   * @param sortOrder
   *            Specifies the sort order for the new code table item.
   * @param parentCode
   *            Specifies the parent code for the new code table item.
   */
  public void addCodeTableItem(String infType, String code, String locale,
      String description, boolean isEnabled, int sortOrder,
      String parentCode) throws AppException, InformationalException;

  /**
   * Modifies the information held on an existing code table item.
   * 
   * @param infType
   *            Specifies the infType of the code table item to be modified.
   * @param code
   *            Specifies the code of the code table item to be modified.
   * @param locale
   *            Specifies the new locale to be used in the code table item.
   * @param description
   *            Specifies the new description to be used in the code table item.
   * @param isEnabled
   *            Specifies the new enabled status to be used in the code table
   *            item.
   * @param sortOrder
   *            Specifies the new sort order to be used in the code table item.
   * @param parentCode
   *            Specifies the new parent code to be used in the code table item.
   * @param priorSortOrder
   *            Specifies the previous sort order of the code table item.
   */
  public void modifyCodeTableItem(String infType, String code, String locale,
      String description, boolean isEnabled, int sortOrder,
      String parentCode, int priorSortOrder) throws AppException,
      InformationalException;

  /**
   * Deletes an existing code table item or a single locale based code table
   * item.
   * 
   * @param infType
   *            Specifies the infType of the code table item to be deleted.
   * @param code
   *            Specifies the code of the code table item to be deleted.
   * @param locale
   *            Specifies the locale of the code table item to be deleted.
   */
  public void deleteCodeTableItem(String infType, String code, String locale)
      throws AppException, InformationalException;

  /**
   * Builds a map of all the code table items for a locale.
   * 
   * @param infType
   *            The infType concerned.
   * @param locale
   *            The locale value for which the code table items need to be
   *            retrieved.
   * 
   * @return A LinkedHashMap object containing a combination of code (key) and
   *         item-description.
   */
  public LinkedHashMap<String, String> getAllItems(String infType, String locale)
      throws AppException, InformationalException;

  /** 
   * Builds a map of all the enabled code table items for a locale.
   * 
   * @param infType
   *            The infType concerned.
   * @param locale
   *            The locale for which enabled code table items need to
   *            be retrieved.
   */
  public LinkedHashMap<String, String> getAllEnabledItems(String infType, String locale)
      throws AppException, InformationalException;

  /**
   * Gets a map of code table views for a specified code table.
   * 
   * 
   * @param infType
   *           The name of the code table for which views should be returned.
   * 
   * @return A map of code table views for the specified code table.
   */
  public Map<String, ?> getAllViews(String infType)
      throws AppException, InformationalException;
}

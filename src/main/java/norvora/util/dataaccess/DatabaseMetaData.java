package norvora.util.dataaccess;

import norvora.util.resources.StringUtil;

/**
 * Stores information held about the database entity which will be operated on
 */
public class DatabaseMetaData {

  /**
   * auditing helper
   */
  private final AuditMappingsHelper auditMappingsHelper;

  /**
   * stereotype of the operation
   */
  private final String strStereotype;

  /**
   * entity table name
   */
  private final String tableName;

  /**
   * database operation name
   */
  private final String opName;

  /**
   * should the operation perform auditing
   */
  private final boolean performsAuditing;

  /**
   * should the entity use optimistic locking
   */
  private final boolean usesOptimisticLocking;

  /**
   * entity uses last updated field
   */
  private final boolean usesLastUpdatedField;

  /**
   * entity java order-by clause
   */
  private final String orderByClause;

  /**
   * entity java entity-search clause
   */
  private final String whereClause;

  /**
   * auto id field for the entity
   */
  private String autoIDField;

  /**
   * auto id key field for the entity
   */
  private String autoIDKeyField;

  /**
   * computed SQL statement
   */
  private String computedSql;

  /**
   * an alternate SQL statement
   */
  private String alternateSql;

  /**
   * class of the first argument to this operation
   */
  private Class<?> argOneClass;

  /**
   * class of the second argument to this operation
   */
  private Class<?> argTwoClass;

  /**
   * class of the operation result
   */
  private Class<?> resultClass;

  /**
   * Default constructor.
   *
   * @param rsltClass - dtls of the result
   * @param arg1 - arg 1
   * @param arg2 - arg 2
   * @param stereotype - stereotype
   * @param table - table name
   * @param opName - operation name
   * @param performAuditing - should the operation perform auditing?
   * @param auditMappingsHelper - audit mappings helper
   * @param useOptimisticLocking - does the entity use optimistic locking?
   */
  public DatabaseMetaData(Class<?> rsltClass, Class<?> arg1,
    Class<?> arg2, String stereotype, String table, String opName,
    boolean performAuditing, AuditMappingsHelper auditMappingsHelper,
    boolean useOptimisticLocking) {

    // Leaves order/where, the auto id fields and both SQL strings null, and turns last-updated
    // tracking off.
    this(rsltClass, arg1, arg2, stereotype, table, opName,
      performAuditing, auditMappingsHelper, useOptimisticLocking, null,
      null, null, null, false, null);
  }

  /**
   * Constructor for an entity that uses last updated fields.
   *
   * @param rsltClass - dtls of the result
   * @param arg1 - arg 1
   * @param arg2 - arg 2
   * @param stereotype - stereotype
   * @param table - table name
   * @param opName - operation name
   * @param performAuditing - should the operation perform auditing?
   * @param auditMappingsHelper - audit mappings helper
   * @param useOptimisticLocking - does the entity use optimistic locking?
   * @param useLastUpdatedField - does the entity use the
   * last updated fields?
   */
  public DatabaseMetaData(Class<?> rsltClass, Class<?> arg1, Class<?> arg2,
    String stereotype, String table, String opName,
    boolean performAuditing, AuditMappingsHelper auditMappingsHelper,
    boolean useOptimisticLocking, boolean useLastUpdatedField) {

    // Same as the default constructor except that useLastUpdatedField is passed through instead of
    // false.
    this(rsltClass, arg1, arg2, stereotype, table, opName,
      performAuditing, auditMappingsHelper, useOptimisticLocking, null,
      null, null, null, useLastUpdatedField, null);
  }

  /**
   * Constructor for a entity operation that also creates an auto id
   * and an auto id key field.
   *
   * @param rsltClass - dtls of the result
   * @param arg1 - arg 1
   * @param arg2 - arg 2
   * @param stereotype - stereotype
   * @param table - table name
   * @param opName - operation name
   * @param performAuditing - should the operation perform auditing?
   * @param auditMappingsHelper - audit mappings helper
   * @param useOptimisticLocking - does the entity use optimistic locking?
   * @param autoID - if this an auto assigning entity the name of the
   * column which is named as the primary key.
   * @param autoIDKey - if this an auto assigning entity the name of the
   * column that will be returned as the unique ID of the record created.
   * @param useLastUpdatedField - does the entity use the
   * last updated fields?
   */
  public DatabaseMetaData(Class<?> rsltClass, Class<?> arg1, Class<?> arg2,
    String stereotype, String table, String opName,
    boolean performAuditing, AuditMappingsHelper auditMappingsHelper,
    boolean useOptimisticLocking, String autoID, String autoIDKey,
    boolean useLastUpdatedField) {

    // An empty autoID or autoIDKey is dropped by the full constructor, so the matching getter
    // returns null, not an empty string.
    this(rsltClass, arg1, arg2, stereotype, table, opName,
      performAuditing, auditMappingsHelper, useOptimisticLocking, null,
      null, autoID, autoIDKey, useLastUpdatedField, null);
  }

  /**
   * Constructor for search operations.
   *
   * @param rsltClass - dtls of the result
   * @param arg1 - arg 1
   * @param arg2 - arg 2
   * @param stereotype - stereotype
   * @param table - table name
   * @param opName - operation name
   * @param performAuditing - should the operation perform auditing?
   * @param order - the search order string
   * @param where - the search where string
   */
  public DatabaseMetaData(Class<?> rsltClass, Class<?> arg1, Class<?> arg2,
    String stereotype, String table, String opName,
    boolean performAuditing, String order, String where) {

    // Search operations get no audit mappings helper and always have optimistic locking and
    // last-updated tracking turned off.
    this(rsltClass, arg1, arg2, stereotype, table, opName,
      performAuditing, null, false, order, where, null, null, false,
      null);
  }

  /**
   * Constructor for dynamic SQL operations.
   *
   * @param rsltClass - dtls of the result
   * @param arg1 - arg 1
   * @param arg2 - arg 2
   * @param stereotype - stereotype
   * @param entityName - table name
   * @param opName - operation name
   * @param performAuditing - should the operation perform auditing?
   * @param generatedSQL - the generated sql
   */
  public DatabaseMetaData(Class<?> rsltClass, Class<?> arg1, Class<?> arg2,
    String stereotype, String entityName, String opName,
    boolean performAuditing, String generatedSQL) {

    // entityName is stored as the table name. generatedSQL becomes both the computed and the
    // alternate SQL.
    this(rsltClass, arg1, arg2, stereotype, entityName, opName,
      performAuditing, null, false, null, null, null, null, false,
      generatedSQL);
  }

  /**
   * Full constructor used by all the public constructors.
   *
   * @param rsltClass - dtls of the result.
   * @param argOneClass - arg 1
   * @param argTwoClass - arg 2
   * @param stereotype - stereotype
   * @param table - table name
   * @param opName - operation name
   * @param performAuditing - should the operation perform auditing?
   * @param auditMappingsHelper - audit mappings helper
   * @param useOptimisticLocking - does the entity use optimistic locking?
   * @param orderBy - the search order string
   * @param where - the search where string
   * @param autoID - if this an auto assigning entity the name of the
   * column which is named as the primary key.
   * @param autoIDKey - if this an auto assigning entity the name of the
   * column that will be returned as the unique ID of the record created.
   * @param useLastUpdatedField - does the entity use the
   * last updated fields?
   * @param sqlStatement - the sql statement
   */
  private DatabaseMetaData(Class<?> rsltClass, Class<?> argOneClass,
    Class<?> argTwoClass, String stereotype, String table, String opName,
    boolean performAuditing, AuditMappingsHelper auditMappingsHelper,
    boolean useOptimisticLocking, String orderBy, String where,
    String autoID, String autoIDKey, boolean useLastUpdatedField,
    String sqlStatement) {

    // All public constructors route here, so any new field must be set in this constructor and
    // passed by each of them.
    this.resultClass = rsltClass;
    this.argOneClass = argOneClass;
    this.argTwoClass = argTwoClass;
    this.strStereotype = stereotype;
    this.tableName = table;
    this.opName = opName;
    this.performsAuditing = performAuditing;
    this.auditMappingsHelper = auditMappingsHelper;
    this.usesOptimisticLocking = useOptimisticLocking;
    this.orderByClause = orderBy;
    this.whereClause = where;
    // The auto id fields are only assigned when StringUtil.isNullOrEmpty rejects the value;
    // otherwise they keep their default null.
    if (!StringUtil.isNullOrEmpty(autoID)) {
      this.autoIDField = autoID;
    }
    if (!StringUtil.isNullOrEmpty(autoIDKey)) {
      this.autoIDKeyField = autoIDKey;
    }
    this.usesLastUpdatedField = useLastUpdatedField;
    // Both SQL strings start as the same statement and only diverge through setComputedSql or
    // setAlternateSql.
    this.computedSql = sqlStatement;
    alternateSql = sqlStatement;
  }

  /**
   * Gets the audit metadata.
   *
   * @return <code>AuditMappingsHelper</code> the audit metadata.
   */
  final AuditMappingsHelper getAuditMappingsHelper() {

    return this.auditMappingsHelper;
  }

  /**
   * Gets the autoIDField value.
   *
   * @return String the autoIDField.
   */
  final String getAutoIDField() {

    return this.autoIDField;
  }

  /**
   * Gets the autoIDKeyField value.
   *
   * @return String the autoIDKeyField.
   */
  final String getAutoIDKeyField() {

    return this.autoIDKeyField;
  }

  /**
   * Gets the alternateSql value.
   *
   * @return String the alternateSql.
   */
  final String getAlternateSql() {

    return this.alternateSql;
  }

  /**
   * Gets the computedSql value.
   *
   * @return String the computedSql.
   */
  final String getComputedSql() {

    return this.computedSql;
  }

  /**
   * Gets the opName value.
   *
   * @return String the opName.
   */
  final String getOpName() {

    return this.opName;
  }

  /**
   * Gets the orderByClause value.
   *
   * @return String the orderByClause.
   */
  final String getOrderByClause() {

    return this.orderByClause;
  }

  /**
   * Gets the performsAuditing value.
   *
   * @return boolean the performsAuditing.
   */
  final boolean isPerformsAuditing() {

    return this.performsAuditing;
  }

  /**
   * Gets the strStereotype value.
   *
   * @return String the strStereotype.
   */
  final String getStrStereotype() {

    return this.strStereotype;
  }

  /**
   * Gets the tableName value.
   *
   * @return String the tableName.
   */
  final String getTableName() {

    return this.tableName;
  }

  /**
   * Gets the usesLastUpdatedField value.
   *
   * @return boolean the usesLastUpdatedField.
   */
  final boolean isUsesLastUpdatedField() {

    return this.usesLastUpdatedField;
  }

  /**
   * Gets the usesOptimisticLocking value.
   *
   * @return boolean the usesOptimisticLocking.
   */
  final boolean isUsesOptimisticLocking() {

    return this.usesOptimisticLocking;
  }

  /**
   * Gets the whereClause value.
   *
   * @return String the whereClause.
   */
  final String getWhereClause() {

    return this.whereClause;
  }

  /**
   * Sets the computedSql value.
   *
   * @param computedSql The computedSql to set.
   */
  final void setComputedSql(String computedSql) {

    // Replaces only computedSql; alternateSql keeps whatever it held before.
    this.computedSql = computedSql;
  }

  /**
   * Sets the alternateSql value.
   *
   * @param alternateSql The alternateSql to set.
   */
  final void setAlternateSql(String alternateSql) {

    this.alternateSql = alternateSql;
  }

  /**
   * Gets the argOneClass value.
   *
   * @return Class the argOneClass.
   */
  final Class<?> getArgOneClass() {

    return this.argOneClass;
  }

  /**
   * Gets the argTwoClass value.
   *
   * @return Class the argTwoClass.
   */
  final Class<?> getArgTwoClass() {

    return this.argTwoClass;
  }

  /**
   * Gets the resultClass value.
   *
   * @return Class the resultClass.
   */
  final Class<?> getResultClass() {

    return this.resultClass;
  }

  /**
   * Sets the argOneClass value.
   *
   * @param argOneClass The argOneClass to set.
   */
  final void setArgOneClass(Class<?> argOneClass) {

    // The argument and result classes are not final, so they can be replaced after construction,
    // unlike the rest of the metadata.
    this.argOneClass = argOneClass;
  }

  /**
   * Sets the argTwoClass value.
   *
   * @param argTwoClass The argTwoClass to set.
   */
  final void setArgTwoClass(Class<?> argTwoClass) {

    this.argTwoClass = argTwoClass;
  }

  /**
   * Sets the resultClass value.
   *
   * @param resultClass The resultClass to set.
   */
  final void setResultClass(Class<?> resultClass) {

    this.resultClass = resultClass;
  }
}

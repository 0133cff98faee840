package norvora.util.dataaccess;

import norvora.util.audit.AuditLogInterface;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.resources.TraceLogger;
import norvora.util.transaction.Resources;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Logger;

/**
 * <p>
 * DatabaseCallDescriptor is an abstract class representing a generic database
 * access call. Each call descriptor records preparsed SQL statements according
 * to whether the operation is a data modification or a data query. For data
 * modification statements, mappings are established from the fields of the
 * input values to the positional parameters of the PreparedStatement at
 * runtime. For data query statements, the mappings are from the ResultSet to
 * the fields of the return value.
 */
public abstract class DatabaseCallDescriptor {

  /* Stereotypes recognised in a call descriptor definition. */

  // Case where the stereotype is unset
  private static final int kIllegal = -1;
  // Insert stereotypes
  private static final int kInsert = 0;
  private static final int kNsInsert = 1;
  // Modify stereotypes
  private static final int kModify = 2;
  private static final int kNsModify = 3;
  private static final int kNkModify = 4;
  // Remove stereotypes
  private static final int kRemove = 5;
  private static final int kNsRemove = 6;
  private static final int kNkRemove = 7;
  // Singleton read stereotypes
  private static final int kRead = 8;
  private static final int kNsRead = 9;
  private static final int kNkRead = 10;
  // Multiple read stereotypes
  private static final int kReadmulti = 11;
  private static final int kNsReadmulti = 12;
  private static final int kNkReadmulti = 13;
  // Non-standard multi select
  private static final int kNsMulti = 14;
  // Non-standard statement
  private static final int kNs = 15;
  // Batch insert stereotype.
  private static final int kBatchInsert = 16;
  // Batch modify stereotype.
  private static final int kBatchModify = 17;

  // NOTE: If a new stereotype is defined, then the tables below must be
  // extended.

  /**
   * Flag to indicate whether initialisation is deferred; when not set, the
   * descriptor is initialised during construction.
   */
  private static final boolean kUseLazyinitialization = false;

  /** Last Written. */
  private static final String kLastWritten = "lastWritten";

  // The possible values of stereotype
  @SuppressWarnings("unused")
  private static String[] stStereotypes = { "insert", "nsinsert", "modify",
      "nsmodify", "nkmodify", "remove", "nsremove", "nkremove", "read",
      "nsread", "nkread", "readmulti", "nsreadmulti", "nkreadmulti", "nsmulti",
      "ns", "batchinsert", "batchmodify" };

  // whether this operation modifies data or not
  @SuppressWarnings("unused")
  private static boolean[] stIsModifyFlags = { false, false, true, true, true,
      false, false, false, false, false, false, false, false, false, false,
      false, false, true };

  // Whether this operation inserts data or not
  @SuppressWarnings("unused")
  private static boolean[] stIsInsertFlags = { true, true, false, false, false,
      false, false, false, false, false, false, false, false, false, false,
      false, true, false };

  /**
   * The metadata object
   */
  private final DatabaseMetaData metaData;

  /**
   * Variables to hold audit mapping fields. auditMappingsSource holds the
   * fields of the audit mappings class. auditMappingsTarget holds the
   * corresponding fields of arg1 that exist on it.
   */
  private Field[] auditMappingsSource;
  private Field[] auditMappingsTarget;

  /**
   * The entity fields that corresponds to the fields of the AuditMappings
   * Helper
   */
  private String[] auditMappingsEntityTarget;

  /**
   * Flag to indicate whether argOne and argTwo should be swapped (if
   * stereotype is modify OR if stereotype=ns with an update statement)
   */
  private boolean shouldSwapArguments;

  /**
   * The version number field from Arg1 (only set if optimistic locking is
   * enabled)
   */
  private Field versionNumberField;

  /**
   * The autoID field from Arg1
   */
  private Field autoIDDescriptorField;

  /**
   * Flag indicating if this call descriptor has been initialised. This is set
   * in the construct() routine.
   */
  private boolean isinitialized;

  /**
   * List of fields in 2nd key which should be _excluded_ from the modify SET
   * clause. This is typically just a list of the PK fields (1 unless we have a
   * compound PK). We need to get these so that we have the option to SET (list)
   * and WHERE (pk lookup) them separately.
   */
  private final List<String> excludedPrimaryKeyFields = new ArrayList<String>();

  /**
   * Represents the kind of operation performed:
   *
   * kInsert, kModify, kRemove, kRead, kReadmulti
   *
   */
  private int stereotype;

  /**
   * The SELECT ... FOR UPDATE text for singleton reads
   */
  private String stringSQLForUpdate;

  /**
   * SQL to re-read the modify version (only holds a value once the SQL has
   * been generated).
   */
  private String stringSQLForReRead;

  /**
   * Boolean indicating if the flag is a query
   */
  private boolean isQuery;

  /**
   * The number of actual arguments passed in, used to validate place-holders
   */
  private final int numInputArgs;

  /**
   * Holds the extracted field descriptors for arg one and two. This array
   * looks like: [Arg1_1, Arg1_2, .. Arg1_n, Arg2_1, Arg2_2, .. Arg2_m] The
   * number of Arg1 fields is layed out in the variable 'numberObjOneFields'
   */
  private FieldDescriptor[] inObjectFields;
  /**
   * Indicates whether or not this descriptor is an insert operation.
   */
  private boolean isInsert;

  /**
   * Indicates whether or not this descriptor is a modify operation.
   */
  private boolean isModify;

  /**
   * Number of existing Arg1 fields in inObjectFields (see entry above)
   */
  private int numberObjOneFields;

  /**
   * Holds the field descriptors for the result
   */
  private FieldDescriptor[] outObjectFields;

  /**
   * isSingleton true if this descriptor represents a singleton operation
   */
  private boolean isSingleton;

  /**
   * Internal representation of a field to be dynamically read/retrieved.
   */
  static class FieldDescriptor {

    /** Field. */
    public Field field;

    /** Mapper. */
    public ColumnMapper mapper;
  }

  /**
   * Constructs the call descriptor. Data fields are extracted from the
   * associated metadata descriptor. SQL statements are created according to the
   * stereotype of the operation.
   *
   * @param metaData
   *          The metadata describing the call.
   * @throws AppRuntimeException
   */

  protected DatabaseCallDescriptor(final DatabaseMetaData metaData) {

    this.metaData = metaData;
    // Counted from the caller's classes before any swap: a second class counts as two arguments
    // even without a first.
    if (metaData.getArgTwoClass() != null)
      numInputArgs = 2;
    else if (metaData.getArgOneClass() != null)
      numInputArgs = 1;
    else
      numInputArgs = 0;
    // With lazy initialisation off, the whole set-up runs during construction, and init()
    // afterwards returns at once.
    construct();
  }

  /**
   * @return the actual result class
   */
  Class<?> getResultClass() {

    return metaData.getResultClass();
  }

  /**
   * @return the operation type
   */
  protected AuditLogInterface.OperationType operationType() {

    // Checked in this order. Anything that is not an insert, modify or query reports kDelete,
    // including remove and ns statements that are not selects.
    if (isInsert)
      return AuditLogInterface.OperationType.kCreate;
    else if (isModify)
      return AuditLogInterface.OperationType.kUpdate;
    else if (isQuery)
      return AuditLogInterface.OperationType.kRead;
    return AuditLogInterface.OperationType.kDelete;
  }

  /**
   * @return the name of the entity that this DAO represents
   */
  final String getEntityName() {

    return metaData.getTableName();
  }

  /**
   * @return the name of the operation being executed
   */
  final String getOpName() {

    return metaData.getOpName();
  }

  /**
   * @return true if the associated operation performs auditing
   */
  boolean performsAuditing() {

    return metaData.isPerformsAuditing();
  }

  /**
   * @return the stereotype of the operation
   */
  @SuppressWarnings("unused")
  String getStereotype() {

    return metaData.getStrStereotype();
  }

  /**
   * Indicates whether this operation uses audit fields.
   *
   * @return <code>true</code> if this operation uses audit fields,
   * <code>false</code> otherwise.
   */
  boolean usesAuditFields() {

    return metaData.getAuditMappingsHelper() != null;
  }

  /**
   * Whether this operation uses optimistic locking or not.
   *
   * @return <code>true</code> if this operation uses optimistic locking,
   * <code>false</code> otherwise.
   */
  boolean usesOptimisticLocking() {

    return metaData.isUsesOptimisticLocking();
  }

  /**
   * Whether this operation uses the lastUpdated Field or not.
   *
   * @return <code>true</code> if this operation uses lastUpdated Field,
   * <code>false</code> otherwise.
   */
  boolean usesLastUpdatedField() {

    return metaData.isUsesLastUpdatedField();
  }

  /**
   * Return the auto ID key field name.
   *
   * @return the case sensitive auto ID key name field, or <code>null</code>
   * if none is defined.
   */
  protected String getAutoIDKeyField() {

    return metaData.getAutoIDKeyField();
  }

  /**
   * @return the 'computed' SQL text
   */
  String getComputedSQL() {

    return metaData.getComputedSql();
  }

  /**
   * @return the 'alternate' SQL text
   */
  String getAlternateSQL() {

    return metaData.getAlternateSql();
  }

  /**
   * @return the excludedPrimaryKeyFields
   */
  List<String> getExcludedPrimaryKeyFields() {

    return excludedPrimaryKeyFields;
  }

  /**
   * @return the SQL text for the select-for-update statement
   */
  String getStringSQLForUpdate() {

    return stringSQLForUpdate;
  }

  /**
   * @return the SQL text for the re-read statement
   */
  String getStringSQLForReRead() {

    return stringSQLForReRead;
  }

  /**
   * @return true if the operation is a query only
   */
  boolean isQuery() {

    return isQuery;
  }

  /**
   * @return true if the operation is an insert
   */
  boolean isInsert() {

    return isInsert;
  }

  /**
   * @return true if the operation is a modify
   */
  boolean isModify() {

    return isModify;
  }

  /**
   * Returns whether the stereotype is a kNs or not.
   *
   * @return <code>true</code> if this operation uses kNs stereotype,
   * <code>false</code> otherwise.
   */
  boolean isNsStereotype() {

    // Check to see if statement should be a kns statement.
    if (stereotype == kNs) {
      return true;
    }
    return false;
  }

  /**
   * @return the audit mapping helper class for this database call descriptor,
   * <code>null</code> if not defined.
   */
  AuditMappingsHelper getAuditMappingsHelper() {

    return metaData.getAuditMappingsHelper();
  }

  /**
   * @return the audit mappings source fields
   */
  Field[] getAuditMappingsSource() {

    return auditMappingsSource;
  }

  /**
   * @return the audit mappings target fields
   */
  Field[] getAuditMappingsTarget() {

    return auditMappingsTarget;
  }

  /**
   * @return the entity target SQL-Field(s) of the AuditMapping Fields.
   */
  String[] getAuditMappingsEntityTarget() {

    return auditMappingsEntityTarget;
  }

  /**
   * @return the inObjectFields
   */
  FieldDescriptor[] getInObjectFields() {

    return inObjectFields;
  }

  /**
   * @return the inObjectFields for one field
   */
  FieldDescriptor getInObjectFields(int index) {

    return inObjectFields[index];
  }

  /**
   * @return the numberObjOneFields
   */
  int getNumberObjOneFields() {

    return numberObjOneFields;
  }

  /**
   * @return the outObjectFields
   */
  FieldDescriptor[] getOutObjectFields() {

    return outObjectFields;
  }

  /**
   * @return the outObjectFields
   */
  FieldDescriptor getOutObjectFields(int index) {

    return outObjectFields[index];
  }

  /**
   * @return the isSingleton
   */
  boolean isSingleton() {

    return isSingleton;
  }

  /**
   * Returns the version number field.
   *
   * @return version number field.
   */
  Field getVersionNumberField() {

    return versionNumberField;
  }

  /**
   * @return the autoIDDescriptorField
   */
  Field getAutoIdDescriptorField() {

    return autoIDDescriptorField;
  }

  /**
   * Appends the where clause to the input statement buffer. Without a
   * handcrafted where clause, the clause is built from the fields of the key
   * class.
   *
   * @param stmtBuf
   *          The target statement buffer.
   * @param key
   *          The key class.
   */
  private void appendWhereClause(final StringBuffer stmtBuf, final Class<?> key) {

    if (StringUtil.isNullOrEmpty(metaData.getWhereClause())) {
      // Nothing about handcrafted versions here
      if (key != null) {
        stmtBuf.append(" WHERE ");
        classToWhereList(stmtBuf, key);
      }
      return;
    }
    // Otherwise, a handcrafted where clause
    switch (stereotype) {
      // Only the multi-read stereotypes use a handcrafted WHERE clause here. For any other
      // stereotype a non-empty clause leaves the buffer unchanged.
      case kReadmulti:
      case kNsReadmulti:
      case kNkReadmulti:
        stmtBuf.append(" WHERE");
        final Class<?> tmpResultClass = metaData.getResultClass();
        // With the result class cleared, any place-holder inside an INTO clause of the WHERE text
        // finds no class and fails. Restoring the class afterwards leaves later steps unaffected.
        metaData.setResultClass(null);

        final Field[] newKeyRefs = processHandcraftedSql(
            metaData.getWhereClause(), stmtBuf);

        metaData.setResultClass(tmpResultClass);
        // The place-holder fields replace the descriptors built by reflect(). Only these fields
        // are bound, all counted as Arg1 and kept in order of appearance.
        numberObjOneFields = newKeyRefs.length;
        inObjectFields = new FieldDescriptor[numberObjOneFields];
        for (int i = 0; i < inObjectFields.length; i++) {
          inObjectFields[i] = new FieldDescriptor();
          inObjectFields[i].field = newKeyRefs[i];
        }
        break;

    }

  }

  /**
   * Inspects the metadata, builds the field descriptors and creates the SQL
   * statements. Each SQL statement is stored in a member variable and reused
   * for other calls.
   *
   * @throws AppRuntimeException
   */
  private synchronized void construct() throws AppRuntimeException {

    // If class is already populated, leave
    if (isinitialized) {
      return;
    }

    // init() tests isinitialized outside the lock; this synchronised method repeats the test under
    // it.
    if (!kUseLazyinitialization) {
      // The order matters. stereotypeToInt() sets the flags and swaps the classes that every later
      // step reads. reflect() fills excludedPrimaryKeyFields, which the SET list uses.
      // setupAuditMappingFields() fills auditMappingsEntityTarget, which the INSERT and UPDATE
      // text uses. stereotypeToSql() may replace the input descriptors for handcrafted SQL.
      // setupMappings() must run last, once both descriptor arrays exist.
      stereotypeToInt();
      reflect();
      setupAuditMappingFields();
      stereotypeToSql();
      setupMappings();
      isinitialized = true;
    }

  }

  /**
   * Convert the stereotype string to the associated integer value.
   */
  private void stereotypeToInt() {

    // Find out stereotype of call
    stereotype = kIllegal;
    // The index into stStereotypes is the stereotype code, and stIsModifyFlags and stIsInsertFlags
    // use the same index. The three tables and the k constants must stay in the same order. An
    // unknown name leaves kIllegal, which stereotypeToSql() rejects.
    for (int i = 0; i < stStereotypes.length; i++) {
      if (stStereotypes[i].equals(metaData.getStrStereotype())) {
        stereotype = i;
        isModify = stIsModifyFlags[i];
        isInsert = stIsInsertFlags[i];
        break;
      }
    }
    /*
     * The arguments are swapped if the stereotype is modify OR if
     * stereotype=ns and this is an update statement with two arguments.
     */
    shouldSwapArguments = (stereotype == kModify) || (stereotype == kNsModify)
        || stereotype == kBatchModify;
    /**
     * Check to see if statement should be a kns statement.
     */
    if (stereotype == kNs) {
      // Only the first word of the handcrafted text decides the kind: "select count(*) from t"
      // gives "select", and text with no space is compared whole. At this point getComputedSql()
      // still holds the handcrafted text, which stereotypeToSql() later overwrites with the parsed
      // form.
      String tmpSqlStmt = metaData.getComputedSql().trim();

      int pos = tmpSqlStmt.indexOf(' ');
      if (pos > -1) {
        tmpSqlStmt = tmpSqlStmt.substring(0, pos);
      }

      if (tmpSqlStmt.equalsIgnoreCase("select")) {
        isQuery = true;
        isSingleton = true;
      } else if ((tmpSqlStmt.equalsIgnoreCase("update") && (numInputArgs == 2))) {
        // isModify stays false for an ns update; only the argument order changes.
        shouldSwapArguments = true;

      }
    }

    /**
     * Swap the argument classes (if required).
     */
    if (this.shouldSwapArgs()) {
      // Swapping here, before reflect(), setupAuditMappingFields() and stereotypeToSql(), means
      // every later step sees Arg1 as the value class and Arg2 as the key class. For modify, the
      // caller's second argument therefore supplies the SET values and the first supplies the
      // WHERE key. The swap is written back into metaData, so a second descriptor built on the
      // same metadata would swap the classes back.
      final Class<?> tmp = metaData.getArgOneClass();
      metaData.setArgOneClass(metaData.getArgTwoClass());
      metaData.setArgTwoClass(tmp);
    }

    // if optimistic locking then setup the result to the old value class
    if (isModify && metaData.isUsesOptimisticLocking()) {
      // The re-read selects into the value class. The result class therefore becomes Arg1, already
      // swapped, before reflect() builds the output descriptors.
      metaData.setResultClass(metaData.getArgOneClass());
    }
  }

  /**
   * Translate the stereotype to a syntactic SQL statement.
   *
   * NOTE: This method assumes that stereotypeToInt() was called first.
   *
   * @throws AppRuntimeException
   */
  private void stereotypeToSql() throws AppRuntimeException {

    final int kBufSize = 1024;
    final StringBuffer stmtBuf = new StringBuffer(kBufSize);

    // Construct sql statement
    switch (stereotype) {

      // An insert
      case kInsert:
      case kNsInsert:
      case kBatchInsert:

        stmtBuf.append("INSERT INTO ");
        stmtBuf.append(DatabaseShortname.shorten(metaData.getTableName()));
        stmtBuf.append(" (");
        classToColList(stmtBuf, metaData.getArgOneClass());
        if (metaData.isUsesLastUpdatedField()) {
          stmtBuf.append(", " + kLastWritten);
        }
        // If we are not in a kInsert we populate auditMappings
        if (stereotype != kInsert && auditMappingsEntityTarget != null) {
          for (int i = 0; i < auditMappingsEntityTarget.length; i++) {
            stmtBuf.append(", " + auditMappingsEntityTarget[i]);
          }
        }
        stmtBuf.append(") VALUES (");
        classToPhList(stmtBuf, metaData.getArgOneClass());

        if (metaData.isUsesLastUpdatedField()) {
          stmtBuf.append(", ?");
        }
        // If we are not in a kInsert we populate auditMappings
        if (stereotype != kInsert && auditMappingsEntityTarget != null) {
          for (int i = 0; i < auditMappingsEntityTarget.length; i++) {
            stmtBuf.append(", ?");
          }
        }
        stmtBuf.append(")");
        break;

      // a modify
      case kModify:
      case kNsModify:
      case kNkModify:
      case kBatchModify:
        stmtBuf.append("UPDATE ");
        stmtBuf.append(DatabaseShortname.shorten(metaData.getTableName()));
        stmtBuf.append(" SET ");
        /*
         * The alternate version of the statement leaves the primary key fields
         * out of the SET clause.
         */
        final StringBuffer alternateBuf = new StringBuffer(kBufSize);
        // The alternate statement starts with the same "UPDATE table SET " prefix and diverges in
        // classToSetList().
        alternateBuf.append(stmtBuf);
        /*
         * We need to be able to conditionally change the buffer on which we
         * append, so pass both buffers into this method.
         */
        classToSetList(stmtBuf, alternateBuf, metaData.getArgOneClass());
        // Parameter order for the UPDATE is the SET fields, then lastWritten, then the audit
        // entity columns, then the WHERE fields. The binding code must follow the same order.
        if (metaData.isUsesLastUpdatedField()) {
          stmtBuf.append(", " + kLastWritten + " = ? ");
          alternateBuf.append(", " + kLastWritten + " = ? ");
        }

        // Only nsmodify and batchmodify populate auditMappings
        if (stereotype == kNsModify || stereotype == kBatchModify) {

          if (auditMappingsEntityTarget != null) {
            for (int i = 0; i < auditMappingsEntityTarget.length; i++) {
              stmtBuf
                  .append(", " + auditMappingsEntityTarget[i] + " = ? ");
              alternateBuf.append(", "
                  + auditMappingsEntityTarget[i] + " = ? ");
            }
          }
        }

        appendWhereClause(stmtBuf, metaData.getArgTwoClass());
        appendWhereClause(alternateBuf, metaData.getArgTwoClass());

        metaData.setAlternateSql(alternateBuf.toString().trim());

        // Only one trailing ';' is removed, after trimming.
        if (metaData.getAlternateSql().endsWith(";")) {
          metaData.setAlternateSql(metaData.getAlternateSql().substring(0,
              metaData.getAlternateSql().length() - 1));
        }

        // if we are using optimistic locking then we need a re-read statement
        if (metaData.isUsesOptimisticLocking()) {
          final StringBuffer rereadBuf = new StringBuffer();

          // Set the SQL text up
          rereadBuf.append("SELECT ");
          // With auditing, the re-read returns all value columns; otherwise it returns only
          // VERSIONNO.
          if (metaData.isPerformsAuditing()) {
            classToColList(rereadBuf, metaData.getArgOneClass());
          } else {
            rereadBuf.append("VERSIONNO");
          }
          rereadBuf.append(" FROM ");
          rereadBuf.append(DatabaseShortname.shorten(metaData.getTableName()));
          appendWhereClause(rereadBuf, metaData.getArgTwoClass());
          rereadBuf.append(" FOR UPDATE");

          // DB2 z/OS only - currency locks
          if (Resources.runningAgainstDB2OnZOS()) {
            if (Resources.getDatabaseVersion() == 7) {
              rereadBuf.append(" WITH RS KEEP UPDATE LOCKS");
            } else {
              rereadBuf.append(" WITH RS USE AND KEEP UPDATE LOCKS");
            }
          }

          // The optional wait string goes after any lock clause, at the very end.
          rereadBuf.append(DatabaseFlavour.getOptionalWaitString());
          // SAVE REF TO SQL
          stringSQLForReRead = rereadBuf.toString();
        }
        break;

      // or a remove
      case kRemove:
      case kNsRemove:
      case kNkRemove:
        stmtBuf.append("DELETE FROM ");
        stmtBuf.append(DatabaseShortname.shorten(metaData.getTableName()));
        appendWhereClause(stmtBuf, metaData.getArgOneClass());
        break;

      // or a read
      case kRead:
      case kNsRead:
      case kNkRead:

      case kReadmulti:
      case kNsReadmulti:
      case kNkReadmulti:
        stmtBuf.append("SELECT ");
        classToColList(stmtBuf, metaData.getResultClass());
        stmtBuf.append(" FROM ");
        stmtBuf.append(DatabaseShortname.shorten(metaData.getTableName()));
        appendWhereClause(stmtBuf, metaData.getArgOneClass());
        if (stereotype == kReadmulti || stereotype == kNsReadmulti
            || stereotype == kNkReadmulti) {
          appendOrderByClause(stmtBuf, metaData.getArgOneClass());
        }

        // Every read is a query; isSingleton is set only for the single-row reads below. An ns
        // select set both flags earlier, in stereotypeToInt().
        isQuery = true;
        // Choose the correct isQuery setting
        switch (stereotype) {
          case kRead:
          case kNsRead:
          case kNkRead:
            isSingleton = true;
            /*
             * Set up the stringSQLForUpdate (the stmt is already set up, just
             * append select-for-update)
             */
            stringSQLForUpdate = stmtBuf.toString() + " FOR UPDATE";

            // DB2 z/OS only - currency locks
            if (Resources.runningAgainstDB2OnZOS()) {
              if (Resources.getDatabaseVersion() == 7) {
                stringSQLForUpdate += " WITH RS KEEP UPDATE LOCKS";
              } else {
                stringSQLForUpdate += " WITH RS USE AND KEEP UPDATE LOCKS";
              }
            }
            stringSQLForUpdate += DatabaseFlavour.getOptionalWaitString();
            break;

          // Other cases do nothing - they are not singleton selects
          default:
            break;
        }
        break;

      // or a non-standard multi select
      case kNsMulti:
        isQuery = true;

        // reflect() returned early for nsmulti and ns, so the descriptors come from the
        // place-holders in the parsed text. nsmulti is a query but never a singleton.
        reflect(processHandcraftedSql(metaData.getComputedSql(), stmtBuf));
        break;

      // or a non-standard simple [insert,update,delete] statement
      case kNs:
        reflect(processHandcraftedSql(metaData.getComputedSql(), stmtBuf));
        break;

      // Reached for kIllegal, that is, a stereotype string not found in stStereotypes.
      default:
        final AppRuntimeException e = new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_UNIMPLEMENTED_STEREOTYPE);
        e.getAppException().arg(metaData.getStrStereotype());
        throw new AppRuntimeException(e);
    }

    // Store the statement
    metaData.setComputedSql(stmtBuf.toString().trim());
    if (metaData.getComputedSql().endsWith(";")) {
      metaData.setComputedSql(metaData.getComputedSql().substring(0,
          metaData.getComputedSql().length() - 1));
    }

  }

  /**
   * Appends the ORDER BY clause to the specified statement buffer.
   *
   * @param stmtBuf
   *          The target buffer.
   * @param key
   *          The key class.
   */
  private void appendOrderByClause(final StringBuffer stmtBuf,
      @SuppressWarnings("unused") final Class<?> key) {

    // An empty or missing ORDER BY override adds nothing.
    if (StringUtil.isNullOrEmpty(metaData.getOrderByClause())) {
      return;
    }

    stmtBuf.append(" ORDER BY ");
    if (DatabaseShortname.isUseShortNames()) {
      // Delimiters are returned as tokens, so spaces and commas are copied through while each word
      // is shortened. For example, "name desc, id" yields "name", " ", "desc", ",", " ", "id".
      final StringTokenizer st = new StringTokenizer(
          metaData.getOrderByClause(), " ,", true);

      while (st.hasMoreTokens()) {
        final String currentToken = st.nextToken();
        stmtBuf.append(DatabaseShortname.shorten(currentToken));
      }
    } else
      stmtBuf.append(metaData.getOrderByClause());
  }

  /**
   * Parses a hand crafted SQL statement into the statement buffer, shortening
   * identifiers and replacing each place-holder with a '?' parameter marker.
   * Place-holders inside an "INTO" clause are resolved but not written.
   *
   * @param sqlStatement
   *          The handcrafted SQL text buffer
   * @param stmtBuf
   *          An empty buffer that can be used to formulate a formatted
   * SQL statement.
   * @return Array of fields referenced by the place-holders, in order of
   * appearance.
   */
  @SuppressWarnings("fallthrough")
  private Field[] processHandcraftedSql(final String sqlStatement,
      final StringBuffer stmtBuf) {

    Field mostRecentField = null;
    final ArrayList<Field> f = new ArrayList<Field>();

    boolean intoClause = false;
    if (sqlStatement != null) {

      final StringReader sr = new StringReader(sqlStatement);
      final StreamTokenizer st = new StreamTokenizer(sr);
      // treat digits as word characters rather than parsing them as numbers,
      // and make '.' and '-' ordinary
      st.ordinaryChars('0', '9');
      st.ordinaryChar('.');
      st.ordinaryChar('-');
      // By default StreamTokenizer parses digits, '.' and '-' as numbers. After these calls digits
      // are word characters, so ":2.amount" and "col1" stay single word tokens, and '-' comes back
      // as a single-character token.
      st.wordChars('0', '9');
      // add more chars to the word chars table so that qualified names and
      // place-holders stay single tokens.
      st.wordChars('.', '.');
      st.wordChars(':', ':');
      st.wordChars('_', '_');
      // By default '/' is a comment character. As a word character it is read as part of a word
      // instead of starting a comment.
      st.wordChars('/', '/');

      int ttypePrevious = 0;
      int ttype = 0;
      String svalPrevious = "";

      try {
        ttype = st.nextToken();
      } catch (final IOException e) {
      }
      while (ttype != StreamTokenizer.TT_EOF) {
        // check to see if the previous token was the 'x' in a hex
        // identifier
        final boolean isHexID = Resources.runningAgainstDB2OnZOS()
            && "x".equals(svalPrevious) && ttype == 39;

        // Two adjacent quoted tokens come from an escaped quote: 'it''s' is read as "it" then "s".
        // Writing them with no space between restores 'it''s'.
        final boolean isSingleQuoteEscape = ttypePrevious == 39 && ttype == 39;

        // No space is written before '=', '>' or '(', so "<=", ">=", "<>" and "COUNT(" stay
        // intact. No space is written between x and its quoted string on DB2 for z/OS, or between
        // the two parts of an escaped quote. Every other token gets a leading space, which the
        // trim in stereotypeToSql() removes.
        if (ttype != '=' && ttype != '>' && ttype != '(' && !isHexID
            && !isSingleQuoteEscape) {
          stmtBuf.append(" ");
        }

        switch (ttype) {
          // a string
          case StreamTokenizer.TT_WORD:
            // A place-holder is written as '?' unless it sits in an INTO clause, where it names a
            // result field and produces no marker. Both kinds go into the returned list, which
            // reflect(Field[]) later sorts by class.
            if (st.sval.charAt(0) == ':') {
              // it is a place-holder
              mostRecentField = processPlaceHolder(st.sval, !intoClause,
                  mostRecentField);
              f.add(mostRecentField);
              if (!intoClause)
                stmtBuf.append('?');
            } else {
              // the case where insert sneaks through
              final boolean isInsert = (ttypePrevious == StreamTokenizer.TT_WORD
                  && svalPrevious.equalsIgnoreCase("insert"));
              // detect an "into" clause that does not follow "insert". The
              // word "into" itself is not written.
              intoClause = !isInsert && st.sval.equalsIgnoreCase("INTO");
              // Every non-place-holder word resets intoClause, so "SELECT a INTO :x, :y FROM t"
              // ends the clause at FROM. "INSERT INTO" is written as is because "into" follows
              // "insert". The local isInsert is not the field of the same name.
              if (!intoClause) {
                stmtBuf.append(DatabaseShortname.shorten(st.sval));
              }

              // something like "insert" or a extended column name
              svalPrevious = st.sval;
            }

            break;

          // A numeric literal
          case StreamTokenizer.TT_NUMBER:
            intoClause = false;
            // convert the double value of the number to a string
            stmtBuf.append(String.valueOf(st.nval));
            break;

          // a literal, possibly containing spaces
          case '\'':
          case '"':
            intoClause = false;

            // preserve the literals delimiter
            stmtBuf.append((char) ttype);
            stmtBuf.append(st.sval);
            stmtBuf.append((char) ttype);
            break;

          // a comma does not end an into clause
          case ',':
            // Inside an INTO clause, the commas between place-holders are dropped along with the
            // place-holders.
            if (!intoClause) {
              stmtBuf.append((char) ttype);
            }
            break;

          // single character token - normally the part of an SQL
          // statement
          default:
            intoClause = false;
            stmtBuf.append((char) ttype);
            break;
        }

        ttypePrevious = ttype;
        try {
          ttype = st.nextToken();
        } catch (final IOException e) {
        }
      }
      sr.close();
    }

    // turn the ArrayList into an array of the proper size
    final Field[] result = new Field[f.size()];
    f.toArray(result);
    return result;
  }

  /**
   * Validates an SQL place-holder and resolves it to a field:
   * <ul>
   * <li>handles the optional explicit argument prefix (e.g. ":2.field").</li>
   * <li>checks the argument number against the number of input arguments and
   * the position of the place-holder.</li>
   * <li>looks up the field on the result, Arg1 or Arg2 class.</li>
   * </ul>
   *
   * @param inputPlaceHolder
   *          The place-holder to process.
   * @param isInputPlaceHolder
   *          A flag that indicates the position of the place-holder.
   * @param mostRecentField
   *          The most recently processed input field.
   * @return The input field.
   * @throws AppRuntimeException
   *           If the place-holder syntax is invalid, or the placeholder field
   * has not been specified in the associated class.
   */
  private Field processPlaceHolder(final String inputPlaceHolder,
      final boolean isInputPlaceHolder, final Field mostRecentField)
      throws AppRuntimeException {

    // drop the ':' character
    String placeHolder = inputPlaceHolder.substring(1);
    AppException placeHolderException = null;
    int placeArg = -1;

    // ensure that the place-holder is valid
    if (placeHolder.length() < 1) {
      placeHolderException = new AppException(
          INFRASTRUCTURE.RUN_ID_PLACEHOLDER);
      placeHolderException.arg(inputPlaceHolder);
      placeHolderException.arg(this.getEntityName());
      placeHolderException.arg(this.getOpName());

      throw new AppRuntimeException(placeHolderException);
    }

    // Optional explicit argument prefix, e.g. ":2.field"
    if (placeHolder.length() > 1 && placeHolder.charAt(1) == '.') {
      // Only a single-character prefix is recognised: ":2.amount" gives placeArg 2 and the name
      // "amount". A non-digit such as ":a.b" records an error that is thrown below, and the name
      // is still cut to what follows the dot.
      try {
        placeArg = Integer.parseInt(placeHolder.substring(0, 1));
      } catch (@SuppressWarnings("unused") final NumberFormatException e1) {
        // otherwise trying to parse and invalid argument, set
        // the exception
        placeHolderException = new AppException(
            INFRASTRUCTURE.RUN_ID_PLACEHOLDER);
      }
      placeHolder = placeHolder.substring(2);
    }
    /*
     * If required (based solely on the stereotype) the placeArg flag must also
     * be swapped.
     */
    if (this.shouldSwapArgs()) {
      // Prefixes are written in the caller's argument order. Because the classes were swapped, 1
      // and 2 are swapped too, so ":1.x" still names a field of the caller's first argument. Other
      // values, including -1 for no prefix, pass through unchanged.
      switch (placeArg) {
        case 1:
          placeArg = 2;
          break;
        case 2:
          placeArg = 1;
          break;
      }
    }

    // sanity-checks
    switch (placeArg) {
      /*
       * Without an explicit prefix, an input place-holder is only allowed when
       * there is a single input argument.
       */
      case -1:
        // Without a prefix and with two arguments, the argument that owns the field is ambiguous.
        // INTO place-holders need no prefix.
        if (isInputPlaceHolder && numInputArgs > 1) {
          placeHolderException = new AppException(
              INFRASTRUCTURE.RUN_ID_PLACEHOLDER);
        }
        break;
      /*
       * An explicit prefix is only allowed for input place-holders when there
       * are two input arguments.
       */
      case 1:
      case 2:
        if (!isInputPlaceHolder || numInputArgs < 2) {
          placeHolderException = new AppException(
              INFRASTRUCTURE.RUN_ID_PLACEHOLDER);
        }
        // An Arg1 place-holder may not follow an Arg2 place-holder.
        if ((mostRecentField != null)
            && (mostRecentField.getDeclaringClass()
                .equals(metaData.getArgTwoClass()))
            && (placeArg == 1)) {
          // inObjectFields holds all Arg1 descriptors before all Arg2 descriptors, and parameters
          // are bound in that order. The '?' markers in the text must therefore follow the same
          // order.
          placeHolderException = new AppException(
              INFRASTRUCTURE.RUN_ID_PLACEHOLDER);
        }
        // Arg2 cannot be used explicitly when the arg1 & arg2 class are the
        // same class.
        if (placeArg == 2) {
          // reflect(Field[]) sorts fields by declaring class and tests Arg1 before Arg2. When both
          // are the same class every field lands in Arg1, so an Arg2 reference could not be bound
          // separately.
          if (metaData.getArgOneClass() == metaData.getArgTwoClass()) {
            final AppException placeHolderLimitationException = new AppException(
                INFRASTRUCTURE.RUN_ID_PLACEHOLDER_CANT_USE_SECOND_PARAM);
            placeHolderLimitationException.arg(inputPlaceHolder);
            placeHolderLimitationException.arg(metaData.getComputedSql());
            throw new AppRuntimeException(placeHolderLimitationException);
          }
        }
        break;
      /*
       * Invalid argument number
       */
      default:
        placeHolderException = new AppException(
            INFRASTRUCTURE.RUN_ID_PLACEHOLDER);
        break;
    }

    // If an exception has been caught then release!
    if (placeHolderException != null) {
      placeHolderException.arg(inputPlaceHolder);
      placeHolderException.arg(this.getEntityName());
      placeHolderException.arg(this.getOpName());
      throw new AppRuntimeException(placeHolderException);
    }

    // process class reference
    if (placeArg == -1) {
      // With no prefix, an input place-holder resolves against Arg1 and an INTO place-holder
      // against the result class. Prefix 0 never gets here because the default case above rejects
      // it.
      placeArg = isInputPlaceHolder ? 1 : 0;
    }
    Class<?> argClass;
    argClass = (placeArg == 0) ? metaData.getResultClass()
        : ((placeArg == 1) ? metaData.getArgOneClass()
            : metaData.getArgTwoClass());

    // lookup field by name on class
    try {
      return (getField(argClass, placeHolder));
    } catch (@SuppressWarnings("unused") final NoSuchFieldException e) {
      placeHolderException = new AppException(
          INFRASTRUCTURE.RUN_ID_PLACEHOLDER);
      placeHolderException.arg(inputPlaceHolder);
      placeHolderException.arg(this.getEntityName());
      placeHolderException.arg(this.getOpName());

      throw new AppRuntimeException(placeHolderException);
    }
  }

  /**
   * Scan through all fields and display non-excluded fields in a comma
   * separated list.
   *
   * @param sqlStatement
   *          The SQL statement
   * @param colList
   *          The collection to iterate through.
   */
  private void classToColList(final StringBuffer sqlStatement,
      final Class<?> colList) {

    classToList(sqlStatement, colList, ",", "");
  }

  /**
   * Adds the collection to the buffer. The main separator is specified by the
   * variable <code>mainSep</code>. The additional separator is appended after
   * each field name.
   *
   * @param sqlStatement
   *          The SQL statement.
   * @param colList
   *          The list to process.
   * @param mainSep
   *          the separation between fields.
   * @param addSep
   *          the text appended after each field name.
   */
  private void classToList(final StringBuffer sqlStatement,
      final Class<?> colList, final String mainSep, final String addSep) {

    // Column order follows getFields(), as do the '?' markers in classToPhList() and the
    // descriptors in reflect(). All three apply the same exclusion test, so columns, markers and
    // bound values line up.
    final Field[] f = colList.getFields();
    boolean atLeastOnePresent = false;
    for (int i = 0; i < f.length; i++) {
      final String fieldName = f[i].getName();
      // don't append the column name if it's to be excluded
      if (metaData.getAuditMappingsHelper() == null
          || !metaData.getAuditMappingsHelper()
              .shouldExcludeFieldFromStatement(fieldName, isInsert(), isModify())) {
        if (atLeastOnePresent) {
          sqlStatement.append(mainSep);
        }
        sqlStatement.append(DatabaseShortname.shorten(fieldName));
        sqlStatement.append(addSep);
        atLeastOnePresent = true;
      } // end if this field should be excluded
    } // end while field
  }

  /**
   * Scans through the fields and write a comma separated list of '?' (for
   * parameter markers) to the current stmtBuffer.
   *
   * @param sqlStatement
   *          The statement buffer.
   * @param colList
   * The list of data fields to process.
   */
  private void classToPhList(final StringBuffer sqlStatement,
      final Class<?> colList) {

    final Field[] f = colList.getFields();
    boolean atLeastOnePresent = false;
    for (int i = 0; i < f.length; i++) {
      final String fieldName = f[i].getName();
      // don't append the column name if it's to be excluded
      if (metaData.getAuditMappingsHelper() == null
          || !metaData.getAuditMappingsHelper()
              .shouldExcludeFieldFromStatement(fieldName, isInsert(), isModify())) {
        if (atLeastOnePresent) {
          sqlStatement.append(",");
        }
        sqlStatement.append("?");
        atLeastOnePresent = true;
      } // end if this field should be excluded
    } // end while field
  }

  /**
   * Takes each field and adds fieldName=? to the SET clause of the statement;
   * the alternate statement only receives fields that do not participate in
   * the primary key.
   */
  private void classToSetList(final StringBuffer sqlStatement,
      final StringBuffer alternateStatement, final Class<?> colList) {

    final Field[] f = colList.getFields();
    boolean atLeastOnePresent = false;
    boolean atLeastAlternateOnePresent = false;
    for (int i = 0; i < f.length; i++) {
      final String fieldName = f[i].getName();
      // don't append the column name if it's to be excluded
      if (metaData.getAuditMappingsHelper() == null
          || !metaData.getAuditMappingsHelper()
              .shouldExcludeFieldFromStatement(fieldName, isInsert(), isModify())) {
        // excludedPrimaryKeyFields holds the Arg2 (key) field names. For example, Arg1 fields id,
        // name, amount with key field id give the main list "id=?,name=?,amount=?" and the
        // alternate list "name=?,amount=?". If every field is a key field, the alternate SET list
        // is empty.
        if (excludedPrimaryKeyFields.contains(fieldName)) {
          // This field belongs to the primary key
          if (atLeastOnePresent) {
            sqlStatement.append(",");
          }
          sqlStatement.append(DatabaseShortname.shorten(fieldName));
          sqlStatement.append("=?");
          atLeastOnePresent = true;

        } else {
          if (atLeastOnePresent) {
            sqlStatement.append(",");
          }
          if (atLeastAlternateOnePresent) {
            alternateStatement.append(",");
          }
          alternateStatement.append(DatabaseShortname.shorten(fieldName));
          alternateStatement.append("=?");
          atLeastAlternateOnePresent = true;

          sqlStatement.append(DatabaseShortname.shorten(fieldName));
          sqlStatement.append("=?");
          atLeastOnePresent = true;
        }
      }
    } // end while field
  }

  /**
   * Like classToColList, but each column is followed by '=?' and the list is
   * delimited with an 'AND' to support the automatic creation of a WHERE
   * clause made up of one or more column restrictions.
   *
   * @param sqlStatement
   *          The target SQL statement
   * @param colList
   *          The collection to process.
   */
  private void classToWhereList(final StringBuffer sqlStatement,
      final Class<?> colList) {

    classToList(sqlStatement, colList, " AND ", "=?");
  }

  /**
   * Locate the named field within the named class, ignoring case.
   *
   * @param inputClass
   *          The class to be searched.
   *
   * @param fieldName
   *          The field name to retrieve the <code>Field</code> reference
   * from.
   *
   */
  private static Field getField(final Class<?> inputClass, final String fieldName)
      throws NoSuchFieldException {

    // A null class, such as a missing result class, reports the field as missing instead of
    // failing on the null.
    if (inputClass == null) {
      // no fields to try and resolve against
      throw new NoSuchFieldException(fieldName);
    }

    final Field[] fs = inputClass.getFields();
    for (int i = 0; i < fs.length; i++) {
      // Only public fields are searched, inherited ones included. The match ignores case, and the
      // first match wins.
      if (fs[i].getName().equalsIgnoreCase(fieldName)) {
        return fs[i];
      }
    }
    throw new NoSuchFieldException(fieldName);
  }

  /**
   * Initialises this call descriptor. If this call descriptor has already been
   * initialised then this method just returns.
   */
  protected void init() {

    // Only initialise if we are not already initialised.
    if (isinitialized) {
      return;
    }

    construct();

  }

  /**
   * Indicates whether the input arguments are swapped. This is the case for
   * the modify, nsmodify and batchmodify stereotypes and for ns update
   * statements with two arguments.
   *
   * @return <code>true</code> if the arguments should be swapped.
   * <code>false</code> otherwise.
   */
  boolean shouldSwapArgs() {

    return shouldSwapArguments;
  }

  /**
   * Creates the field descriptors for the input and output values of the
   * JDBC call: the return data values, first argument data values and second
   * argument data values.
   *
   * @throws AppRuntimeException
   */
  private void reflect() throws AppRuntimeException {

    // Handcrafted statements are reflected from their place-holders later.
    if (stereotype == kNsMulti) {
      return;
    }

    if (stereotype == kNs) {
      return;
    }

    // handle the case where the Arg1 or Arg2 class is not supplied
    this.numberObjOneFields = metaData.getArgOneClass() == null ? 0
        : metaData.getArgOneClass().getFields().length;
    final int numObj2Fields = metaData.getArgTwoClass() == null ? 0
        : metaData.getArgTwoClass().getFields().length;

    final int totalObjFields = numberObjOneFields + numObj2Fields;

    final ArrayList<FieldDescriptor> inObjectFieldCandidates = new ArrayList<FieldDescriptor>(
        totalObjFields);
    // Every Arg2 field name counts as a key field kept out of the alternate SET list. The list is
    // only ever added to, and construct() runs once.
    if (numObj2Fields > 0) {
      final Field[] keyFields = metaData.getArgTwoClass().getFields();
      for (int i = 0; i < keyFields.length; i++) {
        excludedPrimaryKeyFields.add(keyFields[i].getName());
      }
    }

    if (numberObjOneFields > 0) {
      final Field[] fld = metaData.getArgOneClass().getFields();
      for (int i = 0; i < fld.length; i++) {
        // don't append the column name if it's to be excluded
        if (metaData.getAuditMappingsHelper() != null
            && metaData.getAuditMappingsHelper()
                .shouldExcludeFieldFromStatement(fld[i].getName(), isInsert,
                    isModify)) {
          // numberObjOneFields ends up as the count of Arg1 descriptors actually added, so
          // inObjectFields splits at that index into its Arg1 and Arg2 parts.
          numberObjOneFields--;
        } else {
          final FieldDescriptor fd = new FieldDescriptor();
          fd.field = fld[i];
          inObjectFieldCandidates.add(fd);
        } // end if this field should be excluded
      } // end while field
    }

    if (numObj2Fields > 0) {
      final Field[] fld = metaData.getArgTwoClass().getFields();
      for (int i = 0; i < fld.length; i++) {
        // don't append the column name if it's to be excluded
        if (metaData.getAuditMappingsHelper() == null
            || !metaData.getAuditMappingsHelper()
                .shouldExcludeFieldFromStatement(fld[i].getName(), isInsert,
                    isModify)) {
          final FieldDescriptor fd = new FieldDescriptor();
          fd.field = fld[i];
          inObjectFieldCandidates.add(fd);
        } // end if this field should be excluded
      } // end while field
    }

    inObjectFields = new FieldDescriptor[inObjectFieldCandidates.size()];
    inObjectFieldCandidates.toArray(inObjectFields);

    final int totalOfResFields = metaData.getResultClass() == null ? 0
        : metaData.getResultClass().getFields().length;
    final ArrayList<FieldDescriptor> outObjectFieldCandidates = new ArrayList<FieldDescriptor>(
        totalOfResFields);

    if (totalOfResFields > 0) {
      final Field[] fld = metaData.getResultClass().getFields();

      for (int i = 0; i < fld.length; i++) {
        // don't append the column name if it's to be excluded
        if (metaData.getAuditMappingsHelper() == null
            || !metaData.getAuditMappingsHelper()
                .shouldExcludeFieldFromStatement(fld[i].getName(), isInsert,
                    isModify)) {
          final FieldDescriptor fd = new FieldDescriptor();
          fd.field = fld[i];
          outObjectFieldCandidates.add(fd);
        }
      }
    }
    outObjectFields = new FieldDescriptor[outObjectFieldCandidates.size()];
    outObjectFieldCandidates.toArray(outObjectFields);

    /*
     * If we are using optimistic locking setup the version number field for this
     * entity.
     */
    if (metaData.isUsesOptimisticLocking()) {

      // The version field must be an int named versionNo.
      try {
        // Looked up on the value class (Arg1 after any swap), ignoring case, so "VERSIONNO" also
        // matches. The field must be exactly of type int.
        versionNumberField = getField(metaData.getArgOneClass(), "versionNo");

        if (!int.class.isAssignableFrom(versionNumberField.getType())) {
          // Throw an AppRuntimeException
          throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_NO_VERSION_FIELD);
        }
      } catch (@SuppressWarnings("unused") final NoSuchFieldException e) {
        // Throw an AppRuntimeException
        throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_NO_VERSION_FIELD);
      }
    }

    // auto ID fields - lookup field on struct and store reference so we can
    // extract it when returned
    if (metaData.getAutoIDField() != null) {
      try {
        // The auto ID field is looked up on Arg1, ignoring case, and must be of type long.
        autoIDDescriptorField = getField(metaData.getArgOneClass(),
            metaData.getAutoIDField());
        if (!long.class.isAssignableFrom(autoIDDescriptorField.getType())) {
          // Throw an AppRuntimeException
          throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_NO_ID_FIELD);
        }
      } catch (@SuppressWarnings("unused") final NoSuchFieldException e) {
        // Throw an AppRuntimeException
        throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_NO_ID_FIELD);
      }

    }
  }

  /**
   * Sorts a list of fields into the input (Arg1, then Arg2) and output field
   * descriptors according to their declaring class.
   *
   * @param currentField
   *          Array of fields referenced by the statement.
   *
   */
  private void reflect(final Field[] currentField) {

    numberObjOneFields = 0;
    int numObj2Fields = 0;
    int numResultFields = 0;

    // count the number of fields of each
    for (int i = 0; i < currentField.length; i++) {
      // The result class is tested first, so a field of a class that is both the result and Arg1
      // counts as output. Fields of any other class are dropped.
      final Class<?> containingClass = currentField[i].getDeclaringClass();

      // determine and store this type
      if (containingClass.equals(metaData.getResultClass())) {
        numResultFields++;
      } else if (containingClass.equals(metaData.getArgOneClass())) {
        numberObjOneFields++;
      } else if (containingClass.equals(metaData.getArgTwoClass())) {
        numObj2Fields++;
      }
    }

    // setup structures
    outObjectFields = new FieldDescriptor[numResultFields];
    inObjectFields = new FieldDescriptor[numberObjOneFields + numObj2Fields];

    // reflect into the in Arg one descriptors
    int count = 0;
    int argOneIndex = 0;
    // Each pass keeps the order of appearance within its group. The Arg1-then-Arg2 parameter order
    // therefore matches the '?' order only when all Arg1 place-holders come first, which
    // processPlaceHolder() checks.
    while (count < numberObjOneFields) {
      final Class<?> containingClass = currentField[argOneIndex]
          .getDeclaringClass();
      if (containingClass.equals(metaData.getArgOneClass())) {
        inObjectFields[count] = new FieldDescriptor();
        inObjectFields[count].field = currentField[argOneIndex];
        count++;
      }
      argOneIndex++;
    }

    // reflect into the in Arg two descriptors
    count = 0;
    int argTwoIndex = 0;
    while (count < numObj2Fields) {
      final Class<?> containingClass = currentField[argTwoIndex]
          .getDeclaringClass();
      if (containingClass.equals(metaData.getArgTwoClass())) {
        inObjectFields[count + numberObjOneFields] = new FieldDescriptor();
        inObjectFields[count + numberObjOneFields].field = currentField[argTwoIndex];
        count++;
      }
      argTwoIndex++;
    }

    // reflect into the result descriptors
    count = 0;
    int resultIndex = 0;
    while (count < numResultFields) {
      final Class<?> containingClass = currentField[resultIndex]
          .getDeclaringClass();
      if (containingClass.equals(metaData.getResultClass())) {
        outObjectFields[count] = new FieldDescriptor();
        outObjectFields[count].field = currentField[resultIndex];
        count++;
      }
      resultIndex++;
    }

  }

  /**
   * Configures the column mapper for each element in the output and input
   * field descriptors, based on the field type and the current database
   * flavour.
   */
  private void setupMappings() {

    // Each mapper is chosen from the field's declared type under the flavour current at
    // construction.
    final DatabaseFlavour df = DatabaseFlavour.getCurrentFlavour();
    // Populate out arg mappings
    for (int i = 0; i < outObjectFields.length; i++) {
      final FieldDescriptor fd = outObjectFields[i];
      fd.mapper = df.getColumnMapper(fd.field.getType());
    }

    // Populate in arg mappings
    for (int i = 0; i < inObjectFields.length; i++) {
      final FieldDescriptor fd = inObjectFields[i];
      fd.mapper = df.getColumnMapper(fd.field.getType());
    }
  }

  /**
   * This method sets the audit mapping fields from the meta data. For each
   * audit mapping field that is not excluded from the statement:
   *
   * <ul>
   * <li> the source field of the audit mappings class is stored.</li>
   *
   * <li> if the argOneClass has a field of the same name, it is stored as a
   * target field; otherwise the field name is stored as an entity target
   * field.</li>
   * </ul>
   *
   * If no audit mapping helper is available then the arrays remain null.
   *
   * @throws AppRuntimeException
   */
  private void setupAuditMappingFields() throws AppRuntimeException {

    // Check to see if we should simply break
    if (metaData.getAuditMappingsHelper() == null) {
      // no auditMappingField class so break
      return;
    }
    // Get the field list from the descriptor
    final Class<? extends Object> auditMappingsClass = metaData.getAuditMappingsHelper()
        .createAuditMappingsInstance().getClass();
    final String[] fieldNames = metaData.getAuditMappingsHelper()
        .getFieldNames();
    final ArrayList<Field> sourceFields = new ArrayList<Field>(
        fieldNames.length);
    final ArrayList<Field> targetFields = new ArrayList<Field>(
        fieldNames.length);
    final ArrayList<String> targetEntityFields = new ArrayList<String>();

    // For each field...
    for (int i = 0; i < fieldNames.length; i++) {
      final String currentFieldName = fieldNames[i];
      /*
       * Check to see if this field should be excluded from the statement.
       */
      if (!metaData.getAuditMappingsHelper()
          .shouldExcludeFieldFromStatement(currentFieldName, isInsert(), isModify())) {
        // Get source fields
        Field sourceField;
        try {
          sourceField = auditMappingsClass.getField(currentFieldName);
        } catch (final NoSuchFieldException e) {
          final AppException ae = new AppException(
              INFRASTRUCTURE.RUN_ID_ERROR_ACCESSING_AUDITMAPPING_FIELD_IN_IMPL, e);
          ae.arg(currentFieldName);
          throw new AppRuntimeException(ae);
        } catch (final SecurityException e) {
          final AppException ae = new AppException(
              INFRASTRUCTURE.RUN_ID_ERROR_ACCESSING_AUDITMAPPING_FIELD_IN_IMPL, e);
          ae.arg(currentFieldName);
          throw new AppRuntimeException(ae);
        }
        sourceFields.add(sourceField);
        // Get assoc. target field
        Field targetField;
        try {
          targetField = metaData.getArgOneClass().getField(currentFieldName);
        } catch (final NoSuchFieldException e) {
          // A field missing on Arg1 is recorded as a column name instead, and then appears in the
          // SQL as an extra column with its own '?'. The source list keeps every non-excluded
          // field, so auditMappingsSource is as long as the target and entity-target arrays
          // together. For example, names createdBy, updatedBy with only createdBy on Arg1 give
          // source [createdBy, updatedBy], target [createdBy] and entity target [updatedBy].
          targetEntityFields.add(currentFieldName);
          continue; // go on to next
        } catch (final SecurityException e) {
          final AppException ae = new AppException(
              INFRASTRUCTURE.RUN_ID_ERROR_ACCESSING_AUDITMAPPING_FIELD_IN_STRUCT, e);
          ae.arg(currentFieldName);
          throw new AppRuntimeException(ae);
        }
        targetFields.add(targetField);
      }
    }

    // now set the class members (with list contents).

    auditMappingsSource = new Field[sourceFields.size()];
    sourceFields.toArray(auditMappingsSource);

    auditMappingsTarget = new Field[targetFields.size()];
    targetFields.toArray(auditMappingsTarget);

    auditMappingsEntityTarget = new String[targetEntityFields.size()];
    targetEntityFields.toArray(auditMappingsEntityTarget);

  }

  /**
   * Writes a dump of the variables in the descriptor to the Trace system.
   */
  public void dump() {

    dump(null, null);
  }

  /**
   * Writes a dump of the variables in the descriptor to the Trace system.
   *
   * @param argOne
   *          An optional argument one value to be dumped out to the Trace
   *          system.
   *
   * @param argTwo
   *          An optional argument two value to be dumped out to the Trace
   *          system.
   */
  public void dump(final Object argOne, final Object argTwo) {

    final Logger namedLogger = TraceLogger.getTraceLogger(
        "Trace.DataAccess." + getEntityName());

    final StringBuffer traceEntry = new StringBuffer();

    traceEntry.append("SUMMARY (");
    traceEntry.append(metaData.getStrStereotype());
    traceEntry.append(
        metaData.getTableName() != null ? " on " + metaData.getTableName() : "");
    traceEntry.append(")\n");

    traceEntry.append("OPTIONS (");
    traceEntry.append(metaData.isPerformsAuditing() ? "auditing enabled"
        : "no auditing");
    // Optional readMulti stereotype specific options
    final boolean isReadmulti = (stereotype == kReadmulti)
        || (stereotype == kNsReadmulti) || (stereotype == kNkReadmulti);
    // Optional modify stereotype specific options
    final boolean isModify = (stereotype == kModify)
        || (stereotype == kNsModify) || (stereotype == kNkModify)
        || (stereotype == kBatchModify);
    // Optional insert or modify stereotype specific options
    if (isInsert || isModify) {
      traceEntry
          .append(metaData.isUsesOptimisticLocking() ? ", optimistic locking enabled"
              : ", no optimistic locking");
      traceEntry.append(usesAuditFields() ? ", audit fields enabled,"
          : ", no audit fields,");
    }
    if (isReadmulti) {
      traceEntry
          .append(metaData.getOrderByClause() != null
              ? ", ORDER BY \"" + metaData.getOrderByClause() + "\""
              : ", no ORDER BY override");

      traceEntry
          .append(metaData.getWhereClause() != null
              ? ", WHERE \"" + metaData.getWhereClause() + "\""
              : ", no WHERE clause override");
    }
    if (isInsert) {

      traceEntry.append(metaData.getAutoIDField() != null
          ? ", auto id \"" + metaData.getAutoIDField() + "\"" : ", no auto id");

      traceEntry.append(metaData.getAutoIDKeyField() != null
          ? ", auto id key \"" + metaData.getAutoIDKeyField() + "\""
          : ", no auto id key");
    }
    traceEntry.append(")\n");

    // dump out argument values (if any)
    traceEntry.append("ARGUMENT VALUES (\n");
    traceEntry.append("Argument 1: ");
    if (argOne != null) {
      traceEntry.append(Trace.objectAsTraceString(argOne));
    }
    traceEntry.append("\n");

    traceEntry.append("Argument 2: ");
    if (argTwo != null) {
      traceEntry.append(Trace.objectAsTraceString(argTwo));
    }
    traceEntry.append("\n)\n");

    traceEntry.append("RETURN TYPE (\n");
    traceEntry.append(
        metaData.getResultClass() != null ? (Object) metaData.getResultClass() : "");
    traceEntry.append("\n)");

    if (Configuration.runningInAppServer()) {
      // output to application server log
      namedLogger.debug(traceEntry);
    } else // running in stand-alone server mode
    {
      /*
       * output the log in 1024 character chunks
       */
      final int blockSize = 1024;
      // The entry is logged in chunks of 1024 characters. A 2500-character entry logs 1024, 1024,
      // then 452; an entry of exactly 2048 logs two full chunks.
      int remainingSize = traceEntry.length();
      int startPos = 0;
      while (remainingSize > blockSize) {
        namedLogger.debug(traceEntry.substring(startPos, startPos + blockSize));
        startPos += blockSize;
        remainingSize -= blockSize;
      }
      namedLogger.debug(traceEntry.substring(startPos, traceEntry.length()));
    } // end running as opposed to standalone JVM
  }

}

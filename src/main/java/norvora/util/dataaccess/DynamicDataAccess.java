package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.OtherDatabaseException;
import norvora.util.internal.BizTransaction;
import norvora.util.resources.Configuration;
import norvora.util.transaction.TransactionInfo;

import javax.ejb.EJBContext;

/**
 * General purpose data access class. e.g. Lets you execute SQL.
 *
 */
public final class DynamicDataAccess {

  // Private Constructor
  private DynamicDataAccess() {
    // Private Constructor
  }

  // Common method constants
  // Used to populate name of operation in the DatabaseMetaData
  private static final String kOpName = "dynamicSQL";

  /**
   * Used to create the DataAccess class instance.
   */
  private static final String kEntityName = "DynamicSQL";

  /**
   * Executes a dynamic SQL statement against the database. This function is
   * expected to execute non select statements. (e.g. inserts / updates etc).
   *
   * @param rsltClass
   * dtls class that's used as the result entity.
   * (e.g. UAMUserLinkCaseIDInsertDtlsList)
   * @param key
   * Optional key struct supplying the parameter values for the
   * SQL statement.
   * @param performAuditing
   * whether or not to perform auditing?
   * @param dynamicSql
   * Actual SQL to be executed as the payload for the ns operation.
   *
   * @return a pointer to the result.
   *
   * @throws AppException
   * Thrown if there are any errors with the sql generation
   * @throws InformationalException
   * Thrown if there are any SQL errors occurring while
   * executing the sql statement
   */
  public static Object executeNs(final Class<?> rsltClass, final Object key,
    final boolean performAuditing, final String dynamicSql)
    throws AppException, InformationalException {

    // With no key, the first argument class is recorded as null in the metadata.
    Class<?> keyClass = null;
    if (key != null) {
      keyClass = key.getClass();
    }

    // Some of the DatabaseMetaData are not neccessary for execution.
    // It is used here for book-keeping.
    final DatabaseMetaData dbmd = new DatabaseMetaData(rsltClass, // result
      // entity
      keyClass, // arg1 entity
      DataAccess.kNoArg2Class, // arg2 entity
      "ns", // stereotype
      kEntityName, // table
      kOpName, // name of operation
      performAuditing, // performs auditing
      dynamicSql);

    // The metadata carries the stereotype "ns" and the caller's SQL as its computed SQL, and this
    // instance is built from it.
    final DataAccess ns = DataAccessFactory.newInstance(dbmd);
    return ns.execute(null, key);
  }

  /**
   * Executes a dynamic SQL statement against the database. This function for
   * executing SQL statements for multiple rows (e.g. returning results).
   *
   * @param <T> - Template.
   * @param dtlsClass
   * dtls class that's used as the result entity.
   * e.g. UAMUserLinkCaseIDSearchDtlsList
   * @param key
   * Optional key struct supplying the parameter values for the
   * SQL statement.
   * @param performAuditing
   * whether or not to perform auditing.
   * @param dynamicSql
   * Actual SQL to be executed as the payload for the ns operation.
   *
   * @return a pointer to the result list.
   *
   * @throws AppException
   * Thrown if there are any errors with the sql generation
   * @throws InformationalException
   * Thrown if there are any SQL errors occurring while
   * executing the sql statement
   */
  public static <T> NorvoraValueList<T> executeNsMulti(
    final Class<T> dtlsClass, final Object key,
    final boolean performAuditing, final String dynamicSql)
    throws AppException, InformationalException {

    // The row limit is read from configuration on every call, so a changed value takes effect on
    // the next call.
    final int readmultiMax = Configuration.getReadMultiMax();
    // Passing false for requireInformational means an empty result is not reported as an
    // informational exception.
    return executeNsMulti(dtlsClass, key, performAuditing, false,
      readmultiMax, dynamicSql);
  }

  /**
   * Executes a dynamic SQL statement against the database. This function for
   * executing SQL statements for multiple rows (e.g. returning results).
   *
   * @param <T> - Template.
   * @param dtlsClass
   * dtls class that's used as the result entity.
   * e.g. UAMUserLinkCaseIDSearchDtlsList
   * @param key
   * Optional key struct supplying the parameter values for the
   * SQL statement.
   * @param performAuditing
   * whether or not to perform auditing.
   * @param requireInformational
   * true or false to determine whether the informational
   * exception that's thrown if the readmulti operation
   * returns an empty list gets thrown or not.
   * @param dynamicSql
   * Actual SQL to be executed as the payload for the ns operation.
   *
   * @return a pointer to the result list.
   *
   * @throws AppException
   * Thrown if there are any errors with the sql generation
   * @throws InformationalException
   * Thrown if there are any SQL errors occurring while
   * executing the sql statement
   */
  public static <T> NorvoraValueList<T> executeNsMulti(
    final Class<T> dtlsClass, final Object key,
    final boolean performAuditing, final boolean requireInformational,
    final String dynamicSql)
    throws AppException, InformationalException {

    final int readmultiMax = Configuration.getReadMultiMax();
    return executeNsMulti(dtlsClass, key, performAuditing,
      requireInformational, readmultiMax, dynamicSql);
  }

  /**
   * Executes a dynamic SQL statement against the database. This function for
   * executing SQL statements for multiple rows (e.g. returning results).
   *
   * @param <T> - Template.
   * @param dtlsClass
   * dtls class that's used as the result entity.
   * e.g. UAMUserLinkCaseIDSearchDtlsList
   * @param key
   * Optional key struct supplying the parameter values for the
   * SQL statement.
   * @param performAuditing
   * whether or not to perform auditing?
   * @param requireInformational
   * true/false returns the exception thrown if
   * readmulti returns 0 result rows.
   * @param readmultiMax
   * Maximum number of rows to return
   * @param dynamicSql
   * Actual SQL to be executed as the payload for the ns operation.
   *
   * One difference between this method and the one above that takes the
   * readmultiMax out of Configuration, is that means we can set the
   * readmultiMax you want to query, whereas with the one above we always
   * take it from property.
   *
   * @return a pointer to the result list
   *
   * @throws AppException
   * Thrown if there are any errors with the sql generation
   * @throws InformationalException
   * Thrown if there are any SQL errors occurring while
   * executing the sql statement
   */
  public static <T> NorvoraValueList<T> executeNsMulti(
    final Class<T> dtlsClass, final Object key,
    final boolean performAuditing, final boolean requireInformational,
    final int readmultiMax, final String dynamicSql)
    throws AppException, InformationalException {

    Class<?> keyClass = null;
    if (key != null) {
      keyClass = key.getClass();
    }

    // Some of the DatabaseMetaData are not neccessary for execution.
    // It is used here for book-keeping.
    final DatabaseMetaData dbmd = new DatabaseMetaData(dtlsClass, // results
      // dtl
      // class
      keyClass, // arg1 entity
      DataAccess.kNoArg2Class, // arg2 entity
      "nsmulti", // stereotype
      kEntityName, // table
      kOpName, // name of operation (opName)
      performAuditing, // performs auditing (hasAuditing)
      dynamicSql); // SQL used for this operation.

    final DataAccess ns = DataAccessFactory.newInstance(dbmd);

    // The list is filled in place by the readmulti operation and returned even when no rows were
    // read.
    final NorvoraValueList<T> results = new NorvoraValueList<>(dtlsClass);
    ns.execute(null, key,
      new StandardReadmultiOperation(readmultiMax, results,
        requireInformational), false);

    return results;
  }

  /**
   * Executes a dynamic SQL statement against the database. This function for
   * executing SQL statements for multiple rows (e.g. returning results) with
   * an associated transaction type declaration that says the execution of the
   * statement will not make any changes to the underlying persisted data.
   *
   * @param <T> - Template.
   * @param dtlsClass
   * dtls class that's used as the result entity.
   * e.g. UAMUserLinkCaseIDSearchDtlsList
   * @param key
   * Optional key struct supplying the parameter values for the
   * SQL statement.
   * @param performAuditing
   * whether or not to perform auditing?
   * @param requireInformational
   * true/false returns the exception thrown if
   * readmulti returns 0 result rows.
   * @param readmultiMax
   * Maximum number of rows to return
   * @param dynamicSql
   * Actual SQL to be executed as the payload for the ns operation.
   *
   * One difference between this method and the one above that takes the
   * readmultiMax out of Configuration, is that means we can set the
   * readmultiMax you want to query, whereas with the one above we always
   * take it from property.
   *
   * @return a pointer to the result list
   *
   * @throws AppException
   * Thrown if there are any errors with the sql generation
   * @throws OtherDatabaseException
   * Should there be an ODE thrown during database access then thrown
   * @throws InformationalException
   * Thrown if there are any SQL errors occurring while
   * executing the sql statement
   */
  public static <T> NorvoraValueList<T> validateNsMulti(
    final Class<T> dtlsClass, final Object key,
    final boolean performAuditing, final boolean requireInformational,
    final int readmultiMax, final String dynamicSql)
    throws AppException, OtherDatabaseException, InformationalException {

    TransactionInfo localTransaction = null;

    // Outside an application server, the current EJB context and locale are captured before the
    // backup and handed to the new local transaction, so restoreTransactionInfo can bring the
    // caller's state back afterwards.
    if (!Configuration.runningInAppServer()) {
      // THREADSAFE - this needs to happen per thread
      final EJBContext oldContext = TransactionInfo.getEJBContext();
      final String oldLocale = TransactionInfo.getProgramLocale();
      TransactionInfo.backUpTransactionInfo();
      localTransaction = TransactionInfo.setTransactionInfo(
        TransactionInfo.TransactionType.kOnline,
        new ValidateNSMultiTransaction(),
        oldContext, oldLocale);
    }

    try {
      // Inside an application server, the caller's transaction is suspended so that this read runs
      // apart from it and is resumed afterwards.
      if (Configuration.runningInAppServer()) {
        TransactionInfo.suspendTransaction();
      } else {
        // localTransaction is only non-null here because runningInAppServer gives the same answer
        // as in the set-up above.
        localTransaction.begin();
      }

      Class<?> keyClass = null;
      if (key != null) {
        keyClass = key.getClass();
      }

      // Some of the DatabaseMetaData are not neccessary for execution.
      // It is used here for book-keeping.
      final DatabaseMetaData dbmd = new DatabaseMetaData(dtlsClass, // results
        // dtl
        // class
        keyClass, // arg1 entity
        DataAccess.kNoArg2Class, // arg2 entity
        "nsmulti", // stereotype
        kEntityName, // table
        kOpName, // name of operation (opName)
        performAuditing, // performs auditing (hasAuditing)
        dynamicSql); // SQL used for this operation.

      final DataAccess ns = DataAccessFactory.newInstance(dbmd);

      final NorvoraValueList<T> results = new NorvoraValueList<>(dtlsClass);
      ns.execute(null, key,
        new StandardReadmultiOperation(readmultiMax, results,
          requireInformational), false);

      if (Configuration.runningInAppServer()) {
        // The suspended caller transaction must be resumed before returning, or the caller
        // continues without it.
        TransactionInfo.resumeTransaction(true);
      } else {
        // Read-only: discard anything done within the local transaction
        localTransaction.rollback();
        localTransaction.closeConnection();
        TransactionInfo.restoreTransactionInfo();
      }

      return results;
    } catch (final Throwable e) {
      if (Configuration.runningInAppServer()) {
        // A failure while resuming is printed and swallowed, so the original exception is the one
        // that propagates.
        try {
          TransactionInfo.resumeTransaction(true);
        } catch (final Exception exception) {
          exception.printStackTrace(System.out);
        }
      } else {
        if (localTransaction != null) {
          localTransaction.rollback();
          localTransaction.closeConnection();
        }

        // Restored even when no local transaction exists, matching the backup taken before the
        // try.
        TransactionInfo.restoreTransactionInfo();
      }
      // Rethrow the exception as one of the specified ones that can
      // already be thrown
      if (e instanceof AppException) {
        // Declared exception types are rethrown unchanged. Anything else is wrapped in
        // AppRuntimeException.
        throw (AppException) e;
      } else if (e instanceof InformationalException) {
        throw (InformationalException) e;
      } else if (e instanceof OtherDatabaseException) {
        throw (OtherDatabaseException) e;
      } else {
        throw new AppRuntimeException(e);
      }
    }
  }

  /**
   * Executes a dynamic SQL statement against the database.
   *
   * This function for
   * executing SQL statements for multiple rows (e.g. returning results) with
   * an associated transaction type declaration that says the execution of the
   * statement will not make any changes to the underlying persisted data.
   *
   * @param <T> - Template.
   * @param dtlsClass
   * dtls class that's used as the result entity.
   * e.g. UAMUserLinkCaseIDSearchDtlsList
   * @param key
   * Optional key struct supplying the parameter values for the
   * SQL statement.
   * @param performAuditing
   * whether or not to perform auditing?
   * @param dynamicSql
   * Actual SQL to be executed as the payload for the ns operation.
   *
   * @return a pointer to the result list
   *
   * @throws AppException
   * Thrown if there are any errors with the sql generation
   * @throws OtherDatabaseException
   * Should there be an ODE thrown during database access then thrown
   * @throws InformationalException
   * Thrown if there are any SQL errors occurring while
   * executing the sql statement
   */
  public static <T> NorvoraValueList<T> validateNsMulti(
    final Class<T> dtlsClass, final Object key,
    final boolean performAuditing, final String dynamicSql)
    throws AppException, OtherDatabaseException, InformationalException {

    // Delegates with requireInformational set to false and the configured row limit.
    final int readmultiMax = Configuration.getReadMultiMax();
    // don't throw informationals for empty readmultis
    return validateNsMulti(dtlsClass, key, performAuditing, false,
      readmultiMax, dynamicSql);
  }

  // DUMMY TRANSACTION TYPE FOR DYNAMIC CALLS WITH READ ONLY SQL
  static class ValidateNSMultiTransaction
    implements
      BizTransaction {

    // return dummy name
    @Override
    public String getName() {

      // A fixed name is returned, since this transaction type exists only to wrap the read-only
      // dynamic calls.
      return "Dynamic Data Access Transaction";
    }

    @Override
    public boolean transactional() {

      // Reports itself as transactional, so the local transaction begun in validateNsMulti has
      // something to roll back.
      return true;
    }

  }

}

package norvora.util.dataaccess;

import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.resources.UniqueIDUtil;
import norvora.util.transaction.Resources;
import norvora.util.type.Blob;
import norvora.util.type.Date;
import norvora.util.type.DateTime;
import norvora.util.type.Money;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.Clob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

/** This class handles all the functionality that differs for supported DBMSs.
 * Each DBMS-dependent class is specified within the class, with the instance
 * for the current DBMS being specified using the static initializer of this
 * class, and other methods are either resolved to the current DBMS
 * automatically in the current DBMS-dependent class, or have to be overridden
 * explicitly in overriding classes representing the other DBMSs */
public abstract class DatabaseFlavour {

  /** The diagnosable exceptions for a particular database product */
  public static final class ExceptionType {

    /** Represents a duplicate key exception */
    public static final ExceptionType kDuplicate = new ExceptionType(
      (byte)0);

    /** Represents a foreign key violation */
    public static final ExceptionType kForeignKeyViolation = new ExceptionType(
      (byte)1);

    /** Represents a record lock */
    public static final ExceptionType kRecordLocked = new ExceptionType(
      (byte)2);

    /** Represents an overflow exception */
    public static final ExceptionType kOverflow = new ExceptionType(
      (byte)3);

    /** Represents a failure to connect to the database */
    public static final ExceptionType kCannotConnect = new ExceptionType(
      (byte)4);

    /** Represents an unknown exception type */
    public static final ExceptionType kUnknownError = new ExceptionType(
      (byte)5);

    // ___________________________________________________________________________
    /** 1 byte value to specify the exception state */
    private final byte exceptionType;

    /**
     * Private constructor to prevent additional values
     *
     * @param type type of this exception type
     */
    private ExceptionType(final byte type) {
      // The constructor is private, so the six constants declared above are the only instances.
      this.exceptionType = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object rightHandSide) {

      if (!(rightHandSide instanceof ExceptionType)) {
        return false;
      }
      // Equality compares the one-byte code, and hashCode returns that same code, so equal values
      // always hash alike.
      return this.exceptionType == ((ExceptionType) rightHandSide).exceptionType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {

      return this.exceptionType;
    }

  }

  /** the keyword used for no wait */
  private static final String kNoWaitKeyword = " NOWAIT";

  /** The database flavour object for the current database product */
  private static DatabaseFlavour stFlavour;

  static {

    // Only "ORA", "DB2", "ZOS" and "H2" select a flavour; stFlavour is left unset for any other
    // product name.
    final String dbName = Resources.getInstance().getDatabaseProductName();
    if (dbName.equals("ORA")) {
      stFlavour = (new Oracle());
    } else if (dbName.equals("DB2")) {
      stFlavour = (new DB2());
    } else if (dbName.equals("ZOS")) {
      stFlavour = (new DB2OnZos());
    } else if (dbName.equals("H2")) {
      stFlavour = (new H2());
    }
  }

  /** A default hashtable keys of the mappers, initialised in the static
   * initialiser */
  private static HashMap<String, ColumnMapper> stDefaultMappings;

  static {
    // This block relies on stFlavour being set by the static block above it. Static blocks run in
    // declaration order, so moving this block first would make every getter call below fail. The
    // getters are instance methods, so a flavour such as DB2OnZos can substitute its own mapper
    // here.
    stDefaultMappings = new HashMap<String, ColumnMapper>();
    stDefaultMappings.put(byte.class.getName(),
      stFlavour.getSvrInt8Mapper());
    stDefaultMappings.put(short.class.getName(),
      stFlavour.getSvrInt16Mapper());
    stDefaultMappings.put(int.class.getName(), stFlavour
      .getSvrInt32Mapper());
    stDefaultMappings
      .put(long.class.getName(), stFlavour.getSvrInt64Mapper());
    stDefaultMappings.put(float.class.getName(),
      stFlavour.getSvrFloatMapper());
    stDefaultMappings.put(double.class.getName(),
      stFlavour.getSvrDoubleMapper());
    stDefaultMappings.put(boolean.class.getName(),
      stFlavour.getSvrBooleanMapper());
    stDefaultMappings.put(char.class.getName(), stFlavour
      .getSvrCharMapper());
    stDefaultMappings.put(String.class.getName(),
      stFlavour.getSvrStringMapper());

    stDefaultMappings.put(Date.class.getName(), stFlavour.getSvrDateMapper());
    stDefaultMappings.put(DateTime.class.getName(),
      stFlavour.getSvrDateTimeMapper());
    stDefaultMappings
      .put(Money.class.getName(), stFlavour.getSvrMoneyMapper());
    stDefaultMappings
      .put(Blob.class.getName(), stFlavour.getSvrBlobMapper());
  }

  /** Lookup the flavour that applies to the current database product
   *
   * @return the current flavour, which implements the DB-specific behaviour */
  public static DatabaseFlavour getCurrentFlavour() {

    // This is the flavour chosen once during class initialisation; it does not change afterwards.
    return stFlavour;
  }

  /** Return the exception type based on the specified SQLState and exceptionCode
   *
   * @param sqlState The SQL State of the exception
   * @param sqlCode the DBMS-dependent exception number
   * @return the type of classification of this exception */

  public abstract ExceptionType diagnoseException(String sqlState,
    int sqlCode);

  /** Lookup the default column mapper for the specified class.
   *
   * @param inputClass the input class for which the mapper is required
   * @return the column mapper used to read/write the object to or from a
   * PreparedStatement or ResultSet
   * @throws AppRuntimeException if a mapper cannot be found for a requested
   * class */
  ColumnMapper getColumnMapper(final Class<?> inputClass)
    throws AppRuntimeException {

    // The lookup uses the class name. Primitive fields find "int", "long" and so on, but a boxed
    // field such as Integer has no entry and throws.
    final ColumnMapper cm = stDefaultMappings.get(inputClass.getName());
    if (cm == null) {
      throw new AppRuntimeException(new Exception(
        "No mapping for field type " + inputClass));
    }
    return cm;
  }

  /** Returns a string value which is used in constructing SQL statements.
   *
   * If the current database connection is for an Oracle database, the text
   * " NOWAIT" is returned when the configured lock timeout is zero, otherwise
   * " WAIT " followed by the timeout. For all other databases an empty string
   * is returned.
   *
   * @return A string value or empty string depending on current database
   * context. */
  static String getOptionalWaitString() {

    if (Resources.runningAgainstOracle()) {
      // A timeout of 0 yields " NOWAIT", and 5 yields " WAIT 5". The leading space lets the result
      // be appended directly to a statement.
      final int timeout = Configuration.getLockTimeOut();
      if (timeout == 0) {
        return kNoWaitKeyword;
      } else {
        return " WAIT " + timeout;
      }
    } else {
      return "";
    }
  }

  /** Returns a string which sets the cursor stability isolation level if this
   * is appropriate for the current database product.
   *
   * For Oracle and H2 an empty string is returned, for DB2 " WITH CS".
   *
   * @return A string value or empty string depending on current database
   * context. */
  static String getOptionalIsolationString() {

    // Every product other than Oracle and H2 gets " WITH CS", including DB2 on z/OS.
    if (Resources.runningAgainstOracle() || Resources.runningAgainstH2()) {
      return "";
    } else {
      return " WITH CS";
    }
  }

  // __________________________________________________________________________
  /** Lookup the default column mapper for the type tinyint.
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrInt8Mapper() {

    return new SvrInt8Mapper();
  }

  /** Lookup the default column mapper for the type smallint.
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrInt16Mapper() {

    return new SvrInt16Mapper();
  }

  /** Lookup the default column mapper for the type integer.
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrInt32Mapper() {

    return new SvrInt32Mapper();
  }

  /** Lookup the default column mapper for the type bigint.
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrInt64Mapper() {

    return new SvrInt64Mapper();
  }

  /** Lookup the default column mapper for the type real (float).
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrFloatMapper() {

    return new SvrFloatMapper();
  }

  /** Lookup the default column mapper for the type double (float).
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrDoubleMapper() {

    return new SvrDoubleMapper();
  }

  /** Lookup the default column mapper for boolean values, stored as "1" or
   * "0".
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrBooleanMapper() {

    return new SvrBooleanMapper();
  }

  /** Lookup the default column mapper for the type char (1 byte).
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrCharMapper() {

    return new SvrCharMapper();
  }

  /** Lookup the default column mapper for the type char n.
   *
   * @return the column mapper used to read/write to or from a PreparedStatement
   * or ResultSet */
  ColumnMapper getSvrStringMapper() {

    return new SvrStringMapper();
  }

  /** Lookup the default column mapper for the type date.
   *
   * @return the column mapper used to read/write Date from or to a
   * PreparedStatement or ResultSet */
  ColumnMapper getSvrDateMapper() {

    return new SvrDateMapper();
  }

  /** Lookup the default column mapper for the type timestamp.
   *
   * @return the column mapper used to read/write DateTime from or to a
   * PreparedStatement or ResultSet */
  ColumnMapper getSvrDateTimeMapper() {

    return new SvrDateTimeMapper();
  }

  /** Lookup the default column mapper for the type decimal.
   *
   * @return the column mapper used to read/write Money from or to a
   * PreparedStatement or ResultSet */
  ColumnMapper getSvrMoneyMapper() {

    return new SvrMoneyMapper();
  }

  /** Lookup the default column mapper for the type blob(nK).
   *
   * @return the column mapper used to read/write Blob from or to a
   * PreparedStatement or ResultSet */
  ColumnMapper getSvrBlobMapper() {

    return new SvrBlobMapper();
  }

  /**
   * Get the maximum Size for LOBs to be cached.
   *
   * @return The maximum Size for LOBs to be cached
   */
  static long getSQLQueryCacheMaximumClobBlobSize() {

    final String maximumClobBlobSize = norvora.util.resources.Configuration
      .getProperty("norvora.sqlquerycache.lob.max.size");
    if (maximumClobBlobSize == null) {
      // if no value is configured, a default value of 250000 is used.
      return 250000;
    }

    try {
      // The setting is parsed as an int, so a value outside int range, such as "3000000000", fails
      // to parse and falls back to 250000, just as text that is not a number does. The property is
      // read again on every call, i.e. once for each clob or blob read.
      return Integer.valueOf(maximumClobBlobSize).intValue();
    } catch (final NumberFormatException nfe) {
      // The fallback is logged only when tracing is on; the default is returned either way.
      if (Trace.atLeast(Trace.kTraceOn)) {
        final LocalisableString maxLobSizeNotANumber =
          new LocalisableString(INFRASTRUCTURE.LOG_ID_INF_SQL_QUERY_CACHE_MAX_LOB_SIZE_NOT_A_NUMBER_DEFAULT_USED);
        maxLobSizeNotANumber.arg(maximumClobBlobSize);
        maxLobSizeNotANumber.arg(250000l);

        Trace.kTopLevelLogger
          .info(maxLobSizeNotANumber.getMessage());
      }
      // a value cannot be obtained from the configured value. Returning the default
      return 250000;
    }
  }

  /** Utility class to map strings, which reads the column as a clob if it is
   * of that type, and otherwise trims trailing spaces from the string read.
   * Handles null strings by returning "". */
  static class SvrStringMapper implements ColumnMapper {

    /**
     * Set column as String
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      // A null String is written as a CHAR null, the same as an empty one.
      final String s = (String) value;
      if (s == null) {
        sqlStatement.setNull(col, Types.CHAR);
      } else {
        // Only trailing spaces are removed, and a string that is empty after trimming is stored as
        // NULL. For example, "ab  " is stored as "ab", and "   " is stored as NULL.
        final String st = StringUtil.rtrimSpacesOnly(s);
        if (st.length() != 0) {
          sqlStatement.setCharacterStream(col, new StringReader(st), st
            .length());
        } else {
          sqlStatement.setNull(col, Types.CHAR);
        }
      }
    }

    /**
     * Get column as String
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {
      boolean isColumnCacheable = true;
      String s = null;
      final ResultSetMetaData metaData = rs.getMetaData();
      // CLOB columns are read through the Clob API; every other type is read with getString. In
      // both paths a NULL or empty value becomes "", which mirrors the write side storing "" as
      // NULL.
      if (metaData.getColumnType(col) == java.sql.Types.CLOB) {
        final Clob c = rs.getClob(col);
        if (c != null && c.length() != 0) {
          // Clob positions start at 1. The length is cast to int, so the whole text must fit in a
          // single String.
          s = c.getSubString(1, (int) c.length());
          f.set(target, s);
          // The value has already been set on the target; a large clob only marks the column as
          // not cacheable. Every mapper returns true except this one and the blob mapper.
          if (c.length() > getSQLQueryCacheMaximumClobBlobSize()) {
            isColumnCacheable = false;
          }
          // Close the character stream of the clob
          try {
            c.getCharacterStream().close();
          } catch (final IOException io) {
            throw new SQLException(io.getMessage());
          }
        } else {
          f.set(target, "");
        }
      } else {
        s = rs.getString(col);
        if (s == null) {
          s = "";
        }
        f.set(target, StringUtil.rtrimSpacesOnly(s));
      }

      return isColumnCacheable;
    }

  };

  // ___________________________________________________________________________
  /** Utility class to map longs */
  static class SvrInt64Mapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      final long v = ((Long) value).longValue();
      // A long of 0 is written as NULL. On reading, JDBC getLong returns 0 for NULL, so 0 and NULL
      // map to each other in both directions.
      if (v == 0) {
        sqlStatement.setNull(col, Types.INTEGER);
      } else {
        sqlStatement.setLong(col, v);
      }
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      f.set(target, rs.getLong(col));

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map integers */
  static class SvrInt32Mapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      sqlStatement.setInt(col, ((Integer) value).intValue());
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      f.set(target, rs.getInt(col));

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map shorts */
  static class SvrInt16Mapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      sqlStatement.setShort(col, ((Short) value).shortValue());
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      f.set(target, rs.getShort(col));

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map bytes */
  static class SvrInt8Mapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      sqlStatement.setByte(col, ((Byte) value).byteValue());
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      f.set(target, rs.getByte(col));

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map chars */
  static class SvrCharMapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      // A Character value becomes a one-character string, e.g. 'x' becomes "x".
      sqlStatement.setString(col, String.valueOf(value));
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      final String s = rs.getString(col);
      // A NULL or empty column reads as a single space; otherwise only the first character is
      // kept.
      final Character c = StringUtil.isNullOrEmpty(s) ? Character
        .valueOf(' ') : Character.valueOf(s.charAt(0));
      f.set(target, c);

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map floats */
  static class SvrFloatMapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      sqlStatement.setFloat(col, ((Float) value).floatValue());
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      f.set(target, new Float(rs.getFloat(col)));

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map doubles */
  static class SvrDoubleMapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      sqlStatement.setDouble(col, ((Double) value).doubleValue());
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      f.set(target, new Double(rs.getDouble(col)));

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map booleans */
  static class SvrBooleanMapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      // Booleans are written as the strings "1" and "0", not as SQL booleans.
      sqlStatement.setString(col,
        ((Boolean) value).booleanValue() ? "1" : "0");
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException, NumberFormatException {

      boolean b = false;

      final String s = rs.getString(col);
      if (s != null) {
        // Only the first character is examined, so "Yes" and "true" read as true and "No" as
        // false. Any other leading character throws NumberFormatException. A NULL column reads as
        // false.
        final char sc = s.charAt(0);
        switch (sc) {
          case '1':
          case 'Y':
          case 'y':
          case 'T':
          case 't':
            b = true;
            break;
          case '0':
          case 'N':
          case 'n':
          case 'F':
          case 'f':
            b = false;
            break;
          default:
            throw new NumberFormatException();
        }
      }
      f.set(target, b);
      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map decimals */
  static class SvrMoneyMapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      // Money is passed and read as a double, not as a decimal type.
      sqlStatement
        .setDouble(col, ((Money) value).getValue());
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      f.set(target, new Money(rs.getDouble(col)));

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map dates */
  static class SvrDateMapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      final Date d = (Date) value;
      // The zero date and NULL stand for each other: kZeroDate is written as NULL, and NULL is
      // read back as kZeroDate.
      if (d.equals(Date.kZeroDate)) {
        sqlStatement.setNull(col, Types.DATE);
      } else {
        sqlStatement.setDate(col,
          new java.sql.Date(d.getDateTime().asLong()));
      }
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      final java.util.Date d = rs.getDate(col);
      final Date dateValue = d == null ? Date.kZeroDate
        : new Date(new DateTime(d.getTime()));
      f.set(target, dateValue);

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map datetimes */
  static class SvrDateTimeMapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      final DateTime d = (DateTime) value;
      // kZeroDateTime is written as NULL, and NULL reads back as kZeroDateTime, so neither state
      // is stored as a real timestamp.
      if (d.equals(DateTime.kZeroDateTime)) {
        sqlStatement.setNull(col, Types.TIMESTAMP);
      } else {
        sqlStatement.setTimestamp(col, new Timestamp(d.asLong()));
      }
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {

      final java.util.Date d = rs.getTimestamp(col);
      final DateTime dateTimeValue = d == null ? DateTime.kZeroDateTime
        : new DateTime(d.getTime());
      f.set(target, dateTimeValue);

      return true;
    }

  }

  // ___________________________________________________________________________
  /** Utility class to map blobs */
  static class SvrBlobMapper implements ColumnMapper {

    /**
     * Set column
     */
    @Override
    public void setColumn(final PreparedStatement sqlStatement, final int col,
      final Object value) throws SQLException {

      final Blob b = (Blob) value;
      // The empty-blob constant is written as NULL.
      if (b.equals(Blob.kEmptyBlob)) {
        sqlStatement.setNull(col, Types.BLOB);
      } else {
        // pass a copy of the bytes of the Blob
        sqlStatement.setBinaryStream(col,
          new ByteArrayInputStream(b.copyBytes()), b.length());
      }
    }

    /**
     * Get column
     */
    @Override
    public boolean getColumn(final Object target, final Field f,
      final ResultSet rs, final int col) throws SQLException,
      IllegalAccessException {
      boolean isColumnCacheable = true;
      final java.sql.Blob blob = rs.getBlob(col);
      // A NULL blob and a zero-length blob both read back as a new empty Blob. Blob positions
      // start at 1, and the length is cast to int.
      if (blob != null && blob.length() != 0) {
        final long blobLength = blob.length();
        // The bytes are copied out of the JDBC blob while the result set is still positioned on
        // this row.
        f.set(target, new Blob(blob.getBytes(1, (int) blobLength)));
        // A blob longer than the configured limit is still set on the target but is reported as
        // not cacheable.
        if (blobLength > getSQLQueryCacheMaximumClobBlobSize()) {
          isColumnCacheable = false;
        }
      } else {
        f.set(target, new Blob());
      }

      return isColumnCacheable;
    }

  }

  // ___________________________________________________________________________
  /** Oracle flavour - does not do anything special */
  static class Oracle extends DatabaseFlavour {

    /** {@inheritDoc} */
    @Override
    public DatabaseFlavour.ExceptionType diagnoseException(
      final String sqlState, final int errorCode) {

      // A null SQL state always gives kUnknownError, whatever the error code.
      if (sqlState != null) {
        // Under state 23000, code 1 is a duplicate key and 1401 is an overflow. Every other code
        // in this state is classed as a foreign key violation.
        if ("23000".equals(sqlState)) {
          if (errorCode == 1) {
            return DatabaseFlavour.ExceptionType.kDuplicate;
          } else if (errorCode == 1401) {
            return DatabaseFlavour.ExceptionType.kOverflow;
          } else {
            return DatabaseFlavour.ExceptionType.kForeignKeyViolation;
          }
        } else if ("61000".equals(sqlState)
          || ("99999".equals(sqlState) && errorCode == 30006)) {
          return DatabaseFlavour.ExceptionType.kRecordLocked;
        } else if ("72000".equals(sqlState)) {
          // Only these two codes are classified under 72000; any other 72000 code falls through to
          // kUnknownError.
          if (errorCode == 1461) {
            return DatabaseFlavour.ExceptionType.kOverflow;
          } else if (errorCode == 12899) {
            return DatabaseFlavour.ExceptionType.kOverflow;
          }
        } else if ("28000".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kCannotConnect;
        }
      }

      return DatabaseFlavour.ExceptionType.kUnknownError;
    }
  }

  // ___________________________________________________________________________
  /** H2 flavour - does not do anything special */
  static class H2 extends DatabaseFlavour {

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFlavour.ExceptionType diagnoseException(final String sqlState, final int sqlCode) {

      // H2 is classified by vendor code alone and ignores the SQL state. A code of 0 gives
      // kUnknownError.
      if (sqlCode != 0) {
        if (sqlCode == 23505) {
          return DatabaseFlavour.ExceptionType.kDuplicate;
        } else if (sqlCode == 50200) {
          return DatabaseFlavour.ExceptionType.kRecordLocked;
        } else if (sqlCode == 22001) {
          return DatabaseFlavour.ExceptionType.kOverflow;
        } else if (sqlCode == 90067 || sqlCode == 90013) {
          return DatabaseFlavour.ExceptionType.kCannotConnect;
        }
      }

      return DatabaseFlavour.ExceptionType.kUnknownError;
    }
  }

  // ___________________________________________________________________________
  /** DB2 flavour */
  static class DB2 extends DatabaseFlavour {

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFlavour.ExceptionType diagnoseException(
      final String sqlState, final int errorCode) {

      // DB2 is classified by SQL state alone and ignores the error code.
      if (sqlState != null) {
        if ("23505".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kDuplicate;
        } else if ("40001".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kRecordLocked;
        } else if ("22001".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kOverflow;
        } else if ("28000".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kCannotConnect;
        }
      }

      return DatabaseFlavour.ExceptionType.kUnknownError;
    }

  }

  // ___________________________________________________________________________
  /** DB2 Flavour on zOS - 64 bit identifiers may be stored either as bigint
   * columns or as byte columns.
   */
  static class DB2OnZos extends DB2 {

    /** Long mapper which checks once, on first use, whether the parameter is
     * of type bigint. If it is, the value is set as a long; otherwise it is
     * converted to bytes. */
    static class SvrInt64MapperDB2OnZos extends SvrInt64Mapper {

      /** -1 if not yet determined, 1 if bigint, 0 otherwise */
      private static byte zosBigint = -1;

      /**
       * Set column
       */
      @Override
      public void setColumn(final PreparedStatement sqlStatement,
        final int col, final Object value) throws SQLException {

        // The flag is static, so the parameter type seen on the first call decides how every later
        // long is written, for every statement, column and instance of this mapper. A value of 1
        // means bigint; 0 means the value is sent as bytes.
        if (zosBigint == -1) {
          final ParameterMetaData pm = sqlStatement
            .getParameterMetaData();
          if (pm.getParameterType(col) == Types.BIGINT) {
            zosBigint = 1;
          } else {
            zosBigint = 0;
          }
        }
        if (zosBigint != 1) {
          // In byte form, 0 is written as a CHAR null, matching the base mapper's rule that 0
          // stands for no value.
          if (((Long) value).longValue() == 0) {
            sqlStatement.setNull(col, Types.CHAR);
          } else {
            final long number = ((Long) value).longValue();
            sqlStatement.setBytes(col, UniqueIDUtil.longToBytes(number));
          }
        } else {
          super.setColumn(sqlStatement, col, value);
        }
      }

      /**
       * Get column
       */
      @Override
      public boolean getColumn(final Object target, final Field f,
        final ResultSet rs, final int col) throws SQLException,
        IllegalAccessException {
        final ResultSetMetaData metaData = rs.getMetaData();

        // if bigint or integer, then use getLong, else use getBytes
        if ((metaData.getColumnType(col) == Types.BIGINT)
          || metaData.getColumnType(col) == Types.INTEGER) {
          f.set(target, rs.getLong(col));
        } else {
          final byte[] id = rs.getBytes(col);
          f.set(target, UniqueIDUtil.bytesToLong(id));
        }

        return true;
      }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ColumnMapper getSvrInt64Mapper() {
      // Because the static mapping table calls this getter, the byte-aware long mapper replaces
      // the default one for every long field on z/OS.
      return new SvrInt64MapperDB2OnZos();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFlavour.ExceptionType diagnoseException(
      final String sqlState, final int errorCode) {

      if (sqlState != null) {
        if ("23505".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kDuplicate;
        } else if ("57033".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kRecordLocked;
        } else if ("22001".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kOverflow;
        } else if ("28000".equals(sqlState)) {
          return DatabaseFlavour.ExceptionType.kCannotConnect;
        }
      }

      return DatabaseFlavour.ExceptionType.kUnknownError;
    }

  }

}

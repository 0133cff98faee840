package norvora.util.dataaccess;

import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.resources.TraceLogger;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Logger;

/**
 * Utility class to assist the logging SQL statements that contain bound
 * parameter variables using their actual values.
 *
 */
public class PreparedStatementLogger {

  /**
   * Prefix of each traced SQL statement.
   */
  private static final String kSqlTraceHeader = "SQL: ";

  /**
   * String representations of the bound parameter values, indexed by
   * parameter position.
   */
  private final ArrayList<Object> parameterValues;

  /**
   * String representation of the statement to be logged with substituted
   * values.
   */
  private final String sqlTemplate;

  /**
   * Name of the entity associated with this SQL statement.
   * Will be used as a trace category name.
   */
  private final String entityName;

  /**
   * Constructor
   *
   * @param sqlStatement
   * String representation of the statement to be logged.
   * @param entityName
   * Entity name.
   */
  public PreparedStatementLogger(final String sqlStatement,
    final String entityName) {

    this.sqlTemplate = sqlStatement;
    parameterValues = new ArrayList<>();
    this.entityName = entityName;
  }

  /**
   * Write SQL statement string to the trace file.
   */
  public void showSQL() {

    if (!Trace.tracingSql()) {
      return;
    }

    final Logger namedLogger =
      TraceLogger.getTraceLogger("Trace.DataAccess."
        + this.entityName);
    namedLogger
      .info(PreparedStatementLogger.kSqlTraceHeader + dumpSQL());
  }

  /**
   * @return The SQL statement with substituted parameter values.
   */
  public String dumpSQL() {

    final StringBuffer buffer = new StringBuffer();
    int questionMarkCount = 0;

    // This trick ensures the last part of the template string
    // will be loop-processed, even if it doesn't end in a question mark.
    final StringTokenizer strTok =
      new StringTokenizer(sqlTemplate + " ", "?");
    // Thanks to the appended space, a template ending in "?" still yields a final token after the
    // last placeholder. Consecutive "?" characters produce no empty token between them.
    while (strTok.hasMoreTokens()) {
      final String sqlPiece = strTok.nextToken();
      buffer.append(sqlPiece);

      Object value;
      try {
        // Values are held at their JDBC positions starting at 1, and index 0 is unused. For
        // example, values saved at positions 1 and 2 give a list of size 3, filling the first two
        // placeholders from get(1) and get(2).
        if (parameterValues.size() > 1 + questionMarkCount) {
          value = parameterValues.get(1 + questionMarkCount++);
        } else if (strTok.hasMoreTokens()) {
          // A placeholder with no saved value is printed as "null". The final token gets an empty
          // string, since no placeholder follows it.
          value = null;
        } else {
          value = "";
        }
        // Concatenate with "" to cope with null and primitives
        buffer.append("" + value);
      } catch (final Throwable e) {
        // A failure while formatting a value is written into the output instead of being thrown
        // out of the logger.
        buffer.append("Error when producing SQL log: " + e.toString());
      }
    }

    // Strip off the white space character added earlier
    return buffer.toString().trim();
  }

  /**
   * Saves string representations of bound parameter values to be substituted
   * in the SQL statement string.
   *
   * @param position
   * position of the bound parameter value
   *
   * @param objValue
   * the parameter value.
   */
  public void saveQueryParamValue(final int position,
    final Object objValue) {

    // With tracing off nothing is saved, so a later dumpSQL prints "null" for each placeholder.
    if (!Trace.tracingSql()) {
      return;
    }

    Object loggedValue = objValue;

    // Truncate long strings in trace output for better readability.
    if (objValue instanceof String) {
      String tempStringValue = (String) objValue;

      if (Trace.tracingSql()) {
        final Integer temp =
          Configuration
            .getIntProperty("norvora.trace.dataaccess.maxstringlength");
        // The limit defaults to 1000 characters when the property is unset.
        final int maxLength = (temp == null) ? 1000 : temp.intValue();

        // The test is length >= maxLength. With maxLength 1000, a string of exactly 1000
        // characters keeps all 1000 characters and gains "...".
        if (tempStringValue.length() > maxLength - 1) {
          tempStringValue = tempStringValue.substring(0, maxLength) + "...";
        }
      }
      loggedValue = tempStringValue;
    }

    // Numbers are logged bare and all other values in single quotes, with embedded quotes left as
    // they are.
    final String strValue = (loggedValue == null)
      // String.valueOf is used instead of toString() to avoid a
      // null pointer exception.
      ? String.valueOf(loggedValue)
      : (loggedValue instanceof Number) ? loggedValue.toString()
        : ("'" + loggedValue.toString() + "'");

    // The list is padded with nulls so that a position can be saved in any order, including beyond
    // the current size.
    while (position >= parameterValues.size()) {
      parameterValues.add(null);
    }

    parameterValues.set(position, strValue);
  }

}

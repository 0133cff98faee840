package norvora.util.transaction;

import java.util.Arrays;

/**
 * A key is the normalised SQL text, the result class and the parameter values. Equal keys hit the
 * same entry.
 */
public final class SQLQueryCacheKey {

  private final String sql;

  private final Object[] parameters;

  private final Class<?> resultClass;

  /**
   * Constructor.
   *
   * @param sqlStatement
   *          The SQL query.
   *
   * @param resultClass
   *          The class of the result.
   *
   * @param parameters
   *          The parameters of the SQL query.
   */
  public SQLQueryCacheKey(final String sqlStatement, final Class<?> resultClass,
    final Object[] parameters) {

    // Upper-casing makes lookups and table matching ignore case. The trailing space lets a table
    // name at the very end still be followed by a space, e.g. "select * from t1" becomes "SELECT *
    // FROM T1 ". A null sqlStatement throws NullPointerException.
    this.sql = sqlStatement.toUpperCase() + " ";
    this.resultClass = resultClass;
    this.parameters = parameters;
  }

  /**
   * Verifies if the stored SQL query is affected by a statement executed on
   * the given table.
   *
   * @param affectedTable
   *          The table affected by the executed SQL statement.
   *
   * @return true, if the stored SQL query refers to the affected table; false
   *         otherwise.
   */
  public boolean isAffectedBySQLStatement(final String affectedTable) {

    // Commas, parentheses and whitespace become spaces, and a leading space is added, so each
    // identifier is space-bounded. For example, "SELECT A FROM T1,T2 " becomes " SELECT A FROM T1
    // T2 ". "t2" matches, but "T" does not match inside "T1".
    final String normalizedSql = " " + sql.replaceAll("[,()\\s]", " ");

    if (normalizedSql.contains(" " + affectedTable.toUpperCase() + " ")) {

      return true;
    }

    return false;
  }

  @Override
  public boolean equals(final Object object) {

    boolean returnValue = true;

    if (this == object) {

      return returnValue;
    }

    SQLQueryCacheKey that = null;

    if (object instanceof SQLQueryCacheKey) {

      that = (SQLQueryCacheKey) object;

      // Parameters are compared element by element with equals, the result class by identity, and
      // the SQL after normalisation.
      if (!(Arrays.equals(parameters, that.parameters) && resultClass == that.resultClass
        && sql.equals((that.sql)))) {

        returnValue = false;
      }

    } else {

      returnValue = false;
    }

    return returnValue;
  }

  @Override
  public int hashCode() {

    // This is consistent with equals. A null parameter array and a null result class each hash to
    // 0.
    return sql.hashCode() ^ Arrays.hashCode(parameters) ^ getResultClassHashCode();
  }

  private int getResultClassHashCode() {

    return resultClass != null ? resultClass.hashCode() : 0;
  }

  public String getSQL() {

    return sql;
  }

  public Object[] getParameters() {

    // Returns the stored array itself.
    return parameters;
  }

  public String getParametersAsFormattedString() {

    // Both null and empty parameters give an empty string.
    if (getParameters() == null) {
      return "";
    }

    final int numberOfParameters = getParameters().length;

    if (numberOfParameters == 0) {
      return "";
    }

    final StringBuffer parameterValues = new StringBuffer();
    boolean firstParameterValue = true;

    // For example, {1, null, "x"} gives "1, null, x".
    for (int i = 0; i < numberOfParameters; i++) {

      final Object currentObject = parameters[i];

      if (!firstParameterValue) {

        parameterValues.append(",");
        parameterValues.append(" ");
      }

      firstParameterValue = false;

      if (currentObject == null) {
        parameterValues.append("null");
      } else {
        parameterValues.append(currentObject.toString());
      }
    }

    return parameterValues.toString();
  }

}

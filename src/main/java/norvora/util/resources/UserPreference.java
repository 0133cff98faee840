package norvora.util.resources;

import norvora.util.exception.AppRuntimeException;
import norvora.util.transaction.TransactionInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the preferences of users, e.g. "timezone" or "g11n.btd", from the
 * USERPREFERENCE table, within the current transaction.
 */
public final class UserPreference {

  /** Query of one preference of one user. */
  private static final String kSQLQuery = "SELECT PREFERENCEVALUE"
    + " FROM USERPREFERENCE WHERE USERNAME = ? AND PREFERENCENAME = ?";

  private UserPreference() {
    // Prevent instantiation
  }

  /**
   * Returns a preference of the current program user.
   *
   * @param name The preference name.
   * @return The value, or null when it is not set or there is no current
   * transaction.
   */
  public static String getPreference(final String name) {

    final TransactionInfo info = TransactionInfo.getInfo();
    if (info == null) {
      return null;
    }
    return getPreference(info.getInfoProgramUser(), name);
  }

  /**
   * Returns a preference of a user.
   *
   * @param userName The user name.
   * @param name The preference name.
   * @return The value, or null when it is not set or the transaction has no
   * connection.
   */
  static String getPreference(final String userName, final String name) {

    final Connection connection = TransactionInfo.getInfo().getInfoConnection();
    if (connection == null) {
      return null;
    }
    try {
      final PreparedStatement statement =
        connection.prepareStatement(kSQLQuery);
      try {
        statement.setString(1, userName);
        statement.setString(2, name);
        final ResultSet resultSet = statement.executeQuery();
        try {
          return resultSet.next() ? resultSet.getString(1) : null;
        } finally {
          resultSet.close();
        }
      } finally {
        statement.close();
      }
    } catch (final SQLException e) {
      throw new AppRuntimeException(e);
    }
  }
}

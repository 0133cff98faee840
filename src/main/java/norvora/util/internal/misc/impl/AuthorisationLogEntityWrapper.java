package norvora.util.internal.misc.impl;

import norvora.util.exception.AppException;
import norvora.util.internal.AuthorisationLogInterface;
import norvora.util.internal.security.impl.SecurityCacheLoaderImpl;
import norvora.util.message.INFRASTRUCTURE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Writes each authorisation failure as a row of the AUTHORISATIONFAILURELOG
 * table. The row is written and committed outside the current transaction,
 * which the failure rolls back.
 */
public class AuthorisationLogEntityWrapper
    implements AuthorisationLogInterface {

  /** Inserts a failure. */
  private static final String kInsertSQL = "INSERT INTO AUTHORISATIONFAILURELOG"
      + " (USERNAME, IDENTIFIER, FAILURETIME) VALUES (?, ?, ?)";

  /**
   * Writes the failure.
   *
   * @param userName the user refused
   * @param identifier the security or function identifier refused
   * @throws AppException if the row cannot be written
   */
  public void logFailure(final String userName, final String identifier)
      throws AppException {

    // Every failure, checked or runtime and including a failed open, becomes one database error
    // whose argument is the cause's message.
    try {
      final Connection connection = SecurityCacheLoaderImpl.openConnection();
      PreparedStatement statement = null;

      try {
        statement = connection.prepareStatement(kInsertSQL);
        statement.setString(1, userName);
        statement.setString(2, identifier);
        statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        statement.executeUpdate();
      } finally {
        // The nested finally hands the connection back even when closing the statement throws.
        try {
          if (statement != null) {
            statement.close();
          }
        } finally {
          SecurityCacheLoaderImpl.closeConnection(connection);
        }
      }
    } catch (final Exception e) {
      final AppException ae =
          new AppException(INFRASTRUCTURE.RUN_ID_OTHER_DATABASE, e);
      ae.arg(e.getMessage());
      throw ae;
    }
  }
}

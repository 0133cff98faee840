package norvora.util.internal.security.impl;

import norvora.util.exception.AppRuntimeException;
import norvora.util.resources.Configuration;
import norvora.util.security.ExtendedUserInfoDetails;
import norvora.util.security.FIDSIDDetails;
import norvora.util.security.SecurityCacheLoader;
import norvora.util.security.SecurityGroupAndSIDDetails;
import norvora.util.security.UserRoleDetails;
import norvora.util.transaction.DatabaseConnection;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.StringList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the security tables of the schema script. As
 * <code>PropertyCacheLoader</code> does, it reads outside the current
 * transaction: in the application server in a transaction of its own, else
 * on a connection of its own.
 */
public class SecurityCacheLoaderImpl implements SecurityCacheLoader {

  /** Function identifiers with their SIDs. */
  private static final String kFidSidSQL =
      "SELECT FIDNAME, SIDNAME, FIDENABLED FROM SECURITYFID";

  /** Users with their roles. */
  private static final String kUsersSQL =
      "SELECT USERNAME, ROLENAME FROM USERS";

  /** Roles no user has. */
  private static final String kNonUserRolesSQL = "SELECT ROLENAME FROM"
      + " SECURITYROLE WHERE ROLENAME NOT IN (SELECT ROLENAME FROM USERS)";

  /** Alternate login IDs. */
  private static final String kLoginIDsSQL =
      "SELECT USERNAME, LOGINID, UPPERLOGINID FROM EXTENDEDUSERSINFO";

  /** Groups of a role. */
  private static final String kRoleGroupsSQL =
      "SELECT GROUPNAME FROM SECURITYROLEGROUP WHERE ROLENAME = ?";

  /** SIDs of a group with their types. */
  private static final String kGroupSidSQL = "SELECT G.SIDNAME, S.SIDTYPE"
      + " FROM SECURITYGROUPSID G JOIN SECURITYIDENTIFIER S"
      + " ON G.SIDNAME = S.SIDNAME WHERE G.GROUPNAME = ?";

  /** SIDs of a type. */
  private static final String kSIDsByTypeSQL =
      "SELECT SIDNAME FROM SECURITYIDENTIFIER WHERE SIDTYPE = ? ORDER BY SIDNAME";

  /** The stored (salted, hashed) password of a user. */
  private static final String kPasswordSQL =
      "SELECT PASSWORD FROM USERS WHERE USERNAME = ?";

  /** Reads one object from the current row of a result set. */
  private interface RowReader<T> {

    T read(ResultSet resultSet) throws SQLException;
  }

  /**
   * {@inheritDoc}
   */
  public List<FIDSIDDetails> joinFidSidFunctionIdentifier() {

    return query(kFidSidSQL, new RowReader<FIDSIDDetails>() {
      @Override
      public FIDSIDDetails read(final ResultSet r) throws SQLException {
        return new FIDSIDDetails(r.getString(1), r.getString(2),
            r.getBoolean(3));
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  public List<UserRoleDetails> readAllUsers() {

    return query(kUsersSQL, new RowReader<UserRoleDetails>() {
      @Override
      public UserRoleDetails read(final ResultSet r) throws SQLException {
        return new UserRoleDetails(r.getString(1), r.getString(2));
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  public List<UserRoleDetails> readAllNonUserRoles() {

    return query(kNonUserRolesSQL, new RowReader<UserRoleDetails>() {
      @Override
      public UserRoleDetails read(final ResultSet r) throws SQLException {
        return new UserRoleDetails(null, r.getString(1));
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  public List<ExtendedUserInfoDetails> readLoginIDsToUsers() {

    return query(kLoginIDsSQL, new RowReader<ExtendedUserInfoDetails>() {
      @Override
      public ExtendedUserInfoDetails read(final ResultSet r)
          throws SQLException {
        return new ExtendedUserInfoDetails(r.getString(1), r.getString(2),
            r.getString(3));
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  public StringList readRoleGroups(final String roleName) {

    return new StringList(query(kRoleGroupsSQL, new RowReader<String>() {
      @Override
      public String read(final ResultSet r) throws SQLException {
        return r.getString(1);
      }
    }, roleName));
  }

  /**
   * {@inheritDoc}
   */
  public List<SecurityGroupAndSIDDetails> joinGroupSid(final String groupName) {

    return query(kGroupSidSQL, new RowReader<SecurityGroupAndSIDDetails>() {
      @Override
      public SecurityGroupAndSIDDetails read(final ResultSet r)
          throws SQLException {
        return new SecurityGroupAndSIDDetails(r.getString(1), r.getString(2));
      }
    }, groupName);
  }

  /**
   * {@inheritDoc}
   */
  public StringList readSIDsByType(final String sidType) {

    return new StringList(query(kSIDsByTypeSQL, new RowReader<String>() {
      @Override
      public String read(final ResultSet r) throws SQLException {
        return r.getString(1);
      }
    }, sidType));
  }

  /**
   * {@inheritDoc}
   */
  public boolean isUserOnTable(final String userName) {

    return readPassword(userName) != null;
  }

  /**
   * Reads the stored, salted and hashed password of a user.
   *
   * @param userName the user name as stored
   * @return the stored password, "" if the user has none, null if there
   * is no such user
   */
  public String readPassword(final String userName) {

    final List<String> passwords = query(kPasswordSQL, new RowReader<String>() {
      @Override
      public String read(final ResultSet r) throws SQLException {
        final String password = r.getString(1);
        return password == null ? "" : password;
      }
    }, userName);

    return passwords.isEmpty() ? null : passwords.get(0);
  }

  /**
   * Runs a query with string parameters outside the current transaction.
   *
   * @return one object per row
   */
  private static <T> List<T> query(final String sql,
      final RowReader<T> reader, final String... parameters) {

    final List<T> rows = new ArrayList<T>();

    try {
      final Connection connection = openConnection();
      PreparedStatement statement = null;

      try {
        statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
          statement.setString(i + 1, parameters[i]);
        }
        final ResultSet resultSet = statement.executeQuery();
        try {
          while (resultSet.next()) {
            rows.add(reader.read(resultSet));
          }
        } finally {
          resultSet.close();
        }
      } finally {
        try {
          if (statement != null) {
            statement.close();
          }
        } finally {
          closeConnection(connection);
        }
      }
    } catch (final AppRuntimeException e) {
      throw e;
    } catch (final Exception e) {
      throw new AppRuntimeException(e);
    }
    return rows;
  }

  /**
   * Opens a connection outside the current transaction: in the application
   * server the current transaction is suspended for a new one, otherwise a
   * connection of its own is taken. Pair with
   * {@link #closeConnection(Connection)}.
   *
   * @return the connection
   * @throws Exception if no connection can be had
   */
  public static Connection openConnection() throws Exception {

    if (Configuration.runningInAppServer()) {
      TransactionInfo.suspendTransaction();
      return TransactionInfo.getInfo().getInfoConnection();
    }
    final Connection connection = DatabaseConnection.getDatabaseConnection();

    connection.setAutoCommit(false);
    return connection;
  }

  /**
   * Commits and closes a connection from {@link #openConnection()}, resuming
   * the suspended transaction in the application server.
   *
   * @param connection the connection
   * @throws Exception if the commit fails
   */
  public static void closeConnection(final Connection connection)
      throws Exception {

    if (Configuration.runningInAppServer()) {
      TransactionInfo.resumeTransaction(false);
    } else {
      try {
        connection.commit();
      } finally {
        connection.close();
      }
    }
  }
}

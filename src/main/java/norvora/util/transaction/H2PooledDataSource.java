package norvora.util.transaction;

import norvora.util.resources.Configuration;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.h2.jdbcx.JdbcDataSource;

/**
 * H2 connection pool. The DataSource will open new connections, and pool them
 * up to x connections. If there are more connections opened than this, they
 * will not be pooled. If there are more connections in use, then the DataSource
 * will block.
 */

public class H2PooledDataSource
    implements
      DataSource,
      Serializable,
      Referenceable {

  /**
   * The serial version UID
   */
  private static final long serialVersionUID = 6272964178098073521L;

  /**
   * The underlying H2 data source supplying pooled connections
   */
  private final JdbcDataSource dataSource;

  /**
   * Idle connections ready for reuse; as a stack, the most recently returned one is handed out
   * first.
   */
  private final Stack<PooledConnection> recycledConnections = new Stack<PooledConnection>();

  /**
   * One listener is shared by every pooled connection and routes close and error events back to
   * this pool.
   */
  private final PoolConnectionEventListener poolConnectionEventListener = new PoolConnectionEventListener();

  private PrintWriter logWriter;

  /**
   * Upper bound on connections handed out at once. After it is lowered, connections returned while
   * the count is still at or above it are closed, not pooled.
   */
  private int maxConnections = 10;

  /**
   * Number of one-second waits getConnection allows when the pool is full; 60 by default.
   */
  private int timeout = 60;

  /**
   * Connections currently handed out; guarded by this object's lock and never below zero.
   */
  private int activeConnections;

  /**
   * Creates a new datasource.
   *
   */
  public H2PooledDataSource() {
    final String databaseName = Configuration
        .getStaticProperty("norvora.db.name"); //$NON-NLS-1$
    dataSource = new JdbcDataSource();

    // Defaults to the user's home directory when no directory is configured.
    String databaseDirectory = "~/"; //$NON-NLS-1$
    if (Configuration.getStaticProperty("norvora.db.h2.directory") != null //$NON-NLS-1$
        && !Configuration.getStaticProperty("norvora.db.h2.directory") //$NON-NLS-1$
            .equals("")) { //$NON-NLS-1$
      if (Configuration.getStaticProperty("norvora.db.h2.mode") != null //$NON-NLS-1$
          && Configuration.getStaticProperty("norvora.db.h2.mode") //$NON-NLS-1$
              .equalsIgnoreCase("embedded")) { //$NON-NLS-1$
        databaseDirectory = new StringBuffer().append("file:") //$NON-NLS-1$
            .append(Configuration.getStaticProperty("norvora.db.h2.directory")) //$NON-NLS-1$
            .append("/").toString(); //$NON-NLS-1$
      } else {
        databaseDirectory = new StringBuffer()
            .append(Configuration.getStaticProperty(
                "norvora.db.h2.directory")) //$NON-NLS-1$
            .append("/").toString(); //$NON-NLS-1$
      }
    }
    String databaseMode = "jdbc:h2:tcp://localhost/" + databaseDirectory; //$NON-NLS-1$

    if (Configuration.getStaticProperty("norvora.db.h2.mode") != null //$NON-NLS-1$
        && Configuration.getStaticProperty("norvora.db.h2.mode") //$NON-NLS-1$
            .equalsIgnoreCase("embedded")) { //$NON-NLS-1$
      databaseMode = "jdbc:h2:" + databaseDirectory; //$NON-NLS-1$
    }

    dataSource.setURL(new StringBuffer().append(databaseMode)
        .append(databaseName).append(";schema=") //$NON-NLS-1$
        .append(Configuration.getDBUsername()).append(";FILE_LOCK=NO")
        .append(";MVCC=").append(getMVCC()).append(";LOCK_TIMEOUT=")
        .append(getLockTimeOut())
        .toString());
    dataSource.setUser(Configuration.getDBUsername());
    dataSource.setPassword(Configuration.getDBPassword());
    // Taken once from the underlying source; a later setLogWriter changes only this field.
    logWriter = dataSource.getLogWriter();
  }

  /**
   * Unsupported
   *
   * @return false always
   */
  @Override
  public boolean isWrapperFor(final Class<?> iface) throws SQLException {
    return false;
  }

  /**
   * Unsupported
   *
   * @throws UnsupportedOperationException
   *           always
   */
  @Override
  public <T> T unwrap(final Class<T> c) throws SQLException {
    // Throws UnsupportedOperationException rather than SQLException.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the connection URL.
   *
   * @return the URL
   */
  public String getURL() {
    return dataSource.getURL();
  }

  /**
   * Set the connection URL.
   *
   * @param url
   *          the new URL
   */
  public void setURL(final String url) {
    dataSource.setURL(url);
  }

  /**
   * Set the connection password.
   *
   * @param password
   *          the new password
   */
  public void setPassword(final String password) {
    dataSource.setPassword(password);
  }

  /**
   * Get the connection password.
   *
   * @return the connection password
   */
  public String getPassword() {
    return dataSource.getPassword();
  }

  /**
   * Get the connection user.
   *
   * @return the connection user.
   */
  public String getUser() {
    return dataSource.getUser();
  }

  /**
   * Set the user connection.
   *
   * @param user
   *          the connection user
   */
  public void setUser(final String user) {
    dataSource.setUser(user);
  }

  /**
   * Set the maximum number of connections to use.
   *
   * @param max
   *          the new maximum
   */
  public synchronized void setMaxConnections(final int max) {
    // A limit below 1 would make every getConnection wait until timeout. notifyAll lets waiters
    // see a raised limit at once.
    if (max < 1) {
      throw new IllegalArgumentException("Invalid maxConnections value."); //$NON-NLS-1$
    }
    this.maxConnections = max;
    notifyAll();
  }

  /**
   * Get the maximum number of connections to use.
   *
   * @return the maximum number of connections to use.
   */
  public synchronized int getMaxConnections() {
    return maxConnections;
  }

  /**
   * Get the connection login timeout.
   *
   * @return the connection login timeout
   */
  @Override
  public int getLoginTimeout() {
    return timeout;
  }

  /**
   * Set the connection login timeout
   *
   * @param seconds
   *          the timeout length in seconds
   */
  @Override
  public void setLoginTimeout(final int seconds) {
    // Not validated. With 0, a full pool makes getConnection fail at once without waiting.
    this.timeout = seconds;
  }

  /**
   * Get the connection.
   *
   * @return the connection
   * @throws SQLException
   *           if there is an error getting the connection
   */
  @Override
  public Connection getConnection() throws SQLException {
    // The pool always connects with its configured user; the two-argument overload ignores its
    // arguments.
    return getConnection(null, null);
  }

  /**
   * Reuse a pooled connection.
   *
   * @param pc
   *          the pooled connection
   */
  synchronized void recycleConnection(final PooledConnection pc) {
    // Guards against the same connection being returned twice, which would push the count below
    // zero.
    if (activeConnections <= 0) {
      // already returned, or disposed
      throw new AssertionError();
    }
    activeConnections--;
    if (activeConnections < maxConnections) {
      // reuse this connection
      recycledConnections.push(pc);
    } else {
      // if there are too many connections, let it be closed
      closeConnection(pc);
    }
    // Wakes threads in getConnection waiting for a free slot.
    notifyAll();
  }

  /**
   * Close this connection.
   *
   * @param pc
   *          the connection to close
   */
  private void closeConnection(final PooledConnection pc) {
    try {
      pc.close();
    } catch (final SQLException e) {
      // Close failures are only printed; the slot has already been released.
      System.err.println(
          "Error while closing database connection: " + e.toString()); //$NON-NLS-1$
    }
  }

  /**
   * Dispose of this connection without returning it to the pool.
   *
   * @param pc
   *          the connection to close
   */
  synchronized void disposeConnection(final PooledConnection pc) {
    if (activeConnections <= 0) {
      throw new AssertionError();
    }
    // Frees the slot without pooling a connection that reported an error.
    activeConnections--;
    notifyAll();
    closeConnection(pc);
  }

  /**
   * Returns pooled connections to the pool when they are closed, or disposes
   * of them when an error occurs.
   */
  class PoolConnectionEventListener
      implements
        ConnectionEventListener {

    /**
     * Recycle the connection once it has been closed.
     *
     * @param event
     *          the connection event
     */
    @Override
    public void connectionClosed(final ConnectionEvent event) {
      final PooledConnection pc = (PooledConnection) event
          .getSource();
      // getConnection registers the listener again on every checkout, so removing it here keeps
      // one registration per checkout.
      pc.removeConnectionEventListener(this);
      recycleConnection(pc);
    }

    /**
     * Dispose of the connection after an error.
     *
     * @param event
     *          the connection event
     */
    @Override
    public void connectionErrorOccurred(final ConnectionEvent event) {
      final PooledConnection pc = (PooledConnection) event
          .getSource();
      pc.removeConnectionEventListener(this);
      disposeConnection(pc);
    }

  }

  /**
   * Get the connection.
   */
  @Override
  public Connection getConnection(final String username,
      final String password) throws SQLException {
    // i counts one-second waits. With timeout 60 a full pool allows 60 waits and throws on the
    // 61st check. notifyAll can end a wait early, so the real delay may be shorter.
    for (int i = 0;; i++) {
      synchronized (this) {
        if (activeConnections < maxConnections) {
          PooledConnection pc;
          if (!recycledConnections.empty()) {
            pc = recycledConnections.pop();
          } else {
            // A new physical connection is opened only when no idle one is available.
            pc = dataSource.getPooledConnection();
          }
          // The slot is counted only after a handle was obtained, so if this throws the count is
          // unchanged.
          final Connection conn = pc.getConnection();
          // add as an active connection
          activeConnections++;
          pc.addConnectionEventListener(poolConnectionEventListener);
          return conn;
        }
        if (i >= timeout) {
          // SQLState 08001 marks a failure to establish a connection.
          throw new SQLException("Login timeout", "08001", 8001); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
          wait(1000);
        } catch (final InterruptedException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Get the log writer.
   */
  @Override
  public PrintWriter getLogWriter() {
    return logWriter;
  }

  /**
   * Set the log writer.
   *
   * @param logWriter
   *          the log writer
   */
  @Override
  public void setLogWriter(final PrintWriter logWriter) {
    this.logWriter = logWriter;
  }

  @Override
  public Reference getReference() {
    final String factoryClassName = H2DataSourceFactory.class.getName();
    // Lets a JNDI context store this pool as a Reference. URL, user, password, login timeout and
    // maximum are kept as strings for H2DataSourceFactory to rebuild it.
    final Reference ref = new Reference(getClass().getName(),
        factoryClassName,
        null);
    ref.add(new StringRefAddr("url", getURL())); //$NON-NLS-1$
    ref.add(new StringRefAddr("user", getUser())); //$NON-NLS-1$
    ref.add(new StringRefAddr("password", getPassword())); //$NON-NLS-1$
    ref.add(new StringRefAddr("loginTimeout", //$NON-NLS-1$
        String.valueOf(getLoginTimeout())));
    ref.add(new StringRefAddr("maxConnections", //$NON-NLS-1$
        String.valueOf(getMaxConnections())));
    return ref;
  }

  /**
   * Rebuilds an H2PooledDataSource from the Reference of
   * {@link H2PooledDataSource#getReference()} when it is looked up.
   */
  public static class H2DataSourceFactory implements ObjectFactory {

    /**
     * Creates the pool described by the reference.
     *
     * @return the data source, or null if obj is not a reference
     */
    @Override
    public Object getObjectInstance(final Object obj, final Name name,
        final Context nameCtx, final Hashtable<?, ?> environment) {
      if (!(obj instanceof Reference)) {
        return null;
      }
      final Reference ref = (Reference) obj;
      // The constructor first builds a URL and user from configuration; the values from the
      // reference then replace them. A missing entry, a non-numeric number, or a maximum below 1
      // makes this throw.
      final H2PooledDataSource pool = new H2PooledDataSource();
      pool.setURL((String) ref.get("url").getContent()); //$NON-NLS-1$
      pool.setUser((String) ref.get("user").getContent()); //$NON-NLS-1$
      pool.setPassword((String) ref.get("password").getContent()); //$NON-NLS-1$
      pool.setLoginTimeout(Integer.parseInt(
          (String) ref.get("loginTimeout").getContent())); //$NON-NLS-1$
      pool.setMaxConnections(Integer.parseInt(
          (String) ref.get("maxConnections").getContent())); //$NON-NLS-1$
      return pool;
    }
  }

  /**
   * Only "false" or "no", in any case, turn MVCC off; a missing or other value leaves it "true".
   */
  private String getMVCC() {
    String mvcc = "true"; //$NON-NLS-1$
    if (Configuration.getStaticProperty("norvora.db.h2.mvcc") != null //$NON-NLS-1$
        && (Configuration.getStaticProperty("norvora.db.h2.mvcc") //$NON-NLS-1$
            .equalsIgnoreCase("false") //$NON-NLS-1$
            || Configuration.getStaticProperty("norvora.db.h2.mvcc") //$NON-NLS-1$
                .equalsIgnoreCase("no"))) { //$NON-NLS-1$
      mvcc = "false"; //$NON-NLS-1$
    }
    return mvcc;
  }

  /**
   * Defaults to 1000; a value that does not parse as an integer is ignored and the default is
   * kept.
   */
  private int getLockTimeOut() {
    int lockTimeOut = 1000;
    if (Configuration.getStaticProperty(
        "norvora.db.h2.locktimeout") != null) { //$NON-NLS-1$
      try {
        lockTimeOut = Integer.parseInt(Configuration
            .getStaticProperty("norvora.db.h2.locktimeout")); //$NON-NLS-1$
      } catch (final NumberFormatException e) {
        // Do Nothing and use a default value
      }
    }
    return lockTimeOut;
  }

  /**
   * Part of the DataSource interface; this pool has no parent logger.
   */
  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {

    // Not supported by this data source.
    throw new SQLFeatureNotSupportedException();

  }

}

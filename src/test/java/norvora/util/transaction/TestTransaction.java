package norvora.util.transaction;

import norvora.util.internal.BizTransaction;

import java.sql.Connection;

/**
 * Runs test code in a Norvora transaction on the test database.
 */
public final class TestTransaction {

  /** Work done in a transaction. */
  public interface Work {
    /**
     * @param connection The transaction's connection.
     * @throws Exception Any failure; the transaction is rolled back.
     */
    void run(Connection connection) throws Exception;
  }

  /**
   * One transaction, named test and marked transactional, serves all test work.
   */
  private static final BizTransaction kTest = new BizTransaction() {
    @Override
    public String getName() {
      return "test";
    }

    @Override
    public boolean transactional() {
      return true;
    }
  };

  private TestTransaction() {
  }

  /**
   * Runs work in a transaction and commits it, or rolls it back on failure.
   *
   * @param work The work.
   * @throws Exception The work's failure.
   */
  public static void commit(final Work work) throws Exception {
    run(work, true);
  }

  /**
   * Runs work in a transaction and rolls it back.
   *
   * @param work The work.
   * @throws Exception The work's failure.
   */
  public static void rollback(final Work work) throws Exception {
    run(work, false);
  }

  private static void run(final Work work, final boolean commit)
    throws Exception {
    // Sets the transaction info that TransactionInfo.getInfo() returns, for example in
    // CounterImpl.
    final TransactionInfo ti = TransactionInfo.setTransactionInfo(
      TransactionInfo.TransactionType.kOnline, kTest, null, null);
    ti.begin();
    try {
      work.run(ti.getInfoConnection());
      if (commit) {
        ti.commit();
      } else {
        ti.rollback();
      }
    } catch (final Exception e) {
      // A failure in commit or rollback also lands here, so rollback may run again before the
      // original exception is rethrown.
      ti.rollback();
      throw e;
    } finally {
      // Closed in every case, after the commit or rollback.
      ti.closeConnection();
    }
  }
}

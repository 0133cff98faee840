package norvora.util.cache;

import norvora.util.transaction.TransactionInfo;

/**
 * Creates cache groups whose contents live only as long as a transaction.
 */
public final class CacheManagerEjb {

  /** The transaction of the thread's current group. */
  private static final ThreadLocal<TransactionInfo> stGroupTransaction =
    new ThreadLocal<TransactionInfo>();

  /** The thread's current group. */
  private static final ThreadLocal<CacheGroup> stGroup =
    new ThreadLocal<CacheGroup>();

  private CacheManagerEjb() {
    // Prevent instantiation
  }

  /**
   * Creates a cache group for an object that lives as long as its
   * transaction.
   *
   * @return A new, empty group.
   */
  public static CacheGroup createTransactionLocalCacheGroup() {
    return new CacheGroup();
  }

  /**
   * Returns the cache group of the current transaction, created on first use;
   * a new transaction gets a new group.
   *
   * @return The group of the current transaction.
   */
  public static CacheGroup getTransactionLocalCacheGroup() {

    final TransactionInfo transaction = TransactionInfo.getInfo();
    if (stGroup.get() == null || stGroupTransaction.get() != transaction) {
      stGroup.set(createTransactionLocalCacheGroup());
      stGroupTransaction.set(transaction);
    }
    return stGroup.get();
  }
}

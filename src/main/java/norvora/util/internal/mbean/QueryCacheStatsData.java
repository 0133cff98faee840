package norvora.util.internal.mbean;

import norvora.util.jmx.NorvoraMBeanUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A POJO class containing Query cache statistics.
 *
 */
class QueryCacheStatsData {

  // Default values to use when resetting the counters.
  private static final long[] kResetValues = { 0, 0, 0 };

  // number of multi hits
  private final AtomicLong multiHits = new AtomicLong(0);

  // number of multi misses.
  private final AtomicLong multiMisses = new AtomicLong(0);

  // number of single hits.
  private final AtomicLong singleHits = new AtomicLong(0);

  // number of single misses.
  private final AtomicLong singleMisses = new AtomicLong(0);

  // All of the counters in one array.
  private final AtomicLong[] allData =
      { multiHits, multiMisses, singleHits, singleMisses };

  /**
   * Getter for counter for multiple hits.
   *
   * @return multi hits counter.
   */
  AtomicLong getMultiHits() {

    return multiHits;
  }

  /**
   * Getter for counter for multiple misses.
   *
   * @return multi misses counter.
   */
  AtomicLong getMultiMisses() {

    return multiMisses;
  }

  /**
   * Getter for counter for one hit.
   *
   * @return one hits counter.
   */
  AtomicLong getSingleHits() {

    return singleHits;
  }

  /**
   * Getter for counter for one miss.
   *
   * @return one miss counter.
   */
  AtomicLong getSingleMisses() {

    return singleMisses;
  }

  /**
   * Returns all of the counters in an array.
   *
   * @return the array.
   */
  AtomicLong[] getAllData() {

    // Returns the internal array itself. It holds the same four counter objects as the fields, in
    // the order multi hits, multi misses, single hits, single misses.
    return allData;
  }

  /**
   * Increments a multiple hit.
   */
  void incrementHitsMulti() {

    // The helper gets every counter and the reset values along with the one being incremented, so
    // it sees the whole set rather than one counter.
    NorvoraMBeanUtil.increment(multiHits, 1l, allData, kResetValues);
  }

  /**
   * Increments a one hit.
   */
  void incrementHitsSingle() {

    NorvoraMBeanUtil.increment(singleHits, 1l, allData, kResetValues);
  }

  /**
   * Increments a multiple miss.
   */
  void incrementMissesMulti() {

    NorvoraMBeanUtil.increment(multiMisses, 1l, allData, kResetValues);
  }

  /**
   * Increments a one miss.
   */
  void incrementMissesSingle() {

    NorvoraMBeanUtil.increment(singleMisses, 1l, allData, kResetValues);
  }

  /**
   * Reset all of the query cache statistics.
   */
  public void reset() {

    // Counters are zeroed one at a time, not as a group. A concurrent reader or increment can see
    // a mix of old and new values.
    multiHits.set(0);
    multiMisses.set(0);
    singleHits.set(0);
    singleMisses.set(0);
  }
}

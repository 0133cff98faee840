package norvora.util.internal.mbean;

import norvora.util.exception.AppException;
import norvora.util.jmx.NorvoraMBeanUtil;
import norvora.util.message.CatEntry;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A POJO class for related to Exception statistics for a Norvora server.
 *
 */
class ExceptionStatsData {

  // collection of exception statistics
  private final ConcurrentHashMap<String, ExData> exStats =
      new ConcurrentHashMap<String, ExData>();

  /**
   * Inner POJO class for Exception statistics.
   *
   */
  static class ExData {

    // Frequency of occurrence for the exception.
    private final AtomicLong occurences = new AtomicLong(0);

    /**
     * Returns the live counter, not a copy, so changes through it alter the stored statistics.
     */
    AtomicLong getOccurences() {

      return occurences;
    }
  }

  public ExceptionStatsData() {

    // nothing to do.
  }

  /**
   * Adds some exception within the Norvora server, to the statistics.
   *
   * @param exception Exception thrown from a method.
   */
  public void addExceptionStats(final AppException exception) {

    final CatEntry cate = exception.getCatEntry();
    String exceptionId = null;

    if (cate != null) {

      // The key is "catalogName:entry", so catalog "Errors" with entry 12 gives "Errors:12".
      // Exceptions without a catalog entry are keyed by their class name instead.
      exceptionId =
          cate.getCatalog().getCatalogName() + ":" + cate.getEntry();
    } else {

      exceptionId = exception.getClass().getName();
    }

    ExData data = exStats.get(exceptionId);

    if (data == null) {

      data = new ExData();
      exStats.put(exceptionId, data);
    }

    NorvoraMBeanUtil.increment(data.getOccurences(), 1l);
  }

  /**
   * Returns all of the exception statistics for the Norvora server.
   *
   * @return A collection of the exception statistics.
   */
  public Map<String, ExData> getExceptionStats() {

    // This is a read-only view of the live map, and the counters inside stay mutable.
    return Collections.unmodifiableMap(exStats);
  }
}

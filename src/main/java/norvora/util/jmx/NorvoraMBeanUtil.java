package norvora.util.jmx;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers for the counters of the Norvora MBeans.
 */
public final class NorvoraMBeanUtil {

  private NorvoraMBeanUtil() {
  }

  /**
   * Adds to a counter; a counter that overflows starts again from 0.
   *
   * @param counter The counter.
   * @param delta The amount to add.
   * @return true if the counter overflowed and was reset.
   */
  public static boolean increment(final AtomicLong counter, final long delta) {

    if (counter.addAndGet(delta) < 0) {
      counter.set(0);
      return true;
    }
    return false;
  }

  /**
   * Adds to a counter of a group of counters that belong together; when the
   * counter overflows, every counter of the group is reset to its reset value
   * (counters beyond the given reset values to 0).
   *
   * @param counter The counter.
   * @param delta The amount to add.
   * @param counters The group of counters the counter belongs to.
   * @param resetValues The reset values of the counters, in the same order.
   * @return true if the counter overflowed and the group was reset.
   */
  public static boolean increment(final AtomicLong counter, final long delta,
    final AtomicLong[] counters, final long[] resetValues) {

    if (counter.addAndGet(delta) < 0) {
      for (int i = 0; i < counters.length; i++) {
        counters[i].set(i < resetValues.length ? resetValues[i] : 0);
      }
      return true;
    }
    return false;
  }
}

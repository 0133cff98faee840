/*
 * Feeds eight samples to a fresh aggregator and checks count, min, max, mean and standard
 * deviation, then adds a sample whose running total overflows and checks that the statistics start
 * again.
 */
package norvora.util.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules of the statistics aggregator.
 */
class NumericCounterStatisticsAggregatorTest {

  @Test
  void countMinMaxMeanDeviationAndOverflowReset() {
    final NumericCounterStatisticsAggregator aggregator =
      new NumericCounterStatisticsAggregator();
    // An empty aggregator reports an average of 0.
    assertEquals(0f, aggregator.getAll().getAverage());
    // The samples sum to 40, so the mean is 40 / 8 = 5; their squared deviations 9, 1, 1, 1, 0, 0,
    // 4, 16 sum to 32, and 32 / 8 = 4 gives a standard deviation of 2. add returns false when no
    // reset happens.
    for (final long sample : new long[] {2, 4, 4, 4, 5, 5, 7, 9}) {
      assertFalse(aggregator.add(sample));
    }
    final NumericCounterStatistics all = aggregator.getAll();
    assertEquals(8, all.getNumberOfSamples());
    assertEquals(2, all.getMin());
    assertEquals(9, all.getMax());
    assertEquals(5f, all.getAverage());
    assertEquals(2f, all.getStandardDeviation(), 1e-6);

    // a total beyond Long.MAX_VALUE starts the statistics again
    assertTrue(aggregator.add(Long.MAX_VALUE));
    assertEquals(0, aggregator.getNumberOfSamples());
    assertFalse(aggregator.add(3));
    // After the reset, 3 is the only sample, so it is also the minimum.
    assertEquals(3, aggregator.getAll().getMin());
  }
}

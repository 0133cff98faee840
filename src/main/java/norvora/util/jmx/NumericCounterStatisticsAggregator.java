package norvora.util.jmx;

/**
 * Gathers numeric samples (elapsed times, row counts, ...) into their count,
 * minimum, maximum, average and standard deviation. When the total of the
 * samples would overflow a long the aggregator starts again from nothing.
 * Thread safe.
 */
public class NumericCounterStatisticsAggregator {

  /** The number of samples. */
  private long numberOfSamples;

  /** The total of the samples. */
  private long total;

  /** The smallest sample. */
  private long min;

  /** The largest sample. */
  private long max;

  /** The running mean (Welford's method). */
  private double mean;

  /** The running sum of squared differences from the mean. */
  private double sumOfSquares;

  /**
   * Adds a sample.
   *
   * @param value The sample.
   * @return true if the total overflowed: the aggregator has been reset and
   *         the sample dropped.
   */
  public synchronized boolean add(final long value) {

    try {
      total = Math.addExact(total, value);
    } catch (final ArithmeticException e) {
      reset();
      return true;
    }
    if (numberOfSamples == 0 || value < min) {
      min = value;
    }
    if (numberOfSamples == 0 || value > max) {
      max = value;
    }
    numberOfSamples++;
    final double delta = value - mean;
    mean += delta / numberOfSamples;
    sumOfSquares += delta * (value - mean);
    return false;
  }

  /**
   * Drops all samples.
   */
  public synchronized void reset() {
    numberOfSamples = 0;
    total = 0;
    min = 0;
    max = 0;
    mean = 0;
    sumOfSquares = 0;
  }

  /**
   * @return The number of samples added since the last reset.
   */
  public synchronized long getNumberOfSamples() {
    return numberOfSamples;
  }

  /**
   * @return A snapshot of the statistics of the samples.
   */
  public synchronized NumericCounterStatistics getAll() {

    final float standardDeviation = numberOfSamples == 0 ? 0f
      : (float) Math.sqrt(sumOfSquares / numberOfSamples);

    return new NumericCounterStatistics(numberOfSamples, min, max,
      numberOfSamples == 0 ? 0f : (float) total / numberOfSamples,
      standardDeviation);
  }
}

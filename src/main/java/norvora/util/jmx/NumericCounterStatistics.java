package norvora.util.jmx;

/**
 * A snapshot of the statistics of a series of numeric samples: how many there
 * were, their minimum, maximum, average and standard deviation.
 */
public final class NumericCounterStatistics {

  /** The number of samples. */
  private final long numberOfSamples;

  /** The smallest sample, 0 when there is none. */
  private final long min;

  /** The largest sample, 0 when there is none. */
  private final long max;

  /** The average of the samples. */
  private final float average;

  /** The (population) standard deviation of the samples. */
  private final float standardDeviation;

  /**
   * Creates the snapshot.
   *
   * @param numberOfSamplesIn The number of samples.
   * @param minIn The smallest sample.
   * @param maxIn The largest sample.
   * @param averageIn The average of the samples.
   * @param standardDeviationIn The standard deviation of the samples.
   */
  public NumericCounterStatistics(final long numberOfSamplesIn,
    final long minIn, final long maxIn, final float averageIn,
    final float standardDeviationIn) {

    numberOfSamples = numberOfSamplesIn;
    min = minIn;
    max = maxIn;
    average = averageIn;
    standardDeviation = standardDeviationIn;
  }

  /**
   * @return The number of samples.
   */
  public long getNumberOfSamples() {
    return numberOfSamples;
  }

  /**
   * @return The smallest sample, 0 when there is none.
   */
  public long getMin() {
    return min;
  }

  /**
   * @return The largest sample, 0 when there is none.
   */
  public long getMax() {
    return max;
  }

  /**
   * @return The average of the samples, 0 when there is none.
   */
  public float getAverage() {
    return average;
  }

  /**
   * @return The standard deviation of the samples, 0 when there is none.
   */
  public float getStandardDeviation() {
    return standardDeviation;
  }
}

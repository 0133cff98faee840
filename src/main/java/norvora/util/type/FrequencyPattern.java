package norvora.util.type;

import java.io.Serializable;

/**
 * A frequency pattern: the encoded form of a recurrence such as "every
 * second Monday of the month", compared by value.
 */
public final class FrequencyPattern implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The encoded pattern. */
  private final String pattern;

  /**
   * Creates a frequency pattern.
   *
   * @param patternIn The encoded pattern.
   */
  public FrequencyPattern(final String patternIn) {
    pattern = patternIn;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof FrequencyPattern
      && pattern.equals(((FrequencyPattern) other).pattern);
  }

  @Override
  public int hashCode() {
    return pattern.hashCode();
  }

  @Override
  public String toString() {
    return pattern;
  }
}

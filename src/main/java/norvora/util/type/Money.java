package norvora.util.type;

import norvora.util.configuration.NorvoraConfiguration;
import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.resources.ProgramLocale;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Class for manipulating money. Money values are rounded by default
 * to avoid value changes due to truncation.
 * Currency of a Money object is always assumed to be in the system default currency,
 * This class does not support different scales and currency conversion.
 *
 */
public final class Money implements Serializable, Comparable<Money> {

  // _______________________________________________________________________
  /** Special "zero" value. Using a special
   * constant is cheaper than a constructor. */
  public static final transient Money kZeroMoney
    = new Money(0.0, false /* don't need to round */);

  /** Rounding flag for controlling rounding behaviour */
  public static final transient boolean kRound = true;

  /** Rounding loss flag for controlling truncation behaviour */
  public static final transient boolean kTruncate = false;

  /** Error message prefix */
  private static final String kErrorMessage
    = "Money conversion error. Invalid Parameter ";

  /** version uid - must be unique per class that is serialized */
  private static final long serialVersionUID = 16705L;

  /**
   * the boolean value whether Rounding Precision is
   * enabled(true) or disabled(false)
   */
  private static Boolean stEnableRoundingPrecision = null;

  //___________________________________________________________________________
  /**
   * The value stored. note value is such that 100 represents a unit of
   * currency, so 1 = hundreth of monetary unit (eg penny) and so no loss of
   * precision in conversion to an integral type in underlying database which
   * doesn't support floating point or decimal.
   */
  private double value;

  /**
   * String value representation of this object, in the representation specified
   * by the default server locale. If the default server locale is changed, or
   * this value set when in place is then not reset, then inconisistent
   * behavior may result.
   */
  private transient String cachedStringValue;

  // ___________________________________________________________________________
  // constructors

  /**
   * Construct money from a double value. This is assuming a regular
   * quantity of currency i.e. eg 1.45 implies 1 dollar 45 cents.
   * Assume correct and round.
   * @param amount to use to initialize this Money instance.
   * @throws RuntimeException
   */
  public Money(final double amount) throws RuntimeException {
    // Rounding is the default. Use the two-argument form with kTruncate to drop excess digits
    // instead.
    this(amount, kRound);
  }

  /**
   * Construct money from a double value. This is assuming a regular
   * quantity of currency i.e. eg 1.45 implies 1 dollar 45 cents.
   * Assume correct and deal with loss
   * @param amount to use to initialize this Money instance.
   * @param round Specifies rounding (true) or truncation (false)
   * @throws RuntimeException
   */
  public Money(final double amount, final boolean round)
    throws RuntimeException {

    // Checked before any scaling, so NaN and infinity are rejected with RuntimeException and never
    // stored.
    validateDouble(amount);

    // kZeroMoney passes false, so the truncation branch runs and class initialisation never reads
    // configuration through roundDouble.
    if (round == kRound) {
      this.value = roundDouble(amount);
    } else {
      // Truncates toward zero on the decimal text of amount: 1.459 becomes 1.45, stored as 145,
      // and -1.459 is stored as -145.
      this.value = new BigDecimal(String.valueOf(amount))
        .setScale(2, RoundingMode.DOWN).movePointRight(2).doubleValue();
    }
  }

  /**
   * Construct a copy of money object
   * @param amount to use to initialize this Money instance.
   */
  public Money(final Money amount) {

    // Copies only the stored hundredths. The string cache stays empty and is rebuilt on the first
    // toString.
    this.value = amount.value;
  }

  /**
   * Construct money from a string value. This is assuming a string
   * representation of a regular quantity of currency i.e. eg "1.45" implies 1
   * dollar 45 cents.
   * @param amount String to use to initialize this Money instance.
   * @throws RuntimeException
   */
  public Money(final String amount) throws RuntimeException {

    // Parsed with the default server locale. Null or empty text gives zero, and the string path
    // always rounds.
    final double converted = doConversion(amount);

    validateDouble(converted);

    // don't assume conversion and rounding will work as expected.
    this.value = roundDouble(converted);
  }

  // ___________________________________________________________________________
  /**
   * Reset stEnableRoundingPrecision static variable.
   */
  public static void resetstEnableRoundingPrecision() {

    // The next rounding call rereads configuration. Until then the first value read applies to
    // every instance.
    stEnableRoundingPrecision = null;
  }

  // ___________________________________________________________________________
  // interface implementation

  /**
   * Comparable implementation
   * @param amount to compare
   * @return integer representing outcome of comparison (-1, 0, 1)
   * @see java.lang.Comparable#compareTo(Object)
   */
  @Override
  public int compareTo(final Money amount) {

    // Orders by stored hundredths, so amounts that round to the same cent compare as 0.
    return (this.value == amount.value ? 0
      : (this.value < amount.value ? -1 : 1));
  }

  /**
   * equals implementation
   * @param amount to compare
   * @return result of comparison
   */
  @Override
  public boolean equals(final Object amount) {

    if (!(amount instanceof Money)) {
      return false;
    }
    // Equality is on rounded hundredths: new Money(1.451) and new Money(1.454) both store 145 and
    // are equal.
    return (this.value == ((Money) amount).value);
  }

  /**
   * @return the hash of the value of the object
   */
  @Override
  public int hashCode() {

    // Same mixing as Double.hashCode, so equal stored values give equal hashes.
    final long v = Double.doubleToLongBits(this.value);

    return (int) ((v ^ (v >>> 32)));
  }

  /**
   * @return true if value > 0
   */
  public boolean isPositive() {

    return (this.value > 0);
  }

  /**
   * @return true if value < 0
   */
  public boolean isNegative() {

    return (this.value < 0);
  }

  /**
   * @return true if value == 0
   */
  public boolean isZero() {

    return (this.value == 0);
  }

  // ___________________________________________________________________________
  /**
   * Return the monetary value of a money type
   * @return double value corresponding to the monetary value of this type
   */
  public double getValue() {

    return this.value / 100;
  }

  // ___________________________________________________________________________
  // String conversion operations

  /**
   * Converts the money type to its localized String representation
   * @param locale for returning localized string
   * @return localized currency-formatted version of the money type
   */
  public String toString(final Locale locale) {

    // Passes through the rounding constructor again, so the formatted amount follows the current
    // rounding rule. The cache is left untouched.
    final Money localeMoney = new Money(this.getValue());

    return localeMoney.setLocalisedString(locale, localeMoney.getValue());
  }

  /**
   * Converts the money type to its localized String representation
   * @param locale for returning localized string
   * @return localized currency-formatted version of the money type
   */
  public String toString(final String locale) {

    return toString(ProgramLocale.parseLocale(locale));
  }

  /**
   * Converts money the to its String representation with the default locale
   * @see java.lang.Object#toString()
   * @return default localised string version.
   */
  @Override
  public String toString() {

    if (this.cachedStringValue == null) {
      // Filled once, lazily. A later change of the default server locale is not seen by this
      // instance.
      setCachedString(
        ProgramLocale.parseLocale(ProgramLocale.getDefaultServerLocale()));
    }
    return this.cachedStringValue;
  }

  /**
   * Provides currency to use in formatting.
   *
   * @param locale
   * @param moneyValue
   * @return String the format currency
   */
  public String setLocalisedString(final Locale locale,
    final double moneyValue) {

    final NumberFormat nf = NumberFormat.getNumberInstance(locale);

    // Always exactly two fraction digits: 1.5 is shown as "1.50" in a locale with a point decimal
    // separator.
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);

    return nf.format(moneyValue);
  }

  /**
   * Sets the localised string which will be returned in future for the default
   * locale.
   *
   * @param locale
   */
  private void setCachedString(final Locale locale) {

    this.cachedStringValue = setLocalisedString(locale, getValue());
  }

  /**
   * Sets the Java locale for formatting the Money object as a string
   *
   * @param locale The Locale system will use
   * @deprecated Currency should be determined in context. Not supported outside
   * the Server.
   */
  @Deprecated
  public void setLocale(final Locale locale) {

    // Overwrites the cache, so plain toString() uses this locale from then on.
    setCachedString(locale);
  }

  // ___________________________________________________________________________
  // serialization
  private void writeObject(final ObjectOutputStream outputStream)
    throws IOException {

    // Only the stored hundredths are written. The cached string is transient, so a deserialized
    // instance rebuilds it on first toString.
    outputStream.writeDouble(this.value);
  }

  private void readObject(final ObjectInputStream inputStream)
    throws IOException {

    // Restores the hundredths exactly as written, without rounding again.
    this.value = inputStream.readDouble();
  }

  // ___________________________________________________________________________
  /**
   * Do the actual Money object creation using NumberFormat
   * @param strValue Number as a string
   * @return a double form of strValue
   * @throws NumberFormatException thrown if the string does not contain a
   * parseable number.
   */
  public static double doConversion(final String strValue)
    throws NumberFormatException {

    final NumberFormat nf = NumberFormat
      .getInstance(ProgramLocale.parseLocale(ProgramLocale.getDefaultServerLocale()));

    double dbl;

    if ((strValue != null) && !strValue.equals("")) {
      final ParsePosition pos = new ParsePosition(0);

      // Parsing with a ParsePosition returns null instead of throwing when nothing matches, for
      // example with whitespace-only text.
      final Number parsed = nf.parse(strValue, pos);

      // nothing could be parsed
      if (parsed == null) {
        throw new NumberFormatException();
      }

      dbl = parsed.doubleValue();

      // Rejects trailing text: in a point-decimal locale "1.45abc" parses as 1.45, but the index
      // stops at 4 of 7.
      if (pos.getIndex() < strValue.length()) {
        throw new NumberFormatException();
      }
      // number too big
      if (Double.isInfinite(dbl)) {
        throw new NumberFormatException();
      }
    }
    // emtpy string is zero
    else {
      // Only null and "" reach here. " " goes through parsing and fails.
      dbl = 0.0;
    }

    return dbl;
  }

  // ___________________________________________________________________________
  /**
   * Do rounding on a double value
   * @param doubleToRound the value to round
   * @return rounded value
   * doubleToRound * 100, with rounding half up
   */
  private double roundDouble(final double doubleToRound) {

    double roundedValue;
    if (isRoundingPrecisionEnabled()) {
      // String.valueOf gives the shortest decimal form, so 1.005 rounds to 1.01 (stored as 101)
      // rather than being rounded from its binary value just below 1.005.
      BigDecimal bd1 = new BigDecimal(String.valueOf(doubleToRound));
      bd1 = bd1.setScale(2, RoundingMode.HALF_UP);
      roundedValue = bd1.doubleValue();
      roundedValue = (roundedValue * 100);
    } else {
      // Half-up on the scaled double: 1.456 gives floor(145.6 + 0.5) = 146. Because of floor,
      // halves go toward positive infinity, while the decimal branch rounds halves away from zero.
      roundedValue = Math.floor((doubleToRound * 100) + .5);
    }

    return roundedValue;
  }

  // ___________________________________________________________________________
  /**
   * Check that value is neither NaN nor infinite.
   * @param value
   * @throws RuntimeException
   */
  private void validateDouble(final double value)
    throws RuntimeException {

    // ensure conversion worked
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      throw new RuntimeException(kErrorMessage + value);
    }
  }

  // ___________________________________________________________________________
  /**
   * Returns the value of RoundingPrecision
   * from Norvora resources bundle ("norvora.environment.roundingprecision.enable").
   *
   * Using static variable stEnableRoundingPrecision in order to improve
   * performance.
   *
   * define norvora.environment.roundingprecision.enable property in the resources
   * bundle to true or false to enable or disable rounding precision.
   *
   * @return true, if RoundingPrecision is set to true.
   */
  private static boolean isRoundingPrecisionEnabled() {

    // Read once and cached. A missing configuration or property enables rounding precision, and
    // any value other than "true" (ignoring case) disables it.
    if (stEnableRoundingPrecision == null) {

      try {

        NorvoraConfiguration myConfig = NorvoraConfigurationUtil.getConfiguration();
        String roundingPrecision = null;
        // A null configuration is treated like an absent property, so rounding precision ends up
        // enabled.
        if (myConfig != null) {

          roundingPrecision = myConfig
            .getString("norvora.environment.roundingprecision.enable");

        }

        if (roundingPrecision != null) {

          if (roundingPrecision.equalsIgnoreCase("true")) {
            stEnableRoundingPrecision = Boolean.TRUE;
          } else {
            stEnableRoundingPrecision = Boolean.FALSE;
          }

        } else {
          stEnableRoundingPrecision = Boolean.TRUE;
        }
      } catch (MissingResourceException e) {
        // If the property norvora.environment.roundingprecision.enable is not set in
        // the resource bundle,
        // the rounding Precision will be enabled
        stEnableRoundingPrecision = Boolean.TRUE;
      }
    }

    return stEnableRoundingPrecision;
  }
}

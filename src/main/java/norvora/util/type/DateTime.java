package norvora.util.type;

import norvora.util.exception.DateConversionException;
import norvora.util.resources.ProgramLocale;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A point in time (date and time) with a resolution of one second, stored as
 * a single long value of milliseconds since the standard epoch.
 */
public class DateTime implements Serializable, Comparable<DateTime> {

  /**
   * Used for specifying a zero date / time, ie. 00:00:00 on 1/1 of year 1
   */
  public final static transient DateTime kZeroDateTime = new DateTime(
    new GregorianCalendar(1, Calendar.JANUARY, 1, 0, 0, 0));

  /**
   * Number of milliseconds in a second
   */
  public final static transient int kMilliSecsInSecond = 1000;

  /**
   * Number of milliseconds in a minute
   */
  public final static transient int kMilliSecsInMinute = 60 * 1000;

  /**
   * Number of milliseconds in an hour
   */
  public final static transient int kMilliSecsInHour =
    60 * 60 * 1000;

  /**
   * Identifier for use in java object serialization
   */
  private static final long serialVersionUID = 16705L;

  /**
   * Length of all 12 months.
   */
  private final static int[] kMonthLengths = {
    0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

  /**
   * Cached instance of the hidden transaction info class.
   */
  private static DateTimeServerUtilsInterface stHiddenTransactionInfo;

  /**
   * Name of class that implements the
   * <code>DateTimeServerUtilsInterface</code> interface.
   */
  private static final String kTransactionInfoClassName =
    "norvora.util.transaction.TransactionInfo";

  /**
   * Stores date and time in the number of milliseconds from the standard
   * epoch.
   */
  private long value;

  /**
   * Creates a Date/Time type representing the milliseconds supplied.
   *
   * @param time
   * The time in milliseconds since the start of the standard time epoch.
   */
  public DateTime(long time) {

    // Values are cut to whole seconds, so equals, hashCode and compareTo ignore milliseconds.
    value = time;

    // Ensure the DateTime only has second resolution
    //
    long mod = value % kMilliSecsInSecond;

    if (mod != 0) {

      value -= mod;

      // Example: -1,500 gives mod -500 and then -1,000; the extra second makes -2,000, the start
      // of the second that contains -1,500.
      if (value < 0) {

        /*
         * This is the case where we are a few milliseconds before 1970 and we
         * have just rounded down!
         */
        value -= kMilliSecsInSecond;

      }

    }

  }

  /**
   * Constructs a DateTime from a DateTime object.
   *
   * @param dateTime
   * The DateTime object to copy.
   */
  public DateTime(DateTime dateTime) {

    this(dateTime.value);

  }

  /**
   * Constructs a new date/time object with the currently set date and
   * time from the supplied calendar object.
   *
   * @param calendar Calendar containing the date to be set.
   */
  public DateTime(Calendar calendar) {

    // Milliseconds set on the calendar are dropped by the constructor.
    this(calendar.getTime().getTime());

  }

  /**
   * Loads the class named by kTransactionInfoClassName and creates an
   * instance through its first non-private constructor, passing null for
   * every argument. The instance is cached for later calls.
   *
   * @return resolved TransactionInfo instance, or null if the class has no
   * non-private constructor.
   */
  static DateTimeServerUtilsInterface getHiddenTransactionInfo()
    throws RuntimeException {

    int i, modifiers;
    Constructor<?> declaredConstr;
    Constructor<?>[] constructors;

    // See if we've already created the class, if so reuse it.
    //
    if (stHiddenTransactionInfo != null) {

      return stHiddenTransactionInfo;
    }

    // Nothing is cached when loading fails, so a later call tries again. A missing class, a failed
    // cast to DateTimeServerUtilsInterface or a throwing constructor are all rethrown as a
    // RuntimeException. Its message carries the original stack trace as text; the original
    // exception is not attached as the cause.
    try {
      // retrieve the constructors from the transaction info class.
      //
      Class<?> c = Class.forName(kTransactionInfoClassName);

      constructors = c.getDeclaredConstructors();

      for (i = 0; i < constructors.length; i++) {

        declaredConstr = constructors[i];
        modifiers = declaredConstr.getModifiers();

        // Private constructors are skipped, and the first non-private one found in the array is
        // used.
        if (!Modifier.isPrivate(modifiers)) {

          // execute the TransactionInfo constructor.
          //
          Class<?>[] parameterTypes = declaredConstr.getParameterTypes();
          // Every argument is null. newInstance cannot pass null to a primitive parameter, so the
          // constructor used may take only reference-type parameters.
          Object[] initArgs = new Object[parameterTypes.length];

          stHiddenTransactionInfo =
            (DateTimeServerUtilsInterface) declaredConstr.newInstance(initArgs);

          break;
        }
      }

    } catch (Exception e) {
      throw new RuntimeException(e.getMessage() + "\n"
        + exceptionStackTraceAsString(e));
    }

    return stHiddenTransactionInfo;
  }

  /**
   * Converts a date string into a Java DateTime.
   * The theDate parameter must be in ISO 8601
   * time format: <pre>yyyyMMddTHHmmss</pre>
   *
   * @param isoString
   * The ISO 8601 DateTime
   *
   * @return
   * A Java DateTime
   *
   * @throws DateConversionException
   * If the ISO 8601 DateTime is not valid
   */
  public static DateTime fromISO8601(String isoString)
    throws DateConversionException {

    if (isoString == null) {

      throw new DateConversionException(isoString);

    }

    // Exactly 15 characters with the 'T' at index 8, i.e. yyyyMMddTHHmmss; the string is not
    // trimmed.
    if (isoString.length() != 15 || isoString.charAt(8) != 'T') {

      throw new DateConversionException(isoString);

    }

    int yy, mon, dd, hh, mm, ss;
    Calendar cal;

    try {
      yy = Integer.parseInt(isoString.substring(0, 4));
      mon = Integer.parseInt(isoString.substring(4, 6));
      dd = Integer.parseInt(isoString.substring(6, 8));
      hh = Integer.parseInt(isoString.substring(9, 11));
      mm = Integer.parseInt(isoString.substring(11, 13));
      ss = Integer.parseInt(isoString.substring(13, 15));
    } catch (NumberFormatException e) {
      throw new DateConversionException(isoString);
    }

    // getInstance starts at the current time in the default zone, and set leaves MILLISECOND
    // untouched, so the current milliseconds remain until the constructor drops them. Fields are
    // not range-checked and roll over leniently: hour 24 becomes 00 on the next day.
    cal = Calendar.getInstance();
    cal.set(yy, mon - 1, dd, hh, mm, ss);

    return new DateTime(cal.getTime().getTime());

  }

  /**
   * Adds hours, minutes and seconds to the current time and returns a new
   * DateTime
   *
   * @param hours
   * The number of hours to add (can be negative to subtract)
   *
   * @param minutes
   * The number of minutes to add (can be negative to subtract)
   *
   * @param seconds
   * The number of seconds to add (can be negative to subtract)
   *
   * @return
   * A new DateTime which is the current DateTime plus hours, minutes and
   * seconds
   */
  public DateTime addTime(int hours, int minutes, int seconds) {

    DateTime d = new DateTime(value);

    // The long casts keep the products 64-bit; in int arithmetic hours × 3,600,000 would overflow
    // beyond 596 hours. Adding whole seconds to a whole-second value keeps second resolution, so
    // writing value directly skips nothing.
    d.value =
      value + (hours * (long) kMilliSecsInHour)
        + (minutes * (long) kMilliSecsInMinute)
        + (seconds * (long) kMilliSecsInSecond);

    return d;

  }

  /**
   * Checks to determine if this date time object is greater than the specified
   * date / time object.
   *
   * @param dateTime Date / Time object for comparison to this object.
   *
   * @return boolean <b>true</b> This date / time object is greater than the
   * specified date / time object<br>
   * <b>false</b> otherwise.
   *
   */
  public boolean after(DateTime dateTime) {

    return value > dateTime.value;

  }

  /**
   * Checks to determine if this date time object is less than the specified
   * date / time object.
   *
   * @param dateTime Date / Time object for comparison to this object.
   *
   * @return boolean <b>true</b> This date / time object is less than the
   * specified date / time object<br>
   * <b>false</b> otherwise.
   *
   */
  public boolean before(DateTime dateTime) {

    return value < dateTime.value;

  }

  /**
   * Description copied from interface: Comparable
   *
   * Compares this date / time object with the specified object for order.
   * Returns a negative integer, zero, or a positive integer as this object is
   * less than, equal to, or greater than the specified date / time object.
   *
   * @param dateTime Date / Time object for comparison to this object.
   *
   * @return A negative integer, zero, or a positive integer as this object is
   * less than, equal to, or greater than the specified date / object.
   *
   */
  public int compareTo(DateTime dateTime) {

    // Explicit comparison rather than a subtraction cast to int, which would overflow for values
    // far apart.
    return value < dateTime.value ? -1 : (value == dateTime.value ? 0 : 1);

  }

  /**
   * Checks to determine if the date / time passed equals this instance of a
   * date / time.
   *
   * @param dateTime The date / time to be compared with this instance of a
   * date / time.
   *
   * @return <b>true</b> if the two objects are equal.<br>
   * <b>false</b> otherwise.
   *
   *
   * @see java.lang.Object#hashCode()
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object dateTime) {

    if (!(dateTime instanceof DateTime)) {

      return false;

    }

    DateTime dt = (DateTime) dateTime;

    return value == dt.value;

  }

  /**
   * Returns a calendar object initialised to the date time represented by this
   * object.
   *
   * @return <code>Calendar</code> Object initialised to the date time
   * represented by this object.
   *
   */
  public Calendar getCalendar() {

    Calendar cal = Calendar.getInstance();
    cal.setTime(new java.util.Date(asLong()));

    return cal;

  }

  /**
   * Returns long time representation.
   *
   * @return long time representation.
   */
  public long asLong() {

    return value;

  }

  /**
   * Returns true if this is a zero date time.
   * @return boolean <b>true</b> if zero date time <br>
   * <b>false</b> otherwise.
   */
  public boolean isZero() {

    return value == kZeroDateTime.value;

  }

  /**
   * Returns a string representation of the date time.
   * String will be in the supported input format for the default locale.
   *
   * @return String representation of the date time.
   */
  @Override
  public String toString() {

    return toString(ProgramLocale.getDefaultServerLocale());

  }

  /**
   * Returns a string representation of the date time.
   *
   * * String will be in the supported input format for the specified locale.
   *
   * @param locale Locale in which to return the date.
   *
   * @return String representation of the date time.
   */
  public String toString(String locale) {

    return toString(ProgramLocale.parseLocale(locale));

  }

  /**
   * Returns a string representation of the date time.
   * String will be in the supported input format for the specified locale.
   *
   * @param locale Locale in which to return the date.
   * @return String representation of the date time.
   */
  public String toString(Locale locale) {

    // Date.kDateTimeFormatFromProps is the combined date and time pattern built from properties;
    // when it is null the locale's own format is used.
    if (Date.kDateTimeFormatFromProps != null) {

      return norvora.util.resources.Locale.getFormattedDateTime(this,
        Date.kDateTimeFormatFromProps, locale);
    } else {

      return norvora.util.resources.Locale.getFormattedDateTime(this, locale);
    }

  }

  /**
   * Calculates and returns the hash code for this instance of a date / time.
   * @return int The calculated hash code.
   */
  @Override
  public int hashCode() {

    return (int) value ^ (int) (value >> 32);

  }

  /**
   * Method is used correctly initialize and get object content during object
   * serialization.
   *
   * @param outputStream
   *           the output stream needs initialization from original object
   *
   * @throws java.io.IOException if object serialization fails.
   */
  private void writeObject(ObjectOutputStream outputStream) throws IOException {

    outputStream.writeLong(value);

  }

  /**
   * Method is used to correctly initialize object content during object
   * de-serialization.
   *
   * @param inputStream
   * input stream is deserialized and used to initilialized the fields of new
   *           created object
   *
   * @throws java.io.IOException if object deserialization fails.
   */
  private void readObject(ObjectInputStream inputStream) throws IOException {

    value = inputStream.readLong();

  }

  /**
   * Converts a date string into a Java DateTime.
   * The theDate parameter must be one of the following formats:
   *
   * <pre>
   *  yyyyMMdd
   *  yyyyMMddTHHmmss
   *  -or-  time on the current date can be specified:
   *  HHmmss
   * </pre>
   *
   * @param isoDate
   * The ISO 8601 date
   *
   * @return
   * A Java DateTime.
   *
   * @throws DateConversionException
   * If the ISO 8601 date and/or time is invalid
   */
  public static DateTime getDateTime(String isoDate)
    throws DateConversionException {

    int year = -1;
    int month = -1;
    int day = -1;
    int hour = -1;
    int minute = -1;
    int second = -1;

    // Perform basic validation (is the date null?)
    //
    if (isoDate == null) {

      throw new DateConversionException(isoDate);

    }

    String trimmedIsoDate = isoDate.trim();

    int length = trimmedIsoDate.length();
    int h, m, s;

    try {
      if (length == 6) {

        // time on the current date "HHmmss"
        //
        h = Integer.parseInt(trimmedIsoDate.substring(0, 2));
        m = Integer.parseInt(trimmedIsoDate.substring(2, 4));
        s = Integer.parseInt(trimmedIsoDate.substring(4, 6));

        // Make sure it's valid
        //
        if (!isValidTime(h, m, s)) {

          throw new DateConversionException(isoDate);

        }

        // time
        //
        hour = h;
        minute = m;
        second = s;

      } else if (length > 6) {

        int tPosition = trimmedIsoDate.indexOf('T');
        int dy, mo, yr;

        if (tPosition < 0) {

          // Unlike Date.getDate, a string without 'T' must be exactly eight characters, so the
          // year always has four digits.
          if (length == 8) {

            // date yyyyMMdd
            //
            dy = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));

            length -= 2;

            mo = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
            length -= 2;

            yr = Integer.parseInt(trimmedIsoDate.substring(0, length));

            // Make sure it's valid
            //
            if (!isValidDate(yr, mo, dy)) {

              throw new DateConversionException(isoDate);

            }

            year = yr;
            month = mo;
            day = dy;
          } else

            throw new DateConversionException(isoDate);

        } else {

          // date yyyyMMddTHHmmss
          //
          if (length <= 13 || (length - tPosition) != 7) {

            // A 'T' must be followed by exactly six time digits, and at least seven date
            // characters must come before it, so a 14-character string has a three-digit year.
            throw new DateConversionException(isoDate);

          }

          // second
          //
          s = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
          length -= 2;

          // minute
          //
          m = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
          length -= 2;

          // hour
          //
          h = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
          // Skips the two hour digits and the 'T'. Example: "20240229T130501" takes length 15, 13,
          // 11, then 8, leaving "20240229" for the date.
          length -= 3;

          dy = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
          length -= 2;

          mo = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
          length -= 2;

          // More than four characters left for the year means the date part before the 'T' was
          // longer than eight.
          if (length > 4) {

            throw new DateConversionException(isoDate);
          }

          yr = Integer.parseInt(trimmedIsoDate.substring(0, length));

          // Make sure it's valid
          //
          if (!isValidDate(yr, mo, dy) || !isValidTime(h, m, s)) {

            // Date and time are both validated before the calendar is built, so the lenient
            // GregorianCalendar never rolls values over here.
            throw new DateConversionException(isoDate);
          }

          year = yr;
          month = mo;
          day = dy;

          hour = h;
          minute = m;
          second = s;

        }

      } else {

        throw new DateConversionException(isoDate);

      }
    } catch (NumberFormatException e) {

      throw new DateConversionException(isoDate);

    }

    // Create the appropriate Calendar object
    //
    Calendar date = null;

    if (year != -1 && hour != -1) {

      date =
        new GregorianCalendar(year, month - 1, day, hour, minute, second);

    } else if (year != -1) {

      date = new GregorianCalendar(year, month - 1, day);

    } else {

      // A time-only string is placed on today's date from the system clock in the default zone,
      // not on the business date. The current milliseconds stay until the constructor drops them.
      date = new GregorianCalendar();
      date.set(Calendar.HOUR_OF_DAY, hour);
      date.set(Calendar.MINUTE, minute);
      date.set(Calendar.SECOND, second);

    }

    return new DateTime(date);

  }

  /**
   * Resolve the year acronym if it represents a year in its short form. The
   * means if the value is less than 100, then correct the year by getting the
   * century number from the current year and adding to it. Otherwise the year
   * value is returned unchanged.
   *
   * @param year the year to be resolved
   * @return the resolved year
   *
   */
  private static int resolveYearAbbreviation(int year) {

    int resolvedYear = year;

    if (resolvedYear < 100) {

      // the year is in its short form; add the current century to it.
      //
      int century = Calendar.getInstance().get(Calendar.YEAR) / 100;
      // The century comes from the system clock on every call: in 2024, 24 resolves to 2024.
      resolvedYear = resolvedYear + (century * 100);

    }
    return resolvedYear;

  }// end resolveYearAbbreviation definition

  /**
   * Checks whether the year, month and day form a valid calendar date.
   * A short form year is resolved before testing whether it is a leap year.
   *
   * @param year the year, possibly in its short form
   * @param month
   *   month of year as a number between 1 and 12.
   * @param day
   *   day of month as a number between 0 - 31.
   * @return
   *   <code>true</code> if the Y M D specified represents a valid calendar date.
   *   <code>false</code> otherwise.
   *
   */
  private static boolean isValidDate(int year, int month, int day) {

    // Year check
    //
    if (year < 0) {

      return false;

    }

    // Month number check
    //
    if (month < 1 || month > 12) {

      return false;
    }

    // Date part check
    //
    if (day < 1) {

      return false;
    }

    // Leap year check
    //
    boolean leapYear = false;
    int resolvedYear;
    resolvedYear = resolveYearAbbreviation(year);

    if ((resolvedYear % 4) == 0) {

      leapYear = true;

      if ((resolvedYear % 100) == 0) {

        leapYear = false;
      }

      if ((resolvedYear % 400) == 0) {

        leapYear = true;
      }
    }

    // Day check
    //
    boolean validDate = true;

    // Index 0 of kMonthLengths is a placeholder; the month check above must stay ahead of this
    // lookup.
    if (day > kMonthLengths[month]) {

      validDate = false;
    }

    // If February and leap year, then allow 29th Feb.

    if (month == 2) {

      if (leapYear) {

        if (day == kMonthLengths[month] + 1) {

          validDate = true;
        }
      }
    }
    return validDate;
  }

  /**
   * Check if the <code>hour</code> value is in the range 0-23.<br>
   * Check if the <code>minute</code> value is in the range 0-59.<br>
   * Check if the <code>second</code> value is in the range 0-59.<br>
   *
   * @param hour
   *   hour of the day as a number between 0 - 23.
   * @param minute
   *   minute of the hour as a number between 0 - 59.
   * @param second
   *   second of the minute as a number between 0 - 59.
   * @return
   *   <code>true</code> if the time represented by H M S is valid.
   *   <code>false</code> otherwise.
   */
  private static boolean isValidTime(int hour, int minute, int second) {

    return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59
      && second >= 0 && second <= 59;

  }

  /**
   * Indicates the dateTime being used in the application, as supplied by the
   * hidden transaction info class. The date and time can be overridden.
   *
   * @return
   * <code>DateTime</code> <b>DateTime</b> containing the business / administration date and time.
   * This is the date that will be used in an application.
   */
  public static DateTime getCurrentDateTime() {

    // The first call loads the transaction info class and may throw RuntimeException if that
    // fails.
    return getHiddenTransactionInfo().getBusinessDateTime();

  }

  /**
   * This method allows overriding of the global date.
   *
   * @param date
   *   The date override.
   */
  public static void overrideCurrentDate(Date date) {

    getHiddenTransactionInfo().overrideCurrentDateTime(date);
  }

  /**
   * This method allows overriding of the global date and time using a
   * date/time string.
   *
   * @param overrideDateTimeStr
   *   The date/time string override in ISO8601 format YYYYMMDDTHHmmss
   * @throws RuntimeException
   *   thrown if the date cannot be parsed.
   */
  public static void overrideDateTime(String overrideDateTimeStr)
    throws RuntimeException {

    getHiddenTransactionInfo().overrideDateTime(overrideDateTimeStr);

  }

  /**
   * Undoes the override of the global date and time.
   */
  public static void undoOverrideDateTime() {

    getHiddenTransactionInfo().undoOverrideDateTime();

  }

  /**
   * Returns the value of the time format parameter and separator parameter
   * defined in the system property or bootstrap property file. Spaces in the
   * time format are replaced with the first character of the separator
   * (a colon if no separator is defined), and a separator in front of the
   * "a" marker is replaced with a space.
   *
   * @return
   *   - The time format as defined in system/bootstrap property file.
   *   - <code>Null</code> if the time format cannot be retrieved.
   *
   */
  public final static String getTimeFormatFromProps() {

    // check if the default time format is defined.
    //
    String timeFormat = getProperty("norvora.environment.default.timeformat");

    if (timeFormat == null) {

      // time format is not defined.
      //
      return null;
    }

    // check if the time separator is defined.
    //
    String timeSeparator = getProperty("norvora.environment.default.timeseparator");

    // Unlike the date format, a missing separator defaults to ':', so spaces in the time format
    // are always replaced.
    if (timeSeparator == null) {

      // time separator is not defined, use colon.
      //
      timeSeparator = ":";
    }

    // replace spaces with separator
    String returnedTimeFormat = timeFormat.replace(' ', timeSeparator.charAt(0));

    // Example: "hh mm a" with no separator becomes "hh:mm:a", then "hh:mm a", so the am/pm marker
    // is set off by a space.
    if (returnedTimeFormat.contains("a")) {
      returnedTimeFormat = returnedTimeFormat
        .replace(timeSeparator + "a", " a");
    }
    return returnedTimeFormat;

  }

  /**
   * Has the current business datetime been overridden.
   *
   * @return <code>Boolean</code> true if the business datetime has
   * been overridden <code>Boolean</code> false if not.
   */
  public static boolean hasBeenOverridden() {

    return getHiddenTransactionInfo().dateTimeHasBeenOverridden();

  }

  /**
   * Get a string representation of the stack trace for an exception.
   */
  private static String exceptionStackTraceAsString(Throwable e) {

    StringWriter writer = new StringWriter();
    PrintWriter w = new PrintWriter(writer);
    e.printStackTrace(w);

    return writer.toString();
  }

  /**
   * Method retrieves the value for a specified property.
   *
   * @param key The resource property key.
   *
   * @return A <code>String</code> identifying
   * the value of the resource property with the specified key.
   * If the value is not defined as a System property or in the Bootstrap
   * property file or if the retrieved value is empty then <code>null</code> is
   * returned.
   */
  private static String getProperty(String key) {

    // check if the property is defined as a System Property.
    //
    String result = System.getProperty(key);

    if (result != null) {

      String trimResult = result.trim();

      if (trimResult.length() != 0) {

        return trimResult;
      }
    }

    // check if the property is defined in the Bootstrap property file.
    //
    ResourceBundle rb = null;

    try {

      rb = ResourceBundle.getBundle("Bootstrap");
      result = rb.getString(key);

    } catch (MissingResourceException e) {

      // return null.
      //
    }

    if (result != null) {

      String trimResult = result.trim();

      if (trimResult.length() != 0) {

        return trimResult;
      }
    }

    // property is not defined.
    //
    return null;
  }

}

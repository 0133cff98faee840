package norvora.util.type;

import norvora.util.exception.DateConversionException;
import norvora.util.resources.ProgramLocale;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * A calendar day held as the local wall-clock midnight written as if it were GMT. The local zone
 * and DST offsets are added to the instant, and the result is cut to whole days. So value is
 * always a multiple of kMilliSecsInDay, and two Dates compare by day alone. Static fields
 * initialise in textual order. kZeroDate uses the Calendar constructor, which does not touch the
 * thread-local caches declared further down. kDateTimeFormatFromProps must stay after
 * kDateFormatFromProps and kTimeFormatFromProps, which it reads. Reading the time format also
 * initialises DateTime while this class loads.
 */
public final class Date implements Serializable, Comparable<Date> {

  /**
   * GMT Time Zone Instance
   *
   */
  public static final transient TimeZone kGMTTimeZone = TimeZone
    .getTimeZone("GMT");

  /** Milliseconds in a day */
  public final static transient int kMilliSecsInDay = 86400000;

  /**
   * Represents the zero date: 00:00:00 on 1/1
   */
  public final static transient Date kZeroDate = new Date(new GregorianCalendar(
    1, Calendar.JANUARY, 1, 0, 0, 0));

  /**
   * The date format used in the application, as determined by the default
   * date format property and the default date separator property
   * respectively.
   * If the date format property is not set then this value is null.
   */
  public static final String kDateFormatFromProps = getDateFormatFromProps();

  /**
   * The time format used in the application, as determined by the default
   * time format property and the default time separator property
   * respectively.
   * If the time format property is not set then this value is null.
   */
  public static final String kTimeFormatFromProps = DateTime
    .getTimeFormatFromProps();

  /**
   * The date time format used in the application, built from the date format
   * and the time format.
   * If the date format property is not set then this value is null.
   */
  public static final String kDateTimeFormatFromProps = getDateTimeFormatFromProps();

  /**
   * Serial Version Unique Identifier
   */
  private static final long serialVersionUID = 16705L;

  /**
   * Length of all 12 months.
   */
  private final static int[] kMonthLengths = {
    0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

  /**
   * Local Calendar ThreadLocal Cache, stored since re-creation of Calendar
   * objects is costly. New object is created per thread.
   */
  private static ThreadLocal<Calendar> stLocalCalCache = new ThreadLocal<Calendar>();

  /**
   * GMT Calendar ThreadLocal Cache, stored since re-creation of Calendar
   * objects is costly. New object is created per thread.
   */
  private static ThreadLocal<Calendar> stGMTCalCache = new ThreadLocal<Calendar>();

  /**
   * Actual date in milli-seconds, since Jan 1, 1970
   *
   */
  private long value;

  /**
   * Time zone - milli-seconds offset from GMT
   */
  private transient int zoneOffset = -1;

  /**
   * Constructs a new zero date (001-01-01, or 00:00:00 on 1/1).
   */
  public Date() {

    // Copies the zero date's day value; zoneOffset keeps its -1 sentinel, so the offset is worked
    // out on first use.
    value = kZeroDate.value;

  }

  /**
   * Constructs a new date object, using the supplied millisecond offset from
   * the beginning of the epoch: 1970, January, the 1st at 00:00:00 GMT.
   *
   * @param time Date as a long value
   */
  public Date(long time) {

    /*
     * Use the thread local cache for speed
     */
    Calendar localCal = stLocalCalCache.get();

    // Each thread has its own Calendar, so it can be reused without locking. It is mutated by
    // setTime here and by later calls on the same thread.
    if (localCal == null) {

      localCal = Calendar.getInstance();
      stLocalCalCache.set(localCal);
    }

    localCal.setTime(new java.util.Date(time));

    // The offsets are those in force at this instant in the cached calendar's zone, and the result
    // is cut to the local day.
    constructDate(localCal);

  }

  /**
   * Construct a Date object from a DateTime object
   *
   * @param dateTime
   * The DateTime containing the date/time info
   */
  public Date(DateTime dateTime) {

    // The DateTime instant is re-read in the local zone, so a DateTime late in the GMT day can
    // fall on the next local day in a zone east of GMT.
    this(dateTime.asLong());

  }

  /**
   * Constructs a new date object with the currently set date from the supplied
   * calendar object.
   *
   * @param calendar Calendar containing the date to be set.
   */
  public Date(Calendar calendar) {

    constructDate(calendar);

  }

  /**
   * Set the date based on the supplied calendar object
   *
   * @param calendar -- calendar object with a date set.
   */
  private void constructDate(Calendar calendar) {

    // add local (possible) daylight savings time
    int internalZoneOffset = calendar.get(Calendar.ZONE_OFFSET)
      + calendar.get(Calendar.DST_OFFSET);

    // Example: instant 1,000 in a zone at GMT+1 without DST gives 3,601,000, which the truncation
    // below brings to 0, 1 January 1970.
    value = calendar.getTime().getTime() + internalZoneOffset;

    // ensure the value is exactly a day, i.e. 00:00:00
    //
    long mod = value % kMilliSecsInDay;

    // A value already on a day boundary is left as it is.
    if (mod != 0) {

      value -= mod;

      // Java's % keeps the sign of the dividend, so before 1970 the mod is negative and
      // subtracting it moves the value up towards zero. The extra day takes it back to the start
      // of its own day. Example: -1,000 gives mod -1,000, then 0, then -86,400,000, which is 31
      // December 1969.
      if (mod < 0) {

        if (value <= 0) {

          value -= kMilliSecsInDay;

        }

      }

    }

  }

  /**
   * Subtracts one date from another.
   * @param<code>date</code> The date to subtract.
   * @return The number of days between the two dates.
   */
  public int subtract(Date date) {

    // Both values are whole days, so the division is exact; the result is positive when this date
    // is later. Example: 2 March minus 28 February in a non-leap year gives 2.
    return (int) ((value - date.value) / kMilliSecsInDay);

  }

  /**
   * Add days to the current date and return a new Date
   *
   * @param days
   * The number of days to add (can be negative for subtraction)
   *
   * @return
   * A new date which is the current date plus the number of days specified in
   * the <code>days</code> parameter
   */
  public Date addDays(int days) {

    Date d = new Date();
    // The cast makes the product 64-bit; in int arithmetic it would overflow past 24 days (25 ×
    // 86,400,000 = 2,160,000,000 > 2,147,483,647). Adding whole days keeps the value on a day
    // boundary, and the new object's zoneOffset stays at -1.
    d.value = value + (days * (long) kMilliSecsInDay);

    return d;

  }

  /**
   * Returns time offset from GMT in milli-seconds (time zone plus DST) for this
   * date.
   *
   * @return
   *    The time offset from GMT in milli seconds.
   */
  private int getZoneOffset() {

    // -1 means not yet computed; value is only reassigned in readObject, which resets this cache.
    if (zoneOffset != -1) {

      return zoneOffset;

    }

    // get the GMT calendar from the cache
    //
    Calendar gmtCal = stGMTCalCache.get();

    if (gmtCal == null) {

      gmtCal = Calendar.getInstance();
      // Only this calendar gets an explicit zone, so its YEAR, MONTH and DATE give back the
      // wall-clock day stored in value.
      gmtCal.setTimeZone(kGMTTimeZone);

      // stick the new object in the cache
      //
      stGMTCalCache.set(gmtCal);

    }

    // set the time
    //
    gmtCal.setTime(new java.util.Date(value));

    // get the local calendar from the cache
    //
    Calendar localCal = stLocalCalCache.get();

    if (localCal == null) {

      localCal = Calendar.getInstance();
      stLocalCalCache.set(localCal);

    }

    // work out the local time using the GMT year,month & day
    //
    localCal.set(gmtCal.get(Calendar.YEAR), gmtCal.get(Calendar.MONTH),
      gmtCal.get(Calendar.DATE), 0, 0, 0);

    // The offset is read at local midnight of the stored day, so a DST change later that day does
    // not affect it.
    zoneOffset = localCal.get(Calendar.ZONE_OFFSET)
      + localCal.get(Calendar.DST_OFFSET);

    return zoneOffset;

  }

  /**
   * Returns the DateTime corresponding to midnight for this Date.
   *
   * @return
   *    The equivalent DateTime value.
   */
  public DateTime getDateTime() {

    // Turns the stored day back into the instant of local midnight. Example: in a zone at GMT+2,
    // value minus 7,200,000 gives 22:00 GMT on the previous day.
    return new DateTime(value - getZoneOffset());

  }

  /**
   * Returns a Calendar object set to this date's time.
   *
   * @return <code>Calendar</code>
   *    A Calendar set using this date's time.
   */
  public Calendar getCalendar() {

    Calendar localCal = Calendar.getInstance();
    // A fresh Calendar is returned rather than the cached one, so callers may change it freely.
    localCal.setTime(new java.util.Date(value - getZoneOffset()));

    return localCal;

  }

  /**
   * Return a DateTime for this date based on a different time zone. The method
   * returns midnight for the adjusted Date, sub-second values are ignored.<br>
   * <br>
   * The year, month and day of this date are interpreted in the supplied
   * time zone.
   *
   * @param timeZone The timezone can be an existing timezone, or a custom
   *   timezone. The date and time must be adjusted into this timezone.
   *
   * @return The equivalent DateTime value.
   */
  public DateTime getTimeZoneAdjustedDateTime(TimeZone timeZone) {

    return getTimeZoneAdjustedDateTime(this, timeZone);

  }

  /**
   * Returns a long representing this Date.
   *
   * @return long The date as a long
   */
  public long asLong() {

    return value;

  }

  /**
   * Returns true if this is a zero date.
   */
  public boolean isZero() {

    return value == kZeroDate.value;

  }

  /**
   * Returns a string representation of this Date.
   *
   * String will be in the supported input format for the default server locale.
   *
   * @return The date in string format.
   */
  @Override
  public String toString() {

    return toString(ProgramLocale.parseLocale(ProgramLocale
      .getDefaultServerLocale()));

  }

  /**
   * Returns a string representation of this Date.
   *
   * * String will be in the supported input format for the specified locale.
   *
   * @param locale Locale in which to return the date.
   *
   * @return The date in string format.
   */
  public String toString(/**
                          * @local identifier for which date string is to be
                          * returned $copy="local"
                          */
  String locale) {

    return toString(ProgramLocale.parseLocale(locale));

  }

  /**
   * Returns a string representation of this Date.
   * @return The date in string format.
   */
  public String toString(Locale locale) {

    if (kDateFormatFromProps != null) {

      return norvora.util.resources.Locale.getFormattedDateTime(getDateTime(),
        kDateFormatFromProps, locale);

    } else {

      return norvora.util.resources.Locale.getFormattedDate(getDateTime(), locale);

    }

  }

  /**
   * Calculates and returns the hash code for this instance of Date.
   * @return int The calculated hash code.
   */
  @Override
  public int hashCode() {

    // Same folding of the high and low words as Long.hashCode; it uses only value, matching
    // equals.
    return (int) value ^ (int) (value >> 32);

  }

  /**
   * Checks to determine if the date passed equals this instance of Date.
   *
   * @param date Date to be compared with this instance of Date.
   * @return <code>true</code> if the two objects are equal<br>
   * <code>false</code> otherwise.
   */
  @Override
  public boolean equals(Object date) {

    if (!(date instanceof Date)) {

      return false;

    }

    // zoneOffset is derived from value, so it is left out of equality.
    return value == ((Date) date).value;

  }

  /**
   * Checks whether this date is after the specified date.
   *
   * @param date Date to be compared with this instance of Date.
   * @return <code>true</code> if this object is greater than the specified
   * object<br>
   * <code>false</code> otherwise.
   */
  public boolean after(Date date) {

    return value > date.value;

  }

  /**
   * Checks whether this date is before the specified date.
   *
   * @param date Date to be compared with this instance of Date.
   * @return true if this object is less than the specified object <br>
   * false otherwise.
   */
  public boolean before(Date date) {

    return value < date.value;

  }

  /**
   * Compares this object with the specified object for order. Returns a
   * negative integer, zero, or a positive integer as this object is less than,
   * equal to, or greater than the specified object.
   *
   * @param date Date to be compared with this instance of Date.
   */
  public int compareTo(Date date) {

    return value < date.value ? -1 : value == date.value ? 0 : 1;

  }

  /**
   * Method is used for object serialization.
   * @param outputStream
   *    stream for serializing object data
   *
   * @throws java.io.IOException
   *      if writing to the stream fails
   */
  private void writeObject(ObjectOutputStream outputStream) throws IOException {

    outputStream.writeLong(value);

  }

  /**
   * Method that is used for object de-serialization.
   * @param inputStream
   *    stream for reading serialized object data
   * @throws java.io.IOException
   *      if reading from the stream fails
   */
  private void readObject(ObjectInputStream inputStream) throws IOException {

    // Default deserialization would leave the transient zoneOffset at 0, which getZoneOffset would
    // treat as a cached GMT offset. So it is set back to -1 after reading.
    value = inputStream.readLong();

    // Force the zoneOffset to be recalculated
    zoneOffset = -1;

  }

  /**
   * Converts a date into a norvora.util.type.Date object.
   * The <code>theDate</code> parameter must be of one of the following
   * formats:<pre>
   * yyyyMMdd
   * yyyyMMddTHHmmss
   * -or- time on the current date can be specified:
   * HHmmss
   * </pre>
   *
   * @param isoDate
   * The ISO 8601 date
   *
   * @return
   * A Date
   *
   * @throws DateConversionException
   * If the ISO 8601 date and/or time is invalid
   */
  public static Date getDate(String isoDate) throws DateConversionException {

    // -1 in year and hour marks "not parsed"; the pair decides below which calendar is built.
    int year = -1;
    int month = -1;
    int day = -1;
    int hour = -1;
    int minute = -1;
    int second = -1;

    if (isoDate == null) {

      throw new DateConversionException(isoDate);

    }

    String trimmedIsoDate = isoDate.trim();

    int length = trimmedIsoDate.length();
    int h, m, s;

    try {
      // Exactly six characters means HHmmss; anything shorter than six ends in the final else.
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

        // Without a 'T' the string is read from the right: two digits of day, two of month, and
        // the rest, at most four, as year. Lengths 7 and 8 give three- or four-digit years; longer
        // strings leave too many year characters and are rejected.
        int tPosition = trimmedIsoDate.indexOf('T');
        int dy, mo, yr;

        if (tPosition < 0) {

          // date yyyyMMdd
          //
          dy = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));

          length -= 2;

          mo = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
          length -= 2;

          if (length > 4) {

            throw new DateConversionException(isoDate);

          }

          yr = Integer.parseInt(trimmedIsoDate.substring(0, length));

          // Make sure it's valid
          //
          if (!isValidDate(yr, mo, dy)) {

            throw new DateConversionException(isoDate);

          }

          year = yr;
          month = mo;
          day = dy;

        }

        else {

          // date yyyyMMddTHHmmss
          //
          if (length <= 13 || length - tPosition != 7) {

            // A 'T' must be followed by exactly six time digits, and at least seven date
            // characters must come before it, so at least 14 characters in all.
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
          // 11, then 8, so day is "29", month "02" and year "2024".
          length -= 3;

          dy = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
          length -= 2;

          mo = Integer.parseInt(trimmedIsoDate.substring(length - 2, length));
          length -= 2;

          if (length > 4) {

            throw new DateConversionException(isoDate);

          }

          yr = Integer.parseInt(trimmedIsoDate.substring(0, length));

          // Make sure it's valid
          //
          if (!isValidDate(yr, mo, dy) || !isValidTime(h, m, s)) {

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

      // A non-numeric field ends in the same DateConversionException as an out-of-range one.
      throw new DateConversionException(isoDate);

    }

    // Create the appropriate Calendar object
    //
    Calendar date = null;

    if (year != -1 && hour != -1) {

      // Calendar months are zero-based, hence month - 1. The fields were validated above, so the
      // lenient calendar does not roll them over.
      date = new GregorianCalendar(year, month - 1, day, hour, minute, second);

    } else if (year != -1) {

      date = new GregorianCalendar(year, month - 1, day);

    } else {

      // A time-only string is applied to the business date from getCurrentDate, not to the system
      // clock. Because new Date(Calendar) truncates to the day, the time is validated but does not
      // change the returned Date.
      date = getCurrentDate().getCalendar();
      date.set(Calendar.HOUR_OF_DAY, hour);
      date.set(Calendar.MINUTE, minute);
      date.set(Calendar.SECOND, second);

    }

    // The time part of yyyyMMddTHHmmss is also cut off here, so every accepted format yields the
    // day alone.
    return new Date(date);

  }

  /**
   * Returns a Date from a java.util.Date.
   *
   * The function is provided for interfacing with Java system classes that use
   * java.util.Date.
   *
   * @param javaUtilDate The java.util.Date instance to be used to create the
   * norvora.util.type.Date object.
   * @return <code>Date</code> Object created using the supplied java.util.Date
   * object.
   */
  public static Date getFromJavaUtilDate(java.util.Date javaUtilDate) {

    /*
     * Use the thread local cache for speed
     */
    Calendar localCal = stLocalCalCache.get();

    if (localCal == null) {

      localCal = Calendar.getInstance();
      stLocalCalCache.set(localCal);
    }
    // The day is taken in the zone of this thread's cached calendar: the default zone when it was
    // created, or when resetCacheForTimezone last ran on this thread.
    localCal.setTime(javaUtilDate);

    return new Date(localCal);

  }

  /**
   * Returns a Date from a ISO Date(YYYYMMDD).
   *
   * @param isoString The ISO Date String in YYYYMMDD format to be used to
   * create the norvora.util.type.Date instance.
   *
   * @return Date instance.
   *
   * @throws DateConversionException If the date conversion fails.
   */
  public static Date fromISO8601(String isoString)
    throws DateConversionException {

    // Exactly eight characters, yyyyMMdd. Unlike getDate there is no trimming and no range check.
    if (isoString == null || isoString.length() != 8) {

      throw new DateConversionException(isoString);

    }

    int yy, mon, dd;

    try {
      yy = Integer.parseInt(isoString.substring(0, 4));
      mon = Integer.parseInt(isoString.substring(4, 6));
      dd = Integer.parseInt(isoString.substring(6, 8));
    } catch (NumberFormatException e) {
      throw new DateConversionException(isoString);
    }

    // GregorianCalendar is lenient by default, so out-of-range fields roll over: "20230230"
    // becomes 2 March 2023.
    Calendar cal = new GregorianCalendar(yy, mon - 1, dd);

    return new Date(cal);

  }

  /**
   * Resolves a year expressed using only 2 digits by adding the current
   * century to it. A year of 100 or more is returned unchanged.
   *
   * @param year the year to be resolved
   * @return the resolved year
   */
  private static int resolveYearAbbreviation(int year) {

    int resolvedYear = year;

    if (resolvedYear < 100) {

      // the year is in its short form; add the current century to it.
      //

      // static thread local cache for speed
      //
      Calendar localCal = stLocalCalCache.get();

      if (localCal == null) {

        localCal = Calendar.getInstance();
        stLocalCalCache.set(localCal);

      }

      // The century comes from the YEAR of this thread's cached calendar, which holds whatever
      // time was last set on it in this thread. With that at 2024, 24 resolves to 2024.
      int century = localCal.get(Calendar.YEAR) / 100;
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
    // The resolved year is used only for the leap-year test; the caller keeps the unresolved year.
    resolvedYear = resolveYearAbbreviation(year);

    // Gregorian rule: 2024 and 2000 are leap years, 1900 and 2100 are not.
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

    // Index 0 of kMonthLengths is a placeholder so months 1 to 12 index it directly. The month
    // range check above must stay ahead of this lookup.
    if (day > kMonthLengths[month]) {

      validDate = false;

    } // If February and leap year, then allow 29th Feb.

    if (month == 2 && leapYear) {

      // kMonthLengths gives February 28 days, so 29 February is accepted only through this branch.
      if (day == kMonthLengths[month] + 1) {

        validDate = true;

      }

    }

    return validDate;

  }

  /**
   * Check if the <code>h</code> value is in the range 0-23.<br>
   * Check if the <code>m</code> value is in the range 0-59.<br>
   * Check if the <code>s</code> value is in the range 0-59.<br>
   *
   * @param h
   *   hour of the day as a number between 0 - 23.
   * @param m
   *   minute of the hour as a number between 0 - 59.
   * @param s
   *   second of the minute as a number between 0 - 59.
   * @return
   *   <code>true</code> if the time represented by H M S is valid.
   *   <code>false</code> otherwise.
   */
  private static boolean isValidTime(int h, int m, int s) {

    return h >= 0 && h <= 23 && m >= 0 && m <= 59 && s >= 0 && s <= 59;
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

    // A blank system property counts as unset and falls through to the Bootstrap bundle.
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

      // getString throws MissingResourceException both when the bundle is absent and when the key
      // is missing. Either way result keeps the system value, which is null or blank, so null is
      // returned below.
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

  /**
   * Has the current business date been overridden.
   *
   * @return <code>Boolean</code> true if the business date has
   * been overridden <code>Boolean</code> false if not.
   */
  public static boolean hasBeenOverridden() {

    return DateTime.getHiddenTransactionInfo().dateTimeHasBeenOverridden();

  }

  /**
   * undoes the override of the global date.
   */
  public static void undoOverrideDate() {

    DateTime.getHiddenTransactionInfo().undoOverrideDateTime();

  }

  /**
   * Returns the current business date, unless it has been overridden by
   * calling overrideCurrentDate() or overrideDate().
   */
  public static Date getCurrentDate() {

    return DateTime.getHiddenTransactionInfo().getBusinessDate();

  }

  /**
   * This method allows overriding of the global date.
   *
   * @param date
   *   The date override.
   */
  public static void overrideCurrentDate(Date date) {

    DateTime.getHiddenTransactionInfo().overrideCurrentDateTime(date);

  }

  /**
   * This method allows overriding of the global date using a date string.
   *
   * @param overrideDateStr
   *   The date string override in ISO8601 format YYYYMMDD
   * @throws RuntimeException
   *   thrown if the date cannot be parsed.
   */
  public static void overrideDate(String overrideDateStr)
    throws RuntimeException {

    DateTime.getHiddenTransactionInfo().overrideDate(overrideDateStr);

  }

  /**
   * Creates and returns a DateTime for the supplied Date adjusted for the
   * supplied TimeZone. The method returns midnight for the adjusted Date,
   * sub-second values are ignored.<br>
   * <br>
   * The adjusted Date value represents the TimeZone, i.e. the year, month and
   * day for the adjusted Date are the year, month and day of the TimeZone's
   * calendar.
   *
   * @param date
   *   The date corresponding to the source time zone. The date part for this
   *   date will form the date part of the adjusted date time.
   *
   * @param timeZone
   *   The timezone can be an existing timezone, or a custom timezone. The date
   *   and time must be adjusted into this timezone.
   *
   * @return
   *   The equivalent DateTime value on the specified timezone.
   */
  public static DateTime getTimeZoneAdjustedDateTime(Date date,
    TimeZone timeZone) {

    // The day is printed as yyyy-MM-dd and parsed back in the target zone, giving midnight of the
    // same calendar day there. Example: 15 March 2024 with a zone at GMT+10 gives 14:00 GMT on 14
    // March.
    String dateString = norvora.util.resources.Locale.getFormattedDate(date,
      "yyyy-MM-dd");

    // A new formatter per call, since SimpleDateFormat keeps mutable state and is not thread-safe.
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd");

    dateTimeFormat.setLenient(false);

    dateTimeFormat.setTimeZone(timeZone);

    try {

      return new DateTime(dateTimeFormat.parse(dateString).getTime());

    } catch (ParseException e) {

      // dateString should always be parseable
      //
      throw new DateConversionException(dateString);

    }

  }

  /**
   * Returns the value of the date format parameter and separator
   * parameter defined in the system property or bootstrap
   * property file. Spaces in the date format are replaced with the
   * first character of the separator.
   *
   * @return The date format as defined in the System property.
   * <code>String</code> The date format as defined in the Bootstrap property
   * file if it is not defined as a System property.
   * <code>Null</code> if the date format is not defined as a system property or
   * in a bootstrap property file.
   */
  private static String getDateFormatFromProps() {

    // check if the default date format is defined.
    String dateFormat = getProperty(
      "norvora.environment.default.dateformat");

    if (dateFormat == null) {

      // date format is not defined.
      return null;
    }

    // check if the date separator is defined.
    String dateSeparator = getProperty(
      "norvora.environment.default.dateseparator");

    // Only the first separator character is used, and it replaces every space: "dd MM yyyy" with
    // separator "/" becomes "dd/MM/yyyy". getProperty returns only trimmed, non-empty values, so
    // charAt(0) always exists.
    if (dateSeparator == null) {

      // date separator is not defined, return the date format.
      return dateFormat;
    }

    // replace spaces with separator.
    return dateFormat.replace(' ', dateSeparator.charAt(0));

  }

  /**
   * Returns the value of the date time format parameter defined in the system
   * property or bootstrap property file.
   *
   * @return The date time format as defined in the System property or in the
   * Bootstrap property file.
   * <code>Null</code> if the date format is not defined.
   */
  private static String getDateTimeFormatFromProps() {

    // check if the default date format is defined.
    if (kDateFormatFromProps == null) {

      // date format is not defined.
      return null;
    }

    // check the time format.
    if (kTimeFormatFromProps == null) {

      // time format is not defined, return the date format with
      // time format HH:mm:ss.
      return kDateFormatFromProps + " " + "HH:mm:ss";
    }

    // return the dateformat (datesep) timeformat (timeformat)
    return kDateFormatFromProps + " " + kTimeFormatFromProps;
  }

  /**
   * Resets the local calendar cache and the locale cache.
   */
  public static void resetCacheForTimezone() {

    // Since this resets the timezone this date specifies then
    // we will need to reload the current calendar to reflect
    // the timezone.
    stLocalCalCache.set(Calendar.getInstance());
    // The calendar replaced above belongs to the calling thread only. Other threads keep calendars
    // in their old zone, and Dates that already cached zoneOffset keep that value.
    norvora.util.resources.Locale.resetLocaleCache();
  }
}

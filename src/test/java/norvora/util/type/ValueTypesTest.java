/*
 * Checks the value types Date, DateTime and Money: date arithmetic across a leap day, impossible
 * or malformed dates being refused, and money formatted in two locales with truncation to cents.
 * The database is set up first, as TestDatabase requires before other Norvora classes are used.
 */
package norvora.util.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvora.util.exception.DateConversionException;
import norvora.util.test.TestDatabase;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Date, DateTime and Money parse, add and format in a locale.
 */
class ValueTypesTest {

  @BeforeAll
  static void database() {
    TestDatabase.init();
  }

  @Test
  void datesParseAddAndFormat() {

    final Date date = Date.getDate("20240228");
    // 2024 is a leap year, so 28 Feb + 2 days passes 29 Feb and lands on 1 Mar.
    assertEquals("Mar 1, 2024", date.addDays(2).toString(Locale.US));
    assertEquals("01.03.2024", date.addDays(2).toString(Locale.GERMANY));
    // subtract returns the gap in days, 2.
    assertEquals(2, date.addDays(2).subtract(date));

    // 23:30 on 28 Feb plus one hour crosses midnight to 00:30 on 29 Feb.
    final DateTime time = DateTime.getDateTime("20240228T233000").addTime(1, 0, 0);
    assertEquals("20240229T003000",
      norvora.util.resources.Locale.getFormattedDateTime(time, "yyyyMMdd'T'HHmmss"));
    // Converting to Date drops the time of day, leaving 29 Feb.
    assertEquals(new Date(time), Date.getDate("20240229"));
  }

  @Test
  void badDatesAreRefused() {

    // 30 Feb does not exist even in a leap year.
    assertThrows(DateConversionException.class, () -> Date.getDate("20240230"));
    // Month 13 is out of range.
    assertThrows(DateConversionException.class, () -> Date.getDate("20241301"));
    // day 0 is not a day
    assertThrows(DateConversionException.class, () -> Date.getDate("20240100"));
    assertThrows(DateConversionException.class,
      () -> DateTime.getDateTime("20240100T120000"));
    // a letter where a digit belongs
    assertThrows(DateConversionException.class, () -> Date.getDate("2024010x"));
    assertThrows(DateConversionException.class,
      () -> DateTime.fromISO8601("2024010xT120000"));
  }

  @Test
  void moneyParsesAndFormatsInALocale() {

    final Money money = new Money("1234.5");
    assertEquals(1234.5, money.getValue());
    // Two decimals are always shown, with each locale's grouping and decimal marks.
    assertEquals("1,234.50", money.toString(Locale.US));
    assertEquals("1.234,50", money.toString(Locale.GERMANY));
    // truncation keeps the cents the amount has, and goes towards zero
    assertEquals(1.15, new Money(1.15, Money.kTruncate).getValue());
    // Rounding down would give -1.16; truncation gives -1.15 instead.
    assertEquals(-1.15, new Money(-1.159, Money.kTruncate).getValue());
  }
}

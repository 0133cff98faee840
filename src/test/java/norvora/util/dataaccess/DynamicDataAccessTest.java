/*
 * Seeds a table with three cities and runs a hand-written query through
 * DynamicDataAccess.executeNsMulti. The query binds :minimum from a CityKey and writes the INTO
 * columns into a new CityDtls for each row, inside a committed test transaction.
 */
package norvora.util.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvora.util.test.TestDatabase;
import norvora.util.transaction.TestTransaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hand written SQL with :field inputs and INTO outputs.
 */
public class DynamicDataAccessTest {

  /** The result row. */
  public static class CityDtls {
    public String name = "";
    public int population;
  }

  /** The input. */
  public static class CityKey {
    public int minimum;
  }

  @BeforeAll
  static void init() throws Exception {
    TestDatabase.init();
    // Populations of 10, 200 and 3000 put one row below the threshold of 100 and two rows above
    // it.
    TestDatabase.execute("CREATE TABLE DACITY (NAME VARCHAR(40), POPULATION INT)",
      "INSERT INTO DACITY VALUES ('Ashby', 10), ('Bree', 200), ('Crick', 3000)");
  }

  @Test
  void executeNsMultiBindsInputsAndFillsOutputs() throws Exception {
    final CityKey key = new CityKey();
    key.minimum = 100;
    TestTransaction.commit(c -> {
      // The INTO list names the result fields each selected column fills, and the :minimum after
      // WHERE is an input read from key. Worked: population >= 100 keeps the 200 and 3000 rows,
      // and ORDER BY name puts the 200 row first.
      final NorvoraValueList<CityDtls> cities = DynamicDataAccess.executeNsMulti(
        CityDtls.class, key, false, "SELECT name, population"
          + " INTO :name, :population FROM DaCity"
          + " WHERE population >= :minimum ORDER BY name");
      assertEquals(2, cities.size());
      assertEquals("Bree", cities.get(0).name);
      assertEquals(3000, cities.get(1).population);
    });
  }
}

/*
 * Checks that a row inserted directly into PROPERTIES is returned by Configuration.getProperty
 * once the property cache has been reset.
 */
package norvora.util.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvora.util.resources.Configuration;
import norvora.util.resources.PropertyCache;
import norvora.util.test.TestDatabase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configuration reads the PROPERTIES table.
 */
public class DatabasePropertyTest {

  @BeforeAll
  static void init() {
    TestDatabase.init();
  }

  @Test
  void propertyIsReadFromTheTable() throws Exception {
    TestDatabase.execute(
      "INSERT INTO PROPERTIES VALUES ('test.transaction.colour', 'green')");
    // The cache is cleared after the insert so the lookup reads the new row instead of any value
    // cached earlier.
    PropertyCache.resetCache();
    assertEquals("green", Configuration.getProperty("test.transaction.colour"));
  }
}

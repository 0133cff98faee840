/*
 * Turns on JMX monitoring and disables authorisation through system properties before preparing
 * the database, then inspects the core statistics MBean on the platform MBean server. count
 * fetches the BPOMethodStats tabular attribute and picks the row keyed by "-" and the full method
 * name, reading one numeric item from it. A missing row counts as zero. The test compares the add
 * count before and after one call, then checks that one failing addAndFail call is recorded as one
 * invocation and one error.
 */
package norvora.util.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.exception.SvrRemoteException;
import norvora.util.invoke.MethodImpl;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.test.TestDatabase;
import norvora.util.test.app.impl.CounterImpl;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With monitoring enabled the core statistics MBean is registered with the
 * platform MBean server and counts a business method call.
 */
class NorvoraJMXTest {

  private static final String kAdd = "norvora.util.test.app.intf.Counter.add";

  @BeforeAll
  static void init() throws Exception {
    System.setProperty("norvora.security.disable.authorisation", "true");
    // Set in setup so monitoring is already on when the test asserts isJmxMonitoringEnabled and
    // looks for the registered MBean.
    System.setProperty(NorvoraJMX.kMonitoringEnabledProperty, "true");
    TestDatabase.init();
    TestDatabase.execute(CounterImpl.kCreateTable);
  }

  @Test
  void registeredMBeanCountsACall() throws Exception {
    assertTrue(NorvoraJMX.isJmxMonitoringEnabled());
    final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    final ObjectName name = new ObjectName(NorvoraJMX.kCoreStatsObjectName);
    assertTrue(server.isRegistered(name));

    // Comparing against the count read first keeps the check independent of any earlier add calls.
    final long before = count(server, name, kAdd, "Invocations");
    new MethodImpl().invoke(kAdd, new Object[] {"jmx", 2L});
    assertEquals(before + 1, count(server, name, kAdd, "Invocations"));

    // a failing call is one invocation and one error
    assertThrows(SvrRemoteException.class,
      () -> new MethodImpl().invoke(kAdd + "AndFail", new Object[] {"jmx", 1L}));
    // kAdd plus "AndFail" names the addAndFail method; here exact counts of 1 are expected rather
    // than a difference.
    assertEquals(1, count(server, name, kAdd + "AndFail", "Invocations"));
    assertEquals(1, count(server, name, kAdd + "AndFail", "Errors"));
  }

  /** A count of a method's statistics for all users. */
  private static long count(final MBeanServer server, final ObjectName name,
    final String method, final String item) throws Exception {
    final TabularData stats = (TabularData) server.getAttribute(name,
      "BPOMethodStats");
    // TabularData.get returns null when no row has this key, for example for a method never
    // called.
    final CompositeData row = stats.get(new Object[] {"-", method});
    return row == null ? 0 : (Long) row.get(item);
  }
}

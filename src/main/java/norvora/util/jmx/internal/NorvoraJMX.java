package norvora.util.jmx.internal;

import norvora.util.exception.LocalisableString;
import norvora.util.internal.mbean.NorvoraServerCoreStats;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * The entry point of the Norvora JMX monitoring. Monitoring is on when the
 * static property {@link #kMonitoringEnabledProperty} (a system property or
 * Bootstrap.properties; it is read without the database, as exceptions of the
 * property loading itself ask for it) is true; the first check that finds it
 * on registers {@link NorvoraServerCoreStats} with the platform MBean server
 * under {@link #kCoreStatsObjectName}.
 */
public final class NorvoraJMX {

  /** The property switching the monitoring on. */
  public static final String kMonitoringEnabledProperty =
    "norvora.jmx.monitoring.enabled";

  /** The name the core statistics MBean is registered under. */
  public static final String kCoreStatsObjectName =
    "norvora.util:type=NorvoraServerCoreStats";

  /** The collector of the calls in flight. */
  private static final InFlightDataCollector kInFlightDataCollector =
    new InFlightDataCollector();

  /** Whether the MBeans have been registered (or tried to be). */
  private static volatile boolean stRegistered;

  private NorvoraJMX() {
  }

  /**
   * Tells whether JMX monitoring is on, registering the MBeans the first
   * time it is.
   *
   * @return true if JMX monitoring is on.
   */
  public static boolean isJmxMonitoringEnabled() {

    final String value = Configuration.getStaticProperty(
      kMonitoringEnabledProperty);
    final boolean enabled = "true".equalsIgnoreCase(value)
      || "yes".equalsIgnoreCase(value);

    if (enabled && !stRegistered) {
      registerMBeans();
    }
    return enabled;
  }

  /**
   * @return The collector of the calls in flight.
   */
  public static InFlightDataCollector getInFlightDataCollector() {
    return kInFlightDataCollector;
  }

  /**
   * Registers the MBeans, once.
   */
  private static synchronized void registerMBeans() {

    if (stRegistered) {
      return;
    }
    // set first: the registration reads properties, whose failures check
    // the monitoring again
    stRegistered = true;
    try {
      new NorvoraServerCoreStats().register(
        new ObjectName(kCoreStatsObjectName));
    } catch (final JMException e) {
      Trace.kTopLevelLogger.error(new LocalisableString(
        INFRASTRUCTURE.LOG_ID_MBEAN_REGISTER_FAILED).arg(kCoreStatsObjectName)
        .getMessage(), e);
    }
  }
}

package norvora.util.internal.perfinf.ejb;

import norvora.util.jmx.internal.NorvoraJMX;

/**
 * The singleton that readies the exchange of performance information when a
 * server object is created: when JMX monitoring is on, the statistics MBeans
 * are registered with the platform MBean server then, so that they can be
 * read before the first call.
 */
public final class PerfInfInit {

  private static final PerfInfInit kInstance = new PerfInfInit();

  private PerfInfInit() {
  }

  /**
   * @return The singleton.
   */
  public static PerfInfInit get() {
    return kInstance;
  }

  /**
   * Readies the exchange of performance information, unless done already.
   */
  public void initIfNeeded() {
    // registers the MBeans, once, when monitoring is on
    NorvoraJMX.isJmxMonitoringEnabled();
  }
}

package norvora.util.internal;

import norvora.util.exception.LocalisableString;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.resources.TraceLogger;

import java.lang.management.ManagementFactory;
import java.util.Date;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.timer.Timer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Starts, once per server and when JMX monitoring is on, a JMX timer (a
 * {@link Timer} MBean registered with the platform MBean server) that writes
 * the business method statistics of the core statistics MBean to the trace
 * log <code>Trace.JMX</code> every
 * <code>norvora.jmx.statistics.log.interval</code> milliseconds. Without
 * that property no timer is started.
 */
public final class JMXTimerManager {

  /** The property giving the interval of the timer, in milliseconds. */
  private static final String kIntervalProperty =
    "norvora.jmx.statistics.log.interval";

  /** The name the timer is registered under. */
  private static final String kTimerObjectName = "norvora.util:type=JMXTimer";

  /** The trace log the statistics are written to. */
  private static final String kJMXCategory = "Trace.JMX";

  /** Whether the timer has been considered already. */
  private volatile boolean checked;

  /**
   * Starts the JMX timer if monitoring is on and it has not been started.
   *
   * @param bean The bean of the current call.
   */
  public void startJMXTimer(final NorvoraSessionBean bean) {

    if (checked) {
      return;
    }
    synchronized (this) {
      if (checked) {
        return;
      }
      checked = true;
    }
    final Integer interval = Configuration.getIntProperty(kIntervalProperty);
    if (!NorvoraJMX.isJmxMonitoringEnabled() || interval == null
      || interval.intValue() <= 0) {
      return;
    }
    Configurator.setLevel(kJMXCategory, Level.INFO);
    final Logger logger = TraceLogger.getTraceLogger(kJMXCategory);
    try {
      final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      final Timer timer = new Timer();
      server.registerMBean(timer, new ObjectName(kTimerObjectName));
      timer.addNotificationListener(new NotificationListener() {
        @Override
        public void handleNotification(final Notification notification,
          final Object handback) {
          logStatistics(server, logger);
        }
      }, null, null);
      timer.addNotification(kIntervalProperty, null, null,
        new Date(System.currentTimeMillis() + interval), interval.longValue());
      timer.start();
    } catch (final JMException e) {
      Trace.kTopLevelLogger.error(new LocalisableString(
        INFRASTRUCTURE.LOG_ID_MBEAN_REGISTER_FAILED).arg(kTimerObjectName)
        .getMessage(), e);
    }
  }

  /**
   * Writes each row of the business method statistics to the log.
   */
  private static void logStatistics(final MBeanServer server,
    final Logger logger) {
    try {
      final TabularData statistics = (TabularData) server.getAttribute(
        new ObjectName(NorvoraJMX.kCoreStatsObjectName), "BPOMethodStats");
      if (statistics != null) {
        for (final Object row : statistics.values()) {
          logger.info(((CompositeData) row).values());
        }
      }
    } catch (final JMException e) {
      logger.error(e.getMessage(), e);
    }
  }
}

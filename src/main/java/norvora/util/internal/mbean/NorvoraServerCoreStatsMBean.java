package norvora.util.internal.mbean;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

/**
 * The MBean interface to expose multiple data/method invocation stats for an
 * Norvora server.
 *
 */
public interface NorvoraServerCoreStatsMBean {

  // In-flight SQL statistics.
  public TabularData getInFlightSQLStats() throws OpenDataException;

  // In-flight BPO statistics.
  public TabularData getInFlightBPOMethodStats() throws OpenDataException;

  // Query Cache Statistics.
  public TabularData getQueryCacheStats() throws OpenDataException;

  // BPO Statistics.
  public TabularData getBPOMethodStats() throws OpenDataException;

  // SQL Statistics.
  public TabularData getSQLStats() throws OpenDataException;

  // Batch SQL Statistics.
  public TabularData getSQLBatchStats() throws OpenDataException;

  // Exception Statistics
  public TabularData getExceptionStats() throws OpenDataException;

  // Tracing information
  public String getTracingDataAsXML();

  /**
   * Resets any of the statistics being captured by the Norvora server.
   */
  public void reset();
}

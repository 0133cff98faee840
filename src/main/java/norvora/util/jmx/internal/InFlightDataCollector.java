package norvora.util.jmx.internal;

import norvora.util.resources.Configuration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the calls in flight on the server, per application layer, each
 * linked to the call of the same thread it was made within. Finished calls go
 * to the {@link TracingDataCollector}.
 */
public final class InFlightDataCollector {

  /** The property switching the collection on or off (default on). */
  private static final String kEnabledProperty =
    "norvora.jmx.in_flight_statistics_enabled";

  /** The calls in flight, per layer. */
  private final Map<ApplicationLayer, Map<UUID, InFlightData>> inFlight =
    new EnumMap<ApplicationLayer, Map<UUID, InFlightData>>(ApplicationLayer.class);

  /** The calls in flight on the current thread, innermost last. */
  private final ThreadLocal<Deque<UUID>> threadCalls =
    new ThreadLocal<Deque<UUID>>() {
      @Override
      protected Deque<UUID> initialValue() {
        return new ArrayDeque<UUID>();
      }
    };

  /** Where the finished calls go. */
  private final TracingDataCollector tracingDataCollector =
    new TracingDataCollector();

  /**
   * Creates an empty collector.
   */
  InFlightDataCollector() {
    for (final ApplicationLayer layer : ApplicationLayer.values()) {
      inFlight.put(layer, new ConcurrentHashMap<UUID, InFlightData>());
    }
  }

  /**
   * @return Whether calls in flight are collected.
   */
  public boolean isEnabled() {
    return Configuration.getBooleanProperty(kEnabledProperty, true);
  }

  /**
   * Records the start of a call.
   *
   * @param layer The layer of the call.
   * @param data The call.
   * @return The identifier of the call, to pass to {@link #ended(UUID)}.
   */
  public UUID started(final ApplicationLayer layer, final InFlightData data) {

    final UUID uuid = UUID.randomUUID();
    final Deque<UUID> calls = threadCalls.get();

    data.setParent(calls.peekLast());
    inFlight.get(layer).put(uuid, data);
    calls.addLast(uuid);
    return uuid;
  }

  /**
   * Records the end of a call.
   *
   * @param uuid The identifier {@link #started} gave.
   */
  public void ended(final UUID uuid) {

    threadCalls.get().removeLastOccurrence(uuid);
    for (final Map.Entry<ApplicationLayer, Map<UUID, InFlightData>> entry
      : inFlight.entrySet()) {
      final InFlightData data = entry.getValue().remove(uuid);
      if (data != null) {
        tracingDataCollector.ended(uuid, entry.getKey(), data);
        return;
      }
    }
  }

  /**
   * @param layer An application layer.
   * @return The calls of that layer in flight, by identifier.
   */
  public Map<UUID, InFlightData> getInFlightData(final ApplicationLayer layer) {
    return inFlight.get(layer);
  }

  /**
   * @return The collector of the finished calls.
   */
  public TracingDataCollector getTracingDataCollector() {
    return tracingDataCollector;
  }
}

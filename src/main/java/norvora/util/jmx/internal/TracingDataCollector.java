package norvora.util.jmx.internal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the most recent finished top-level calls, each with the calls made
 * within it (SQL statements within a business method), and gives them as XML.
 */
public final class TracingDataCollector {

  /** How many finished top-level calls are kept. */
  private static final int kMaxCalls = 100;

  /** Finished calls whose parent is still in flight, by parent. */
  private final Map<UUID, List<Call>> finishedChildren =
    new ConcurrentHashMap<UUID, List<Call>>();

  /** The most recent finished top-level calls, oldest first. */
  private final Deque<Call> recentCalls = new ArrayDeque<Call>();

  /**
   * A finished call.
   */
  private static final class Call {

    /** The identifier of the call. */
    private final UUID uuid;

    /** The layer of the call. */
    private final ApplicationLayer layer;

    /** The call. */
    private final InFlightData data;

    /** How long it took, in milliseconds. */
    private final long elapsedTime;

    /** The calls made within it, in the order they ended. */
    private final List<Call> children;

    Call(final UUID uuidIn, final ApplicationLayer layerIn,
      final InFlightData dataIn, final List<Call> childrenIn) {
      uuid = uuidIn;
      layer = layerIn;
      data = dataIn;
      elapsedTime = System.currentTimeMillis() - dataIn.getTimeStarted();
      children = childrenIn;
    }
  }

  /**
   * Records the end of a call.
   *
   * @param uuid The identifier of the call.
   * @param layer The layer of the call.
   * @param data The call.
   */
  void ended(final UUID uuid, final ApplicationLayer layer,
    final InFlightData data) {

    final List<Call> children = finishedChildren.remove(uuid);
    final Call call = new Call(uuid, layer, data,
      children == null ? Collections.<Call>emptyList() : children);

    if (data.getParent() != null) {
      List<Call> siblings = finishedChildren.get(data.getParent());
      if (siblings == null) {
        final List<Call> created =
          Collections.synchronizedList(new ArrayList<Call>());
        siblings = finishedChildren.putIfAbsent(data.getParent(), created);
        if (siblings == null) {
          siblings = created;
        }
      }
      siblings.add(call);
      return;
    }
    synchronized (recentCalls) {
      recentCalls.addLast(call);
      if (recentCalls.size() > kMaxCalls) {
        recentCalls.removeFirst();
      }
    }
  }

  /**
   * @return The most recent finished top-level calls, oldest first, with the
   *         calls made within them, as XML.
   */
  public String getTracingDataAsXML() {

    final List<Call> calls;

    synchronized (recentCalls) {
      calls = new ArrayList<Call>(recentCalls);
    }
    final StringBuilder xml = new StringBuilder("<tracingData>");

    for (final Call call : calls) {
      appendCall(xml, call);
    }
    return xml.append("</tracingData>").toString();
  }

  /**
   * Writes a call and the calls within it.
   *
   * @param xml Where to write.
   * @param call The call.
   */
  private static void appendCall(final StringBuilder xml, final Call call) {

    xml.append("<call uuid=\"").append(call.uuid)
      .append("\" layer=\"").append(call.layer)
      .append("\" username=\"")
      .append(escape(call.data.getUsername()))
      .append("\" target=\"")
      .append(escape(call.data.getTarget()))
      .append("\" elapsedTime=\"").append(call.elapsedTime).append("\">");
    synchronized (call.children) {
      for (final Call child : call.children) {
        appendCall(xml, child);
      }
    }
    xml.append("</call>");
  }

  /**
   * Escapes a text for an XML attribute.
   *
   * @param text The text, may be null.
   * @return The escaped text.
   */
  private static String escape(final String text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
      .replace(">", "&gt;").replace("\"", "&quot;");
  }
}

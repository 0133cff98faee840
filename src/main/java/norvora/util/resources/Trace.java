package norvora.util.resources;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The trace settings of the server and its top level logger.
 * <p>
 * The settings are read by {@link #initialiseLogger()} once the properties
 * are loaded: <code>norvora.trace.level</code> (trace_off, trace_on,
 * trace_verbose or trace_ultra_verbose), <code>norvora.trace.servercalls</code>,
 * <code>norvora.trace.sql</code> and <code>norvora.trace.sqlargs</code>.
 * Until then tracing is off. When any tracing is on, the trace loggers log
 * at debug level.
 * </p>
 */
public final class Trace {

  /** The top level trace logger, the parent of all named trace loggers. */
  public static final Logger kTopLevelLogger = LogManager.getLogger("Trace");

  /** No tracing. */
  public static final int kTraceOff = 0;

  /** Standard tracing. */
  public static final int kTraceOn = 1;

  /** Verbose tracing. */
  public static final int kTraceVerbose = 2;

  /** Ultra verbose tracing. */
  public static final int kTraceUltraVerbose = 3;

  /** The names of the levels, indexed by level. */
  private static final String[] kLevelNames = {
    "trace_off", "trace_on", "trace_verbose", "trace_ultra_verbose"};

  /** The current trace level. */
  private static volatile int stLevel = kTraceOff;

  /** Whether server calls are traced. */
  private static volatile boolean stServerCalls;

  /** Whether SQL statements are traced. */
  private static volatile boolean stSql;

  /** Whether SQL arguments are traced. */
  private static volatile boolean stSqlArgs;

  private Trace() {
    // Prevent instantiation
  }

  /**
   * Reads the trace settings from the configuration and sets the level of the
   * top level logger to match.
   */
  public static void initialiseLogger() {

    final String levelName = Configuration.getProperty("norvora.trace.level");
    int level = kTraceOff;
    for (int i = 0; i < kLevelNames.length; i++) {
      if (kLevelNames[i].equalsIgnoreCase(levelName)) {
        level = i;
      }
    }
    stLevel = level;
    stServerCalls = Configuration.getBooleanProperty("norvora.trace.servercalls");
    stSql = Configuration.getBooleanProperty("norvora.trace.sql");
    stSqlArgs = Configuration.getBooleanProperty("norvora.trace.sqlargs");

    if (level > kTraceOff || stServerCalls || stSql || stSqlArgs) {
      // the messages of every trace level are logged at debug
      Configurator.setLevel(kTopLevelLogger.getName(), Level.DEBUG);
    }
  }

  /**
   * Indicates whether the trace level is at least the given level.
   *
   * @param level The level, e.g. {@link #kTraceVerbose}.
   * @return true if the current level is the given level or above.
   */
  public static boolean atLeast(final int level) {
    return stLevel >= level;
  }

  /**
   * Indicates whether server calls are traced.
   *
   * @return true if server calls are traced.
   */
  public static boolean tracingServerCalls() {
    return stServerCalls;
  }

  /**
   * Indicates whether SQL statements are traced.
   *
   * @return true if SQL statements are traced.
   */
  public static boolean tracingSql() {
    return stSql;
  }

  /**
   * Indicates whether the arguments of SQL statements are traced.
   *
   * @return true if SQL arguments are traced.
   */
  public static boolean tracingSqlArgs() {
    return stSqlArgs;
  }

  /**
   * Returns a text form of an object for the trace: its own text where its
   * class gives one, else its class name and its public fields.
   *
   * @param object The object.
   * @return The text form.
   */
  public static String objectAsTraceString(final Object object) {

    if (object == null) {
      return String.valueOf(object);
    }
    final Class<?> type = object.getClass();
    try {
      if (type.getMethod("toString").getDeclaringClass() != Object.class) {
        return object.toString();
      }
    } catch (final NoSuchMethodException e) {
      return object.toString();
    }
    final StringBuilder text = new StringBuilder(type.getName()).append('{');
    String separator = "";
    for (final Field field : type.getFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        text.append(separator).append(field.getName()).append('=');
        try {
          text.append(objectAsTraceString(field.get(object)));
        } catch (final IllegalAccessException e) {
          text.append('?');
        }
        separator = ", ";
      }
    }
    return text.append('}').toString();
  }

  /**
   * Returns the stack trace for the given throwable as a string.
   *
   * @param e The throwable to be stack traced.
   *
   * @return The stack trace.
   */
  public static String exceptionStackTraceAsString(final Throwable e) {

    final StringWriter writer = new StringWriter();
    final PrintWriter w = new PrintWriter(writer);
    e.printStackTrace(w);

    return writer.toString();

  } // exceptionStackTraceAsString
}

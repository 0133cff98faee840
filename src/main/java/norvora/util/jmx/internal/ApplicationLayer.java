package norvora.util.jmx.internal;

/**
 * The layers of the Norvora server whose calls are followed while in flight.
 */
public enum ApplicationLayer {

  /** Business method calls. */
  ejb,

  /** SQL statements. */
  dataAccess
}

package norvora.util.type;

/**
 * Different levels of access rights
 */
public enum AccessLevelType {
  /**
   *
   * Respective interface is accessible by classes
   * from outside the norvora.application package hierarchy as well
   * as from inside.
   */
  EXTERNAL,
  /**
   *
   * Respective interface is accessible only by classes
   * from norvora.* package space (i.e. the Norvora application space).
   */
  INTERNAL,

  /**
   * Respective interface is accessible only by
   * classes belonging to the same package (Norvora application space or
   * custom code).
   */
  RESTRICTED
}

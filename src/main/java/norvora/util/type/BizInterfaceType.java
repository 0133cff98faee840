package norvora.util.type;

/**
 * Different classes of business interfaces.
 */
public enum BizInterfaceType {
  /**
   * Entity interface. Marks classes providing
   * the maintainable interfaces
   * for the respective group of entities.
   */
  ENTITY,
  /**
   * Process interface. Marks classes providing
   * process management specific operations
   * for the respective group of entities.
   */
  PROCESS,
  /**
   * Facade interface. Marks classes providing
   * access to a set of process operations and
   * designated as a facade for those in EJB2
   * terms.
   */
  FACADE
}

package norvora.util.internal;

/**
 * Interface representing a business transaction.
 */
public interface BizTransaction {

  /**
   * Gets the name of this method. The name of the method
   * will be the fully qualified class name followed by the method name.
   *
   */
  public String getName();

  /**
   * Returns <code>true</code> if this method is invoked transactionally.
   */
  public boolean transactional();

}

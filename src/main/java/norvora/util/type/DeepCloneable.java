package norvora.util.type;

/**
 * Interface for classes whose instances can be deep-cloned.
 * Implementing classes should not throw any checked exceptions from the
 * deepClone() method like {@link CloneNotSupportedException} to enable
 * this interface to be implemented adding modifiers.
 */
public interface DeepCloneable {

  /**
   * Clones the receiver producing a copy of the receiver which is deep for 
   * all attributes. Any attributes which can be deep-cloned will be.
   * Attributes which cannot be deep-cloned are simply duplicated pointers.
   *
   * @return deep clone
   */
  public Object deepClone();

}

package norvora.util.dataaccess;

import norvora.util.type.ValueList;

/**
 *
 * A ValueList subclass used with Norvora data access methods to make it possible
 * to tell if generics are being used in a manner that conflicts with the
 * format of the SQL to be used with the value list. Subclasses of this can be
 * used exactly like a normal ValueList.
 *
 */

public class NorvoraValueList<E> extends ValueList<E> {

  /** serialVersionUID */
  private static final long serialVersionUID = 16705L;

  /**
   * Default Constructor
   * @deprecated Use new {@link #NorvoraValueList(Class)} for strongly typed
   * value lists
   */
  @Deprecated
  public NorvoraValueList() {

    // Passes a null element class, so the list is not strongly typed.
    this(null);

  }

  /**
   * Construct an empty strongly typed value list
   *
   * @param clazz the element type of the list
   */
  public NorvoraValueList(Class<E> clazz) {

    super(clazz);

  }

  /**
   * Construct an empty value list of specified initial capacity
   *
   * @param initialCapacity
   * @deprecated Use new {@link #NorvoraValueList(Class, int)} for strongly typed
   * value lists
   */
  @Deprecated
  public NorvoraValueList(int initialCapacity) {

    this(null, initialCapacity);

  }

  /**
   * Construct an empty strongly typed value list of specified initial capacity
   *
   * @param clazz the element type of the list
   * @param initialCapacity
   */
  public NorvoraValueList(Class<E> clazz, int initialCapacity) {

    super(clazz, initialCapacity);

  }

  @Override
  public String toString() {

    // Example: a list of two elements gives "NorvoraValueList size=2; " followed by the ValueList
    // text.
    return "NorvoraValueList size=" + this.size() + "; " + super.toString();

  }

}

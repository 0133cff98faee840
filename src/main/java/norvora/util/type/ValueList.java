package norvora.util.type;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Creates a ValueList object that holds multiple object references
 * and elements values will be accessed using indexed distinctions.
 * <br>
 * Unlike the <code>ArrayList</code> the object of this class can indicate
 * the type of its entries that it is holding in an array, even when empty.
 */
public class ValueList<E> extends ArrayList<E> {

  /** version uid - must be unique per class that is serialized */
  private static final long serialVersionUID = 16705;
  
  /**
   * Type information about entries in the ValueList. Will be null if
   * constructed using one of the constructors that don't accept an entry
   * type parameter.
   */
  private final Class<E> entryType;

  /**
   * No arg constructor.
   *
   * @deprecated Use {@link #ValueList(Class)} instead.
   */
  @Deprecated
  public ValueList() {
    // With no entry type, items() returns an array whose runtime type is Object[].
    this.entryType = null;
  }

  /**
   * Constructor that takes the entry type.
   *
   * @param clazz type of entries in the ValueList.
   */
  public ValueList(Class<E> clazz) {
    this.entryType = clazz;
  }

  /**
   * Supply an estimate size of the ValueList, to avoid the need to grow
   * at run-time.
   *
   * @param initialCapacity size of list.
   * @deprecated Use {@link #ValueList(Class, int)} instead.
   */
  @Deprecated
  public ValueList(final int initialCapacity) {
    super(initialCapacity);
    this.entryType = null;
  }

  /**
   * Constructor that takes an estimate size of the ValueList, to avoid the need to grow
   * at run-time.
   *
   * @param clazz type of entries in the ValueList.
   * @param initialCapacity size of list.
   */
  public ValueList(Class<E> clazz, final int initialCapacity) {
    super(initialCapacity);
    this.entryType = clazz;    
  }

  /**
   * Constructor that takes a collection as its initial contents.
   *
   * @param collection of E
   * @deprecated Use {@link #ValueList(Class, Collection)} instead.
   */
  @Deprecated
  public ValueList(final Collection<? extends E> collection) {
    super(collection);
    this.entryType = null;
  }
  
  /**
   * Constructor that takes a collection as its initial contents.
   *
   * @param clazz type of entries in the ValueList.
   * @param collection of E
   */
  public ValueList(Class<E> clazz, final Collection<? extends E> collection) {
    super(collection);
    this.entryType = clazz;
  }

  /**
   * Add an item to the list, ensuring to Add by reference.
   *
   * @param object item to be added
   */
  public void addRef(final E object) {
    // Adds the reference itself with no copy, so later changes to the object show through the
    // list.
    add(object);
  }

  /**
   * Get the item a position.
   *
   * @param indx an index of the list
   * @return an System object
   */
  public E item(final int indx) {
    return get(indx);
  }

  /**
   * Get the items.
   *
   * @return a list of System objects
   */
  public E[] items() {
    // With no entry type the element class is unknown after erasure, so an Object array is
    // created.
    if (getEntryType() == null) {
      @SuppressWarnings("unchecked")
      final E[] result = (E[])Array.newInstance(Object.class, size());
      return this.toArray(result);         
    }
    // A typed array of the exact size lets callers assign the result to a concrete array type.
    // toArray fills it and returns the same array.
    final E[] result
      = (E[])Array.newInstance(getEntryType(), size());
    return this.toArray(result);
  }

  /**
   * Returns the type of each entry in the <code>ValueList</code> array.
   * 
   * @return type of entries in this ValueList.
   */
  public Class<E> getEntryType() {
    // Null when one of the deprecated constructors was used.
    return entryType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // For example "ValueList size=2; [a, b]".
    return "ValueList size=" + size() + "; " + super.toString();
  }

}

package norvora.util.type;

import java.util.Collection;

/**
 * A ValueList holding String entries.
 */
public class StringList extends ValueList<String> {

  /** version uid - must be unique per class that is serialized */
  private static final long serialVersionUID = 1;

  /**
   * No arg constructor
   */
  public StringList() {
    // Passing String.class lets items() build a real String[] instead of an Object array.
    super(String.class);
  }

  /**
   * Supply an estimate size of the ValueList, to avoid the need to grow
   * at run-time.
   *
    * @param initialCapacity of list.
   *
   */
  public StringList(final int initialCapacity) {
    super(String.class, initialCapacity);
  }
  
  /**
   * @param collection initial contents
   */
  public StringList(Collection<String> collection) {
    super(String.class, collection);
  }

  /**
   * Get the item a position.
   *
   * @param index the index of the list
   * @return the string value
   */
  @Override
  public String item(final int index) {
    return get(index);
  }

  /**
   * Get the items.
   *
   * @return the list of String values
   */
  @Override
  public String[] items() {
    String[] result = new String[size()];
    // The array already has the exact size, so toArray fills this same array in place.
    this.toArray(result);
    return result;
  }
  
}

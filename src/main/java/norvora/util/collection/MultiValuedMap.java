package norvora.util.collection;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map of keys to sets of values, in insertion order.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class MultiValuedMap<K, V> {

  /** The values, by key. */
  private final Map<K, LinkedHashSet<V>> map;

  /**
   * Creates an empty map.
   */
  public MultiValuedMap() {
    map = new LinkedHashMap<K, LinkedHashSet<V>>();
  }

  /**
   * Creates a map holding the given sets of values.
   *
   * @param values The values, by key.
   */
  public MultiValuedMap(final Map<K, LinkedHashSet<V>> values) {
    map = new LinkedHashMap<K, LinkedHashSet<V>>(values);
  }

  /**
   * Returns the keys.
   *
   * @return The keys.
   */
  public Set<K> _keySet() {
    return map.keySet();
  }

  /**
   * Returns the values of a key.
   *
   * @param key The key.
   * @return The values, or null when the key is absent.
   */
  public Collection<V> _getCollection(final K key) {
    return map.get(key);
  }

  /**
   * Adds a value to a key.
   *
   * @param key The key.
   * @param value The value.
   */
  public void _put(final K key, final V value) {
    valuesOf(key).add(value);
  }

  /**
   * Adds a value to a key.
   *
   * @param key The key.
   * @param value The value.
   */
  public void put(final K key, final V value) {
    _put(key, value);
  }

  /**
   * Adds values to a key.
   *
   * @param key The key.
   * @param values The values.
   */
  public void putAll(final K key, final Collection<V> values) {
    valuesOf(key).addAll(values);
  }

  /**
   * Adds all values of another map.
   *
   * @param other The other map.
   */
  public void putAll(final MultiValuedMap<K, V> other) {
    for (final Map.Entry<K, LinkedHashSet<V>> entry : other.map.entrySet()) {
      putAll(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Returns the values of a key, adding an empty set when the key is absent.
   *
   * @param key The key.
   * @return The values.
   */
  private LinkedHashSet<V> valuesOf(final K key) {
    LinkedHashSet<V> values = map.get(key);
    if (values == null) {
      values = new LinkedHashSet<V>();
      map.put(key, values);
    }
    return values;
  }
}

package norvora.util.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A named cache of a cache group.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class Cache<K, V> {

  /** The cached entries. */
  private final Map<K, V> entries = new HashMap<K, V>();

  /**
   * Returns a cached value.
   *
   * @param key The key.
   * @return The value, or null when not cached.
   */
  public V get(final K key) {
    return entries.get(key);
  }

  /**
   * Caches a value.
   *
   * @param key The key.
   * @param value The value.
   */
  public void put(final K key, final V value) {
    entries.put(key, value);
  }

  /**
   * Empties the cache.
   */
  public void clear() {
    entries.clear();
  }

  /**
   * Returns an iterator over the keys; its remove drops the entry.
   *
   * @return The key iterator.
   */
  public Iterator<K> getKeyIterator() {
    return entries.keySet().iterator();
  }
}

package norvora.util.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A group of named caches.
 */
public class CacheGroup {

  /** The caches, by name. */
  private final Map<String, Cache<?, ?>> caches =
    new HashMap<String, Cache<?, ?>>();

  /**
   * Returns the named cache of this group, created on first use.
   *
   * @param name The cache name.
   * @param <K> The key type.
   * @param <V> The value type.
   * @return The cache.
   */
  @SuppressWarnings("unchecked")
  public <K, V> Cache<K, V> getCache(final String name) {
    Cache<K, V> cache = (Cache<K, V>) caches.get(name);
    if (cache == null) {
      cache = new Cache<K, V>();
      caches.put(name, cache);
    }
    return cache;
  }
}

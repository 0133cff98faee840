package norvora.util.type.struct;

/**
 * The type of generated structs, the data classes passed to business
 * methods and data access.
 *
 * @param <T> The struct class itself.
 */
public interface Struct<T> {
}

package norvora.util.resources;

import norvora.util.exception.AppRuntimeException;
import norvora.util.type.Blob;
import norvora.util.type.Date;
import norvora.util.type.DateTime;
import norvora.util.type.FrequencyPattern;
import norvora.util.type.Money;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Walks a struct: its public non-static fields, including those of its super
 * classes. A field of a fundamental type (or a null field) is visited as a
 * field, a collection as an array of structs, and any other value as a nested
 * struct. Subclasses receive the walk through the overridden methods.
 */
public abstract class StructVisitor {

  /** The types that are visited as plain field values. */
  private static final Set<Class<?>> kFundamentalTypes = new HashSet<Class<?>>(
    Arrays.<Class<?>>asList(Boolean.class, Character.class, Byte.class,
      Short.class, Integer.class, Long.class, Float.class, Double.class,
      String.class, DateTime.class, Date.class, Money.class, Blob.class,
      FrequencyPattern.class));

  /**
   * Walks a struct, reporting what it finds to the visitor.
   *
   * @param struct The struct to walk.
   * @param visitor The visitor receiving the walk.
   * @throws AppRuntimeException If a field cannot be read.
   */
  public static void visit(final Object struct, final StructVisitor visitor)
    throws AppRuntimeException {
    final String structName = struct.getClass().getName();
    visitor.visitTopLevel(structName);
    for (final Field f : struct.getClass().getFields()) {
      if (Modifier.isStatic(f.getModifiers())) {
        continue;
      }
      final Object value;
      try {
        value = f.get(struct);
      } catch (final IllegalAccessException e) {
        throw new AppRuntimeException(e);
      }
      if (value instanceof Collection) {
        visitor.beginArray(f, value);
        for (final Object element : (Collection<?>) value) {
          visit(element, visitor);
        }
        visitor.endArray(f, value);
      } else if (value == null || kFundamentalTypes.contains(value.getClass())) {
        visitor.visitField(f, value);
      } else {
        visit(value, visitor);
      }
    }
    visitor.endTopLevel(structName);
  }

  /**
   * Visits a field of a fundamental type.
   *
   * @param f The field.
   * @param value The field's value.
   * @throws AppRuntimeException If the visitor fails.
   */
  public abstract void visitField(Field f, Object value)
    throws AppRuntimeException;

  /**
   * Starts a collection field; its elements are walked as structs next.
   *
   * @param f The field.
   * @param value The collection.
   * @throws AppRuntimeException If the visitor fails.
   */
  public abstract void beginArray(Field f, Object value)
    throws AppRuntimeException;

  /**
   * Ends a collection field.
   *
   * @param f The field.
   * @param value The collection.
   * @throws AppRuntimeException If the visitor fails.
   */
  public abstract void endArray(Field f, Object value)
    throws AppRuntimeException;

  /**
   * Starts a struct (the top level one, a nested one or a collection element).
   *
   * @param parentName The fully qualified class name of the struct.
   * @throws AppRuntimeException If the visitor fails.
   */
  public abstract void visitTopLevel(String parentName)
    throws AppRuntimeException;

  /**
   * Ends a struct.
   *
   * @param parentName The fully qualified class name of the struct.
   * @throws AppRuntimeException If the visitor fails.
   */
  public abstract void endTopLevel(String parentName)
    throws AppRuntimeException;
}

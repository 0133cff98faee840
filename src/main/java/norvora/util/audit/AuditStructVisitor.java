package norvora.util.audit;

import norvora.util.exception.AppRuntimeException;
import norvora.util.resources.StructVisitor;

import java.lang.reflect.Field;

/**
 * This audit visitor visits a java class (including all super classes) to
 * construct an XML representation of all primitive types such as String, long,
 * int and date.
 *
 */
class AuditStructVisitor extends StructVisitor {

  // ______________________________________________________________________
  /**
   * construct an XML representation of a Java class.
   *
   * @param documentReference document to write to.
   */
  public AuditStructVisitor(final AuditDocument documentReference) {
    this.documentReference = documentReference;
  }

  // ______________________________________________________________________
  /**
   * called for all non-enumerated primitive fields, that is values not contained
   * within arrayLists.
   *
   * @param f field being visited.
   * @param value primitive value.
   *
   * @throws AppRuntimeException Appish problem with the Java VM.
   *
   * @see StructVisitor#visitField(java.lang.reflect.Field, java.lang.Object)
   */
  @Override
  public void visitField(final Field f, final Object value)
      throws AppRuntimeException {
    // This is the Class name. For example, "int" for a primitive, "java.lang.String" for a class,
    // and "[I" for an int array.
    final String typeName = f.getType().getName();

    // String.valueOf turns a null field into the text "null", so escape never receives null.
    final String valueAsString = String.valueOf(value);
    documentReference.field(AuditDocument.escape(valueAsString),
        f.getName(), typeName);
  }

  // ______________________________________________________________________
  /**
   * Called when a field of type array (which will be an enumeration
   * of all the elements with a list of objects) is required to be parsed.
   *
   * @param f field to visit.
   * @param value array object to visit.
   *
   * @throws AppRuntimeException Appish problems with the Java VM, such as illegal
   *           types and so forth.
   *
   * @see norvora.util.resources.StructVisitor#beginArray(java.lang.reflect.Field,
   *      java.lang.Object)
   */
  @Override
  public void beginArray(final Field f, final Object value)
      throws AppRuntimeException {
    // An array is written as a FIELD holding its name and a STRUCT_LIST. The element structs go
    // inside the list.
    documentReference.fieldBegin(f.getName());
    documentReference.structListBegin();
  }

  // ______________________________________________________________________
  /**
   * Called when a field of type array (which will be an enumeration
   * of all the elements with a list of objects) is ending.
   *
   * @param f field to visit.
   * @param value array object to visit.
   *
   * @throws AppRuntimeException Appish problems with the Java VM, such as illegal
   *           types and so forth.
   *
   * @see norvora.util.resources.StructVisitor#endArray(java.lang.reflect.Field,
   *      java.lang.Object)
   */
  @Override
  public void endArray(final Field f, final Object value)
      throws AppRuntimeException {
    // Closes in the reverse of the beginArray order, list first and field second, so the indent
    // level returns to where it started.
    documentReference.structListEnd();
    documentReference.fieldEnd();
  }

  // ______________________________________________________________________
  /**
   * Start a struct for a top level object, named by its unqualified name.
   *
   * @param parentName the name of the parent object for the super class
   *          structure.
   *
   * @throws AppRuntimeException Appish problem with the Java VM.
   *
   * @see norvora.util.resources.StructVisitor#visitTopLevel(java.lang.String)
   */
  @Override
  public void visitTopLevel(final String parentName)
      throws AppRuntimeException {
    // "a.b.Foo" gives "Foo". With no dot, lastIndexOf returns -1 and the whole name is kept. A
    // nested "a.b.Outer$Inner" gives "Outer$Inner".
    final int index = parentName.lastIndexOf(".");
    final String structName = parentName.substring(index + 1);
    documentReference.structBegin(structName);
  }

  // ______________________________________________________________________
  /**
   * End a super class or object definition.
   *
   * @param parentName name of the object which is ending.
   *
   * @throws AppRuntimeException Appish problem with the Java VM.
   *
   * @see norvora.util.resources.StructVisitor#endTopLevel(java.lang.String)
   */
  @Override
  public void endTopLevel(final String parentName)
      throws AppRuntimeException {
    documentReference.structEnd();
  }

  // ______________________________________________________________________
  /**
   * Convert the struct to a doc.
   *
   * @param struct struct to transform into a doc.
   */
  public void convert(final Object struct) {
    StructVisitor.visit(struct, this);
  }

  // ______________________________________________________________________
  /**
   * document reference.
   */
  private final AuditDocument documentReference;
}

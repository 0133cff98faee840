/*
 * Holds the fixed element and attribute names used when reading business object XML; the parsing
 * helpers match node names against these with exact, case-sensitive string equality.
 */
package norvora.util.ctm.bom;

public final class BOMConstants {

  public static final String kBusinessObject = "BusinessObject";

  public static final String kBusinessObjectIdentifierHeader =
    "BusinessObjectIdentifierHeader";

  public static final Object kDependentBusinessObjectKey =
    "DependentBusinessObjectKey";

  public static final String kBusinessObjectDependencyHeader =
    "BusinessObjectDependencyHeader";

  public static final String kDependentBusinessObject =
    "DependentBusinessObject";

  public static final String kBusinessObjectAuditHeader =
    "BusinessObjectAuditHeader";

  public static final String kBusinessObjectBodyHeader = "BusinessObjectBody";

  public static final String kBusinessObjectHeader = "BusinessObjectHeader";

  public static final String kBusinessObjectKey = "BusinessObjectKey";

  public static final String kBusinessObjectType = "BusinessObjectType";

  public static final String kDependentBusinessObjectType =
    "DependentBusinessObjectType";

  public static final String kEntity = "Entity";

  /**
   * Read from each Column element and looked up with getDeclaredField, so its value must match a
   * field name exactly.
   */
  public static final String kAttributeName = "name";

  /**
   * Entity elements with equal values for this attribute are merged into one set of objects.
   */
  public static final String kAttributeClassName = "classname";

  public static final String kRow = "Row";

  public static final String kColumn = "Column";

  /**
   * Private so the class cannot be instantiated.
   */
  private BOMConstants() {

  }

}

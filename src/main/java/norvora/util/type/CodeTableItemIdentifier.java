package norvora.util.type;

/**
 * The CodeTableItemIdentifier class provides a unique identifier for an item in
 * a code table.
 */
public class CodeTableItemIdentifier {

  /**
   * The name of the code table to which this item belongs.
   */
  private final String kCodeTableName;

  /**
   * The code used to uniquely identify the item within the code table to which
   * it belongs.
   */
  private final String kCode;

  /**
   * Constructs a new CodeTableItemIdentifier object.
   *
   * @param tableName
   * The name of the code table to which this item belongs.
   *
   * @param code
   * The code used to uniquely identify the item this object is identifying
   * within the code table to which it belongs.
   */
  public CodeTableItemIdentifier(final String tableName, final String code) {

    // Neither value is checked. equals and hashCode dereference both, so they need to be non-null.
    this.kCodeTableName = tableName;
    this.kCode = code;
  }

  /**
   * Returns if the given object references the same code table item as this one.
   *
   * @param rightHandSide
   * Right hand CodeTableItemIdentifier instance to compare.
   *
   * @return
   * True if both operands have the same value else false.
   */
  @Override
  public boolean equals(Object rightHandSide) {

    if (!(rightHandSide instanceof CodeTableItemIdentifier)) {
      return false;
    }

    final CodeTableItemIdentifier rhs = (CodeTableItemIdentifier) rightHandSide;

    // Both parts must match, so sex:M and gender:M are different items.
    return (kCodeTableName.equals(rhs.kCodeTableName)) && (kCode.equals(rhs.kCode));
  }

  /**
   * Returns a hash code which is compliant with {@link #equals(Object)}.
   * @return hash code
   */
  @Override
  public int hashCode() {

    // Consistent with equals, because equal identifiers have equal parts and therefore equal sums.
    return kCodeTableName.hashCode() + kCode.hashCode();

  }

  /**
   * Returns a String representation of this identifier.
   *
   * @return String containing details of the type and contents.
   */
  @Override
  public String toString() {

    // Formats as table:code, e.g. sex:M.
    return kCodeTableName + ":" + kCode;
  }

}

package norvora.util.ctm.bom.businessobjectinformation;

/**
 * Allowed deletion types.
 */
public enum DeletionMode {

  /**
   * The actual physical record is to be removed from the database.
   */
  PHYSICAL,
  /**
   * The record should be marked as deleted but otherwise not removed.
   */
  LOGICAL;

}

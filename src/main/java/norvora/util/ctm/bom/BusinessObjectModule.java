package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectType;

/**
 * This is the topmost interface that defines what a Business Object Module
 * would support.
 *
 *
 */
public interface BusinessObjectModule {

  /**
   * Gets the type of this Business Object Module.
   *
   * @return The type of this Business Object Module.
   */
  BusinessObjectType getType();

  /**
   * Gets the offset of this Business Object Module.
   *
   * @return The offset of this Business Object Module.
   */
  int getOffset();

  /**
   * Gets the name of this Business Object Module.
   *
   * @return The name of this Business Object Module.
   */
  String getName();
}

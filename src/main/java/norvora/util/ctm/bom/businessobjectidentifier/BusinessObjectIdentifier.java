package norvora.util.ctm.bom.businessobjectidentifier;

import java.io.Serializable;

/**
 * A {@link BusinessObjectType} combined with a unique value ({@link BusinessObjectKey})
 * that provides a way to refer to an instance of that type.
 */
public interface BusinessObjectIdentifier extends Serializable {

  /**
   * Gets the {@link BusinessObjectKey}
   *
   * @return the business object key
   */
  public BusinessObjectKey getBusinessObjectKey();

  /**
   * Gets the {@link BusinessObjectType}
   *
   * @return the business object type
   */
  public BusinessObjectType getBusinessObjectType();

}

package norvora.util.ctm.bom.businessobjectidentifier;

import java.io.Serializable;

/**
 * A type of a business object.
 */
public interface BusinessObjectType extends Serializable {

  /**
   * Gets the type value without any associated human readable name.
   *
   * @return the type value
   */
  public String get();

  /**
   * Gets the name of the type.
   * <p>
   * <b>NOTE:</b> This is only intended for friendly information display
   * purpose.
   *
   * @return human readable (english) name of the type
   */
  public String getTypeName();

}

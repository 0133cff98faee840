package norvora.util.ctm.bom.businessobjectidentifier;

import java.io.Serializable;

/**
 * A value that uniquely identifies an instance of a {@link
 * BusinessObjectType}.
 */
public interface BusinessObjectKey extends Serializable {

  /**
   * Gets the key value.
   *
   * @return the key value
   */
  public String get();

}

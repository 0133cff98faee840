package norvora.util.ctm.bom.businessobjectinformation;

import java.io.Serializable;

/**
 * Each <code>HomePageParameter</code> instance represents a single request
 * parameter to send to the application.
 */
public interface HomePageParameter extends Serializable {

  /**
   * @return The name of this parameter.
   */
  String getName();

  /**
   * @return The value of this parameter.
   */
  String getValue();

}

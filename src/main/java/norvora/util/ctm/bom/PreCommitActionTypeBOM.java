package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectinformation.BusinessObjectActionData;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import java.util.Set;

/**
 * Implementations of this interface will be invoked by the framework after
 * {@linkplain PreCommitActionBOM pre-commit actions} have been performed for the
 * business object types associated with the model.
 */
public interface PreCommitActionTypeBOM extends BusinessObjectModule {

  /**
   * Invoked pre transaction commit of all impacted business objects.
   * 
   * Business objects based on this model, if any, will be passed in
   * {@code businessObjects}.
   * 
   * @param businessObjects
   *          A collection of {@link BusinessObjectActionData} instances
   * @throws AppException
   *           Generic application exception.
   * @throws InformationalException
   *           Exception informing of external error.
   */
  void preCommit(Set<BusinessObjectActionData> businessObjects)
    throws AppException, InformationalException;
}

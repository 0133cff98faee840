package norvora.util.type;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

/**
 * Base Codetable helper class
 */
public abstract class CodetableHelper {

  /**
   * Checks whether the supplied parent code is the result of mapping using <i>
   * getParentCode</i> for the supplied child code within the supplied child
   * code table.
   *
   * @param childCodetableName
   * The name of the child codetable to validate against
   *
   * @param childCode
   * The code from the child codetable to validate
   *
   * @param parentCode
   * The code from the parent codetable to validate
   */
  public static void validateParentCode(final String childCodetableName,
    final String childCode, final String parentCode) {

    String retrievedParentCode;

    try {
      // RuntimeExceptions propagate unchanged, and checked exceptions are wrapped in
      // AppRuntimeException.
      retrievedParentCode = CodeTable.getParentCode(childCodetableName,
        childCode);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new AppRuntimeException(e);
    }

    // The match must be exact and is case-sensitive. A null parentCode never matches, so it always
    // throws.
    if (!retrievedParentCode.equals(parentCode)) {

      final AppException namedException = new AppException(
        INFRASTRUCTURE.RUN_ID_WRONG_PARENT_CODE);
      namedException.arg(childCode);
      namedException.arg(childCodetableName);
      namedException.arg(parentCode);

      throw new AppRuntimeException(namedException);
    }
  }
}

package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalElement;
import norvora.util.exception.InformationalException;
import norvora.util.exception.ReadmultiMaxException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.ValueList;

/**
 *
 * Implements functionality for the standard way to do operations in a readmulti.
 *
 */
public class StandardReadmultiOperation<T> extends ReadmultiOperation<T> {

  private final int maximum;
  private final ValueList<T> result;
  private final boolean requireInformational;
  private final boolean readMultiWarningAsError;

  /**
   * Creates the ReadmultiOperation.
   *
   * @param maximum
   *          Maximum number of records to retrieve
   * @param result
   *          List to fill with the retrieved records
   * @param requireInformational
   */
  public StandardReadmultiOperation(int maximum, ValueList<T> result,
      boolean requireInformational) throws ReadmultiMaxException {

    this.maximum = maximum;
    this.result = result;
    this.requireInformational = requireInformational;
    // Read once here, so a later change to this property does not affect an existing instance;
    // defaults to false when unset.
    this.readMultiWarningAsError
    = Configuration.getBooleanProperty(
        "norvora.test.treatreadmultimaxaserror", false);
  }

  /**
   * Adds the current item to the list.
   *
   * @param spec
   *          item to be added.
   * @return always returns true.
   */
  @Override
  public boolean operation(T spec) {

    // Records are appended in the order the loop delivers them; returning true keeps the loop
    // going until the records or the maximum run out.
    result.add(spec);
    return true;
  }

  /**
   * Returns the maximum number of allowable records to retrieve.
   *
   * @return maximum assigned during construction.
   */
  @Override
  public int getMaximum() {

    return this.maximum;
  }

  /**
   * @see ReadmultiOperation#requireInformational()
   *
   * @return boolean
   */
  @Override
  public boolean requireInformational() {

    return requireInformational;
  }

  /**
   * Adds a warning informational if informationals are required, otherwise
   * throws a ReadmultiMaxException when the readmulti maximum is configured
   * to be treated as an error.
   *
   * @throws InformationalException
   * @throws ReadmultiMaxException
   */
  @Override
  public void onMaximumReached() throws InformationalException,
      ReadmultiMaxException {

    // The informational takes precedence: when it is requested, no exception is thrown even if the
    // error property is set.
    if (requireInformational){
      TransactionInfo.getInformationalManager().addInformationalMsg(
          new AppException(
          INFRASTRUCTURE.RUN_ID_READMULTI_MAX), "",
          InformationalElement.InformationalType.kWarning);
    } else if (readMultiWarningAsError) {
      // With neither flag set this returns normally, unlike the base class, which always throws.
      throw new ReadmultiMaxException();
    }
  }

  public ValueList<T> getResult() {

    return result;
  }
}

package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.ReadmultiMaxException;

/**
 * Interface for working with and controlling operations on the result set when
 * using a multi read operation.
 *
 *
 * @param <T>
 *          The specification class
 */
public abstract class ReadmultiOperation<T> {

  /**
   * Pre operation. This call is made immediately prior to the result set
   * being iterated.
   *
   * @throws AppException
   * @throws InformationalException
   */
  public void pre() throws AppException, InformationalException {

    // default implementation.
  }

  /**
   * Returns the maximum number of items that should be read from the result set
   * before the loop is terminated, results in ReadmultiMaxException being
   * thrown if this limit is hit.
   *
   * @return maximum value, 0 = no maximum
   */
  public int getMaximum() {

    // Zero means no maximum, per the contract above; subclasses return a positive count to enable
    // the limit.
    return 0;
  }

  /**
   * Indicates whether the user should be notified if the maximum number of
   * records is reached. If this method returns true, then an informational
   * message will be returned instead of a ReadmultiMaxException
   *
   * @return
   */
  public boolean requireInformational() {

    // Default false: reaching the maximum is reported through onMaximumReached, which throws in
    // this base class.
    return false;
  }

  /**
   * Called when the maximum number of records has been reached.
   *
   * @throws ReadmultiMaxException
   * @throws InformationalException
   */
  public void onMaximumReached() throws ReadmultiMaxException,
      InformationalException {

    // This default always throws, so a subclass that sets a maximum but wants the read to end
    // quietly must override this.
    throw new ReadmultiMaxException();
  }

  /**
   * Controls the filtering of records from the result set. Returning true will
   * allow operation to be carried out on the specification item, whilst
   * returning false will cause it to be skipped.
   *
   * @param spec
   * @return boolean
   * @throws AppException
   * @throws InformationalException
   */
  public boolean filter(T spec) throws AppException, InformationalException {

    // Accepts every record by default, so operation sees each one.
    return true;
  }

  /**
   * Carries out an operation on a specification. Returning true will cause the
   * loop to consider another if it exists, returning false will cause loop to
   * exit.
   *
   * @param spec
   * @return boolean
   * @throws AppException
   * @throws InformationalException
   *
   */
  public abstract boolean operation(T spec) throws AppException,
      InformationalException;

  /**
   * Post operation. This call is made immediately following the result set
   * being iterated.
   *
   * @throws AppException
   * @throws InformationalException
   */
  public void post() throws AppException, InformationalException {

    // default implementation
  }

  /**
   * Allows first call to operation to be overridden in allow different behaviour
   * from the normal operation. This is only called once.
   *
   * @param spec
   *          first specification
   *
   * @throws AppException
   * @throws InformationalException
   */
  public void first(T spec) throws AppException, InformationalException {

  }

}

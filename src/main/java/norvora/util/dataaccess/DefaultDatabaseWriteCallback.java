/*
 * Implements DatabaseWriteCallback as a no-op: preWrite supplies no post-write callback and
 * postWrite does nothing, so writes get no extra processing.
 */
package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Empty default implementation of the DatabaseWriteCallback interface
 */
public class DefaultDatabaseWriteCallback implements DatabaseWriteCallback {

  /**
   * {@inheritDoc}
   * 
   * @return null
   */
  @Override
  public PostWriteCallback preWrite(final Object keyStruct,
    final Object dtlsStruct, final String stereotype,
    final String tableName, final String operationName)
    throws AppException, InformationalException {

    // Null stands for "no PostWriteCallback" for this write; the key and details structures are
    // neither read nor changed.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void postWrite(final Object keyStruct, final Object dtlsStruct,
    final String stereotype, final String tableName,
    final String operationName)
    throws AppException, InformationalException {

  }
}

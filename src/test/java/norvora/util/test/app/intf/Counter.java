package norvora.util.test.app.intf;

import norvora.util.exception.AppException;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;

import java.sql.SQLException;

import org.w3c.dom.Document;

/**
 * A tiny application facade for the tests: named counters in table COUNTER
 * (created by {@link norvora.util.test.app.impl.CounterImpl#kCreateTable}).
 */
@BizInterface(BizInterfaceType.FACADE)
public interface Counter {

  /**
   * Adds to a counter.
   *
   * @param name The counter.
   * @param amount The amount to add.
   * @return The counter's new total, read from the database.
   * @throws SQLException On a database error.
   */
  long add(String name, long amount) throws SQLException;

  /**
   * Adds one to a counter (one argument, as a timer task passes it).
   *
   * @param name The counter.
   * @return The counter's new total, read from the database.
   * @throws SQLException On a database error.
   */
  long increment(String name) throws SQLException;

  /**
   * Adds to a counter, then fails with ID_READ_CODETABLEITEM_NOTFOUND
   * (arguments: the name, "COUNTER").
   *
   * @param name The counter.
   * @param amount The amount to add.
   * @return Never returns.
   * @throws AppException Always.
   * @throws SQLException On a database error.
   */
  long addAndFail(String name, long amount) throws AppException, SQLException;

  /**
   * Adds to a counter, for message style web services.
   *
   * @param request A wrapper element holding an element "add" with the
   * attributes name and amount.
   * @return A document of one element "total", in the namespace of "add",
   * holding the counter's new total.
   * @throws Exception On a database or XML error.
   */
  Document addDocument(Document request) throws Exception;
}

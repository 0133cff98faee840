/*
 * Keeps named counters in table COUNTER, always on the connection of the current Norvora
 * transaction, and never commits or rolls back itself. add is the core: an update, an insert when
 * no row matched, then a read back of the total. increment, addAndFail and addDocument all build
 * on add, so every write goes through it.
 */
package norvora.util.test.app.impl;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.test.app.intf.Counter;
import norvora.util.transaction.TransactionInfo;
import norvora.util.webservices.MessageProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The counters, on the connection of the current transaction.
 */
public class CounterImpl implements Counter {

  /** Creates the table of the counters. */
  public static final String kCreateTable = "CREATE TABLE IF NOT EXISTS"
    + " COUNTER (NAME VARCHAR(40) PRIMARY KEY, TOTAL BIGINT)";

  @Override
  public long add(final String name, final long amount) throws SQLException {
    // Using the transaction's connection ties the writes to that transaction's commit or rollback.
    final Connection connection = TransactionInfo.getInfo().getInfoConnection();
    try (PreparedStatement update = connection.prepareStatement(
      "UPDATE COUNTER SET TOTAL = TOTAL + ? WHERE NAME = ?")) {
      update.setLong(1, amount);
      update.setString(2, name);
      // Zero updated rows means the counter does not exist yet, so it is inserted with the amount
      // as its total; e.g. add("x", 2) on a missing x stores and returns 2.
      if (update.executeUpdate() == 0) {
        try (PreparedStatement insert = connection.prepareStatement(
          "INSERT INTO COUNTER (NAME, TOTAL) VALUES (?, ?)")) {
          insert.setString(1, name);
          insert.setLong(2, amount);
          insert.executeUpdate();
        }
      }
    }
    // The total is read back rather than computed, so it reflects every earlier write in the same
    // transaction.
    try (PreparedStatement select = connection.prepareStatement(
      "SELECT TOTAL FROM COUNTER WHERE NAME = ?")) {
      select.setString(1, name);
      try (ResultSet row = select.executeQuery()) {
        // The update or insert above guarantees the row exists.
        row.next();
        return row.getLong(1);
      }
    }
  }

  @Override
  public long increment(final String name) throws SQLException {
    return add(name, 1);
  }

  @Override
  public long addAndFail(final String name, final long amount)
    throws AppException, SQLException {
    // The add runs before the throw, so its change is already in the transaction when the
    // AppException leaves.
    add(name, amount);
    throw new AppException(INFRASTRUCTURE.ID_READ_CODETABLEITEM_NOTFOUND)
      .arg(name).arg("COUNTER");
  }

  @Override
  public Document addDocument(final Document request) throws Exception {
    // The request's wrapper is removed first, so the remaining document's root element is "add".
    final Element add =
      MessageProcessor.removeWrapperElement(request).getDocumentElement();
    final Document result = DocumentBuilderFactory.newInstance()
      .newDocumentBuilder().newDocument();
    final Element total = result.createElementNS(add.getNamespaceURI(), "total");
    // Long.parseLong throws NumberFormatException when the amount attribute is not a number.
    total.setTextContent(String.valueOf(add(add.getAttribute("name"),
      Long.parseLong(add.getAttribute("amount")))));
    result.appendChild(total);
    return result;
  }
}

package norvora.util.dataaccess;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface to define some column metadata related methods used by DatabaseCall
 *
 */
interface ColumnMapper {

  /**
   * Puts a Value into a column of a prepared statement
   *
   * @param prepStmt
   *          the PreparedStatement to set
   * @param fieldNo
   *          the field index to set
   * @param value
   *          the value to put in the field
   * @throws SQLException
   *           if there is a database exception
   */
  public abstract void setColumn(PreparedStatement prepStmt, int fieldNo,
      Object value) throws SQLException;

  /**
   * If the field in the result set equals the field name in the business object
   * class then populates it with the field name identifier in the BO else set
   * the value to null
   *
   * @param bizobj
   *          the business object use
   * @param field
   *          the field to populate
   * @param rs
   *          the result set to use
   * @param column
   *          the column to populate
   * @return true if value has been set
   * @throws SQLException
   *           if there is a database exception
   * @throws IllegalAccessException
   *           if the field is not accessible
   */
  public abstract boolean getColumn(Object bizobj, Field field,
      ResultSet rs, int column) throws SQLException, IllegalAccessException;

}

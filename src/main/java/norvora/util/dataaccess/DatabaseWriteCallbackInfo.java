package norvora.util.dataaccess;

/**
 * Struct class used to hold information required for database write callbacks.
 */
public class DatabaseWriteCallbackInfo {

  /**
   * The key structure
   */
  private Object keyStruct;

  /**
   * The detail structure
   */
  private Object dtlsStruct;

  /**
   * The stereotype for the operation
   */
  private String stereotype;

  /**
   * The table name
   */
  private String tablename;

  /**
   * operation name
   */
  private String opName;

  /**
   * Getter method for the keyStruct field
   * 
   * @return the keyStruct field value
   */
  public Object getKeyStruct() {

    return keyStruct;
  }

  /**
   * Setter method for the keyStruct field
   * 
   * @param keyStruct
   * the keyStruct value to set
   */
  public void setKeyStruct(final Object keyStruct) {

    // The caller's object is stored as given.
    this.keyStruct = keyStruct;
  }

  /**
   * Getter method for the dtlsStruct field
   * 
   * @return the dtlsStruct field value
   */
  public Object getDtlsStruct() {

    return dtlsStruct;
  }

  /**
   * Setter method for the dtlsStruct field
   * 
   * @param dtlsStruct
   * the dtlsStruct value to set
   */
  public void setDtlsStruct(final Object dtlsStruct) {

    this.dtlsStruct = dtlsStruct;
  }

  /**
   * Getter method for the stereotype field
   * 
   * @return the stereotype field value
   */
  public String getStereotype() {

    return stereotype;
  }

  /**
   * Setter method for the stereotype field
   * 
   * @param stereotype
   * the stereotype value to set
   */
  public void setStereotype(final String stereotype) {

    this.stereotype = stereotype;
  }

  /**
   * Getter method for the tablename field
   * 
   * @return the tablename field value
   */
  public String getTablename() {

    return tablename;
  }

  /**
   * Setter method for the tablename field
   * 
   * @param tablename
   * the tablename value to set
   */
  public void setTablename(final String tablename) {

    this.tablename = tablename;
  }

  /**
   * Getter method for the operation name.
   * 
   * @return the operation name field value
   */
  public String getOperationName() {

    // Reads the opName field, so the accessor names differ from the field name.
    return opName;
  }

  /**
   * Setter method for the operation name field
   * 
   * @param opName
   * the operation name to set
   */
  public void setOperationName(final String opName) {

    // Stored in the opName field, which backs getOperationName.
    this.opName = opName;
  }
}

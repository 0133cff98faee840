package norvora.util.type;

/*
 * Hidden Transaction Info Methods interface.
 */
public interface DateTimeServerUtilsInterface {

  /**
   * Has the current business datetime been overridden.
   *
   * @return <code>Boolean</code> true if the business datetime
   *  has been overridden <code>Boolean</code> false if not.
   */
  public boolean dateTimeHasBeenOverridden();

  /**
   * Undoes the override of the global date and time.
   */
  public void undoOverrideDateTime();

  /**
   * This method allows overriding of the global date and time using a
   * date/time string.
   *
   * @param overrideDateStr
   *   The date/time string override in ISO8601 format YYYYMMDDTHHmmss
   *
   * @throws RuntimeException
   *    thrown if the date cannot be parsed.
   *
   */
  public void overrideDateTime(String overrideDateStr)
    throws RuntimeException;

  /**
   * This method allows overriding of the global date using a date string.
   *
   * @param overrideDateStr
   *   The date  string override in ISO8601 format YYYYMMDD
   *
   * @throws RuntimeException
   *    thrown if the date cannot be parsed.
   *
   */
  public void overrideDate(String overrideDateStr)
    throws RuntimeException;

  /**
   * This method allows overriding of the global date.
   *
   * @param date The date override.
   */
  public void overrideCurrentDateTime(Date date);

  /**
   * Returns the date time being used in the application.
   * The date and time can be overridden.
   *
   * @return <code>DateTime</code>
   *   The date and time that the application is using.
   */
  public DateTime getBusinessDateTime();

  /**
   * Returns the date being used in the application. The date can be
   * overridden.
   *
   * @return
   *    The date that the application is using.
   */
  public Date getBusinessDate();

}

/*
 * Holds a field's encoded width and the class name of the MQFieldMapper that converts it;
 * MQFieldMapper reads both when building a mapper.
 */
package norvora.util.connectors.mqseries;

public class MQFieldMetadata {

  private String fieldName;

  private final int fieldWidth;

  private final String convertorClassName;

  /**
   * A width of 0 means no width is given, so MQFieldMapper keeps its current width, because it
   * applies only widths above zero.
   */
  public MQFieldMetadata(final Class<?> convertorClassType) {
    this(convertorClassType, 0);
  }

  public MQFieldMetadata(final Class<?> convertorClassType, final int fieldWidth) {
    this.convertorClassName = convertorClassType.getName();
    this.fieldWidth = fieldWidth;
  }

  public MQFieldMetadata(final String fieldName, final int fieldWidth,
    final String convertorClassName) {

    this.fieldName = fieldName;
    this.fieldWidth = fieldWidth;
    this.convertorClassName = convertorClassName;
  }

  public String getConvertorClassName() {
    return convertorClassName;
  }

  public String getFieldName() {
    return fieldName;
  }

  public int getFieldWidth() {
    return fieldWidth;
  }

}

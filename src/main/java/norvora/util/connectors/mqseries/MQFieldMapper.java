package norvora.util.connectors.mqseries;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.DateConversionException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Locale;
import norvora.util.type.Blob;
import norvora.util.type.Date;
import norvora.util.type.DateTime;
import norvora.util.type.Money;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Used in the process of converting a pojo to string and back to a pojo.
 * This class is needed to convert fields between java primitives and strings
 * in the MQ message format, or their object wrappers. Common types are provided
 * in this class. It is possible to provide custom convertor by extending this
 * class and adding a resource in the resource bundle
 * QueueConnectorFieldMappers.
 */
public abstract class MQFieldMapper {

  /**
   * This runs before the static block below because static initialisers run in textual order. Keys
   * are Class.getName() values, so primitives are keyed as "int", "long" and so on. Boxed types
   * such as Integer have no default mapping.
   */
  private static HashMap<String, MQFieldMetadata> stDefaultMappings = setupDefaultMappings();

  private static ResourceBundle stQueueConnectorFieldMappersBundle;

  static {
    // A missing bundle is not an error. With a null bundle every properties lookup returns null,
    // and mappers then come only from metadata or the field type.
    try {
      stQueueConnectorFieldMappersBundle = ResourceBundle
        .getBundle("QueueConnectorFieldMappers");
    } catch (MissingResourceException e) {
      // bundle not found
      stQueueConnectorFieldMappersBundle = null;
    }
  }

  /** Width of field in the string message format */
  private int fieldWidth;

  /** Reference to the field being mapped, from original sender object */
  private Field mappedField;

  protected MQFieldMapper() { }

  /**
   * Get an instance of a field mapper for the specified field. The field
   * determines the default mapper by the field type and sets up the mapper
   * ready to use.
   *
   * @param field Field to map
   * @param metaData Meta data containing required information, could be null
   * if there is none.
   * @param fieldContext is shown in error stack traces and gives contextual
   *        information to say where this mapper was used.
   * @return Newly created and ready to use field mapper
   * @throws AppRuntimeException
   */
  public static MQFieldMapper newInstance(final Field field,
                                          final MQFieldMetadata metaData,
                                          final String fieldContext)
    throws AppRuntimeException {

    // The mapper is chosen in a fixed order: a properties entry first, then the metadata
    // convertor, then the default for the field type. An empty class name counts as absent at
    // every step.
    final Class<?> ft = field.getType();

    String mapperClassName = null;
    MQFieldMetadata defaultMetadata = null;

    // Check if a custom convertor has been specified in the properties file.
    // These are applied for message types
    mapperClassName = MQFieldMapper.getFieldMapperNameFromProperties(
      fieldContext, field.getName());

    // First check if convertor specified in the metadata.
    // These can be used to map default fields to other datatypes, e.g.
    // converting an Int field into a java date.
    if ((null == mapperClassName || 0 == mapperClassName.length())
      && null != metaData)
      mapperClassName = metaData.getConvertorClassName();

    // Check if convertor can be determined from field type.
    // These are used by default, unless metadata values override. For
    // example an Int converts by default to a width of 11 chars,
    // but can be changed to 5 chars only.
    if (null == mapperClassName || 0 == mapperClassName.length()) {
      // Default metadata is looked up only when nothing else named a mapper. A mapper named in
      // properties or metadata therefore gets no default width, and keeps 0 unless metaData gives
      // a positive one.
      defaultMetadata = MQFieldMapper.getDefaultMetadataForType(ft);
      if (null != defaultMetadata) {
        mapperClassName = defaultMetadata.getConvertorClassName();
      }
    }

    // At this point if convertor class is still null, then throw an error
    // to say an appropriate convertor is not available.
    if (null == mapperClassName || 0 == mapperClassName.length()) {
      final AppException e = new AppException(
        INFRASTRUCTURE.RUN_ID_NO_MAPPING_AVAILABLE_FOR_DATATYPE);
      // Class.toString gives text such as "int" or "class java.lang.Integer".
      e.arg("" + field.getType());
      throw new AppRuntimeException(e);
    }

    // Get class type from name and create new instance.
    Class<?> mapperClassType = null;
    MQFieldMapper result;
    try {
      // This needs the binary name. Nested mappers load as, for example,
      // norvora.util.connectors.mqseries.MQFieldMapper$IntMapper, which is the form
      // Class.getName() stores in the defaults.
      mapperClassType = Class.forName(mapperClassName);
      result = null;
    } catch (final ClassNotFoundException e) {
      final AppException ae = new AppException(
        INFRASTRUCTURE.RUN_ID_CUSTOM_QUEUE_MAPPER_CLASS_NOT_FOUND, e);
      ae.arg(mapperClassName);
      ae.arg("" + fieldContext);
      throw new AppRuntimeException(ae);
    }
    try {
      // The class needs an accessible no-argument constructor and must extend MQFieldMapper. A
      // class of another type fails the cast with ClassCastException, which is not wrapped.
      result = (MQFieldMapper) mapperClassType.newInstance();
    } catch (final InstantiationException e) {
      final AppException ae = new AppException(
        INFRASTRUCTURE.RUN_ID_EXCEPTION_CREATING_QUEUE_MAPPER_CLASS, e);
      ae.arg(mapperClassName);
      ae.arg("" + fieldContext);
      throw new AppRuntimeException(ae);

    } catch (final IllegalAccessException e) {
      final AppException ae = new AppException(
        INFRASTRUCTURE.RUN_ID_EXCEPTION_CREATING_QUEUE_MAPPER_CLASS, e);
      ae.arg(mapperClassName);
      ae.arg("" + fieldContext);
      throw new AppRuntimeException(ae);
    }

    result.setMappedField(field);
    // Order matters: defaults are applied first, then metaData overrides, but only with a positive
    // width. Example: an int field with metadata width 5 gets 5, and with metadata width 0 it
    // keeps 11.
    result.setFieldMetadata(defaultMetadata);
    result.setFieldMetadata(metaData);

    return result;
  }

  /**
   * Gets the canonical name of the java class to use to map the specified field
   * as defined in the properties file.
   *
   * @param fieldContext Context prefix of the property key
   * @param fieldName Name of the field to map
   * @return Mapper class name, or null if none is defined
   */
  private static String getFieldMapperNameFromProperties(
    final String fieldContext, final String fieldName) {

    // If there is a problem reading the resource bundle then pass null back.
    if (null == stQueueConnectorFieldMappersBundle) {
      return null;
    }

    // The key is the context and field name joined by a dot, e.g. "Order" and "amount" give
    // "Order.amount".
    final String key = fieldContext + "." + fieldName;
    String result = null;
    try {
      result = stQueueConnectorFieldMappersBundle.getString(key);
    } catch (final MissingResourceException e) {
      // No resource found.
    }

    // This is null when the key is absent; the caller treats null and empty the same.
    return result;
  }

  /**
   * Set the metadata for this field mapper. Allow checking of null value to
   * let caller pass through null metadata without error checking first. If
   * there is no data then simply take no action.
   *
   * @param someMetadata Metadata to set, could be null and no action will be
   * taken
   */
  private void setFieldMetadata(final MQFieldMetadata someMetadata) {

    if (null == someMetadata) { return; }

    // Widths that are not positive are ignored, so a zero width in later metadata never erases one
    // set earlier.
    if (someMetadata.getFieldWidth() > 0) {
      fieldWidth = someMetadata.getFieldWidth();
    }
  }

  /**
   * Get the encoded field width to be used in the string message format.
   *
   * @return Width of the field used in the string message format
   */
  public int getEncodedFieldWidth() {
    // This is 0 when no metadata supplied a positive width, as with the String and Blob defaults.
    return fieldWidth;
  }

  /**
   * Gets a default metadata definition for a provided datatype. These provide a
   * default mapping between a standard java type and a field mapper type.
   *
   * @param type Class type to get, for example int.class
   * @return Metadata representing the provided class. For example an int
   * would return MQFieldMetadata.mapper = IntMapper, width = 11
   */
  private static MQFieldMetadata getDefaultMetadataForType(
    final Class<?> type) {

    // Only an exact type match counts; subclasses of a listed type get no default.
    return stDefaultMappings.get(type.getName());
  }

  /**
   * Get the java field for this mapper object
   * 
   * @return Field being mapped
   */
  protected Field getMappedField() {
    return mappedField;
  }

  /**
   * Encode a field into a string format. Concrete implementations must handle
   * any information contained within a MQFieldMetadata reference that was
   * passed by the caller.
   *
   * @param object Original sender object containing the field to encode
   */
  public abstract String encode(final Object object)
    throws AppRuntimeException;

  /**
   * This is the simple abstract method for decoding the field and returning
   * the number of characters that were used. A standard error handler is
   * provided.
   *
   * @param object Destination object for the new decoded value
   * @param encodedString String from where values should be read, assume to
   * start from first character but can be longer allowing recovery of the end
   * position to be returned. Can also be a shortened version if the record
   * is shorter than the fixed fields, eg: not providing the encoding for
   * some optional fields.
   *
   * @return number of characters that were used up by the encoding which would
   * be the same as getEncodedLength
   */
  public abstract int decode(final Object object,
                             final String encodedString)
    throws AppRuntimeException;

  /**
   * Standard handler that can be called upon exception thrown during encoding.
   * 
   * @param e Exception thrown during encoding
   * @param object Pojo being encoded
   */
  protected void handleEncodingException(final Exception e,
                                         final Object object)
    throws AppRuntimeException {
    // This always throws, so the local defaults callers assign before their try are never used
    // after a failure. mappedField is set by newInstance before the mapper is returned.
    final AppException ae = new AppException(
      INFRASTRUCTURE.RUN_ID_EXCEPTION_ENCODING_FIELD, e);
    ae.arg(mappedField.getName());
    ae.arg("" + object);
    throw new AppRuntimeException(ae);
  }

  /**
   * Standard handler that can be called upon exception thrown during decoding
   * @param e Exception thrown during decoding
   * @param encodedField Field in MQ format
   */
  protected void handleDecodingException(final Exception e,
                                         final String encodedField)
    throws AppRuntimeException {
    // Like the encoding handler, this always throws; the encoded text is included in the message.
    final AppException ae = new AppException(
      INFRASTRUCTURE.RUN_ID_EXCEPTION_DECODING_FIELD, e);
    ae.arg(mappedField.getName());
    ae.arg(encodedField);
    throw new AppRuntimeException(ae);
  }

  /**
   * Mapper for byte primitive fields
   */
  public static class ByteMapper extends MQFieldMapper {

    /**
     * Encode method from MQFieldMapper
     */
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      byte b = 0;
      try {
        b = getMappedField().getByte(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      // One byte is turned into text with the platform default charset, so decode must use the
      // same charset to get the byte back.
      final byte[] byteArray = new byte[] {
        b
      };
      // MQ message is encoded using the default charset
      final String encodedByte = new String(byteArray, Charset
        .defaultCharset());
      // pad the value to the necessary width
      return MQUtils.padLeft(encodedByte, getEncodedFieldWidth());
    }

    /**
     * Decode method from MQFieldMapper
     */
    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {
      // MQ message is encoded using the default charset
      final byte b = encodedString.getBytes(Charset.defaultCharset())[0];
      // b is the first byte of the input in the default charset. An empty input throws
      // ArrayIndexOutOfBoundsException and never reaches here.
      try {
        getMappedField().setByte(object, b);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, encodedString);
      }
      // This returns the configured width, not the number of bytes read, so the caller advances by
      // the full field.
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for char primitive fields
   */
  public static class CharMapper extends MQFieldMapper {
    /**
     * Encode method from MQFieldMapper
     */
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      char c = '\0';
      try {
        c = getMappedField().getChar(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      // The result is always exactly one character with no padding, matching the default width of
      // 1.
      return Character.valueOf(c).toString();
    }

    /**
     * Decode method from MQFieldMapper
     */
    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {
      try {
        // Only the first character is read; an empty string throws
        // StringIndexOutOfBoundsException.
        getMappedField().setChar(object, encodedString.charAt(0));
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, encodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for short primitive fields
   */
  public static class ShortMapper extends MQFieldMapper {
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      short s = 0;
      try {
        s = getMappedField().getShort(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      final Short shortObject = s;
      // The default width of 6 fits the longest short, "-32768".
      return MQUtils.padLeft(shortObject.toString(), getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      // Trimming removes the padding added by padLeft before parsing. Input shorter than the width
      // fails in substring above with StringIndexOutOfBoundsException. A NumberFormatException is
      // thrown outside the try, so it does not go through handleDecodingException.
      final Short shortObject = Short.valueOf(newEncodedString.trim());
      try {
        getMappedField().setShort(object, shortObject);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for int primitive fields
   */
  public static class IntMapper extends MQFieldMapper {
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      int i = 0;
      try {
        i = getMappedField().getInt(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      final Integer intObject = i;
      // The default width of 11 fits "-2147483648".
      return MQUtils.padLeft(intObject.toString(), getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      // The parsing rules are the same as ShortMapper: the text is trimmed, and a
      // NumberFormatException is not routed to the handler.
      final Integer intObject = Integer.valueOf(newEncodedString.trim());
      try {
        getMappedField().setInt(object, intObject);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for long primitive fields
   */
  public static class LongMapper extends MQFieldMapper {
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      long l = 0;
      try {
        l = getMappedField().getLong(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      final Long longObject = l;
      // The default width of 21 holds "-9223372036854775808", which is 20 characters.
      return MQUtils.padLeft(longObject.toString(), getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      // The parsing rules are the same as ShortMapper.
      final Long longObject = Long.valueOf(newEncodedString.trim());
      try {
        getMappedField().setLong(object, longObject);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for float primitive fields
   */
  public static class FloatMapper extends MQFieldMapper {
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      float f = 0;
      try {
        f = getMappedField().getFloat(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      final Float floatObject = new Float(f);
      // Float.toString may use exponent form, e.g. 1.0E10; Float.valueOf reads that form back.
      return MQUtils.padLeft(floatObject.toString(), getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      // The parsing rules are the same as ShortMapper.
      final Float floatObject = Float.valueOf(newEncodedString.trim());
      try {
        getMappedField().setFloat(object, floatObject);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for double primitive fields
   */
  public static class DoubleMapper extends MQFieldMapper {
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      double d = 0.0;
      try {
        d = getMappedField().getDouble(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      final Double doubleObject = new Double(d);
      // Double.toString may use exponent form; Double.valueOf reads that form back.
      return MQUtils.padLeft(doubleObject.toString(), getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      // The parsing rules are the same as ShortMapper.
      final Double doubleObject = Double.valueOf(newEncodedString.trim());
      try {
        getMappedField().setDouble(object, doubleObject);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for a Money field
   */
  public static class MoneyMapper extends MQFieldMapper {

    @Override
    public String encode(final Object object) throws AppRuntimeException {

      Money m = null;

      String result = null;

      try {
        m = (Money) getMappedField().get(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }

      if (m != null) {
        // Money is carried as its double value, in Double.toString form.
        final Double doubleObject = new Double(m.getValue());
        result = MQUtils.padLeft(doubleObject.toString(),
          getEncodedFieldWidth());
      } else {
        // A null Money encodes as zero, so decoding gives a Money of 0 rather than null.
        result = MQUtils.padLeft("0", getEncodedFieldWidth());
      }

      return result;
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      final Double doubleObject = Double.valueOf(newEncodedString.trim());
      try {
        final Money m = new Money(doubleObject.doubleValue());
        getMappedField().set(object, m);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for boolean primitive fields
   */
  public static class BooleanMapper extends MQFieldMapper {
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      boolean b = false;
      try {
        b = getMappedField().getBoolean(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      // The value is a single "1" or "0", matching the default width of 1.
      return b ? "1" : "0";
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      try {
        // Only an exact "1" is true. The text is not trimmed, so anything else, including " 1" or
        // "true", decodes as false.
        getMappedField().setBoolean(object, "1".equals(newEncodedString));
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for Date fields
   */
  public static class DateMapper extends MQFieldMapper {

    @Override
    public String encode(final Object object) throws AppRuntimeException {
      Date d = null;
      try {
        d = (Date) getMappedField().get(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      // A null Date is encoded as kZeroDateTime rather than left out.
      DateTime dt = DateTime.kZeroDateTime;
      if (d != null) {
        dt = d.getDateTime();
      }
      // "yyyyMMdd" gives 4 + 2 + 2 = 8 characters, which is the default width.
      final String result = Locale.getFormattedDateTime(dt, "yyyyMMdd");
      return MQUtils.padLeft(result, getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      Date d = null;
      try {
        // The yyyyMMdd text is read as the basic ISO 8601 date form. A conversion failure goes to
        // handleDecodingException, which throws, so the set below is never reached with a null
        // from bad input.
        d = Date.fromISO8601(newEncodedString);
      } catch (final DateConversionException e) {
        handleDecodingException(e, newEncodedString);
      }
      try {
        getMappedField().set(object, d);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for DateTime fields
   */
  public static class DateTimeMapper extends MQFieldMapper {

    @Override
    public String encode(final Object object) throws AppRuntimeException {
      DateTime dt = null;
      try {
        dt = (DateTime) getMappedField().get(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      // "yyyyMMdd'T'HHmmss" gives 8 + 1 + 6 = 15 characters, which is the default width.
      final String result = Locale.getFormattedDateTime(dt,
        "yyyyMMdd'T'HHmmss");
      // pad the value to the necessary width
      return MQUtils.padLeft(result, getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      DateTime dt = null;

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());

      try {
        // This parses the same basic ISO 8601 form that encode writes.
        dt = DateTime.fromISO8601(newEncodedString);
      } catch (final DateConversionException e) {
        handleDecodingException(e, newEncodedString);
      }
      try {
        getMappedField().set(object, dt);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for Blob fields
   */
  public static class BlobMapper extends MQFieldMapper {

    @Override
    public String encode(final Object object) throws AppRuntimeException {
      Blob b = null;

      try {
        b = (Blob) getMappedField().get(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }

      String s = "";
      if (b != null) {
        // The bytes are read as default-charset text, and decode uses the same charset to rebuild
        // them.
        s = new String(b.copyBytes(), Charset.defaultCharset());
      }
      // The Blob default width is 0, so the width normally comes from metadata.
      return MQUtils.padRight(s, getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());
      // Unlike StringMapper, the text is not trimmed, so any padding added by encode stays in the
      // Blob bytes.
      final Blob b = new Blob(newEncodedString.getBytes(Charset
        .defaultCharset()));

      try {
        getMappedField().set(object, b);
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * Mapper for String Fields
   */
  public static class StringMapper extends MQFieldMapper {
    @Override
    public String encode(final Object object) throws AppRuntimeException {
      String s = null;
      try {
        s = (String) getMappedField().get(object);
      } catch (final IllegalAccessException e) {
        handleEncodingException(e, object);
      }
      // The String default width is 0, so the width normally comes from metadata.
      return MQUtils.padRight(s, getEncodedFieldWidth());
    }

    @Override
    public int decode(final Object object, final String encodedString)
      throws AppRuntimeException {

      // Truncate the string to the size we're expecting in case it's longer.
      final String newEncodedString = encodedString.substring(0,
        getEncodedFieldWidth());
      try {
        // Trimming removes leading and trailing spaces of the original value as well as padding.
        getMappedField().set(object, newEncodedString.trim());
      } catch (final IllegalAccessException e) {
        handleDecodingException(e, newEncodedString);
      }
      return getEncodedFieldWidth();
    }
  }

  /**
   * This holds the default mapper and width for each type name. String and Blob have no width
   * here.
   */
  private static HashMap<String, MQFieldMetadata> setupDefaultMappings() {
    final HashMap<String, MQFieldMetadata> mappings = new HashMap<String, MQFieldMetadata>();
    mappings.put(byte.class.getName(),
      new MQFieldMetadata(ByteMapper.class, 1));

    mappings.put(short.class.getName(),
      new MQFieldMetadata(ShortMapper.class, 6));
    mappings.put(String.class.getName(),
      new MQFieldMetadata(StringMapper.class));
    mappings.put(int.class.getName(),
      new MQFieldMetadata(IntMapper.class, 11));
    mappings.put(long.class.getName(),
      new MQFieldMetadata(LongMapper.class, 21));
    mappings.put(float.class.getName(), new MQFieldMetadata(
      FloatMapper.class, 16));
    mappings.put(double.class.getName(), new MQFieldMetadata(
      DoubleMapper.class, 25));
    mappings.put(boolean.class.getName(), new MQFieldMetadata(
      BooleanMapper.class, 1));
    mappings.put(char.class.getName(),
      new MQFieldMetadata(CharMapper.class, 1));
    mappings.put(Date.class.getName(),
      new MQFieldMetadata(DateMapper.class, 8));
    mappings.put(DateTime.class.getName(), new MQFieldMetadata(
      DateTimeMapper.class, 15));

    mappings.put(Money.class.getName(), new MQFieldMetadata(
      MoneyMapper.class, 25));
    mappings.put(Blob.class.getName(),
      new MQFieldMetadata(BlobMapper.class));

    return mappings;
  }

  /**
   * Set which field this mapper works on
   * 
   * @param field Java reflection Field representing field to map
   */
  private void setMappedField(final Field field) {
    mappedField = field;
  }
}

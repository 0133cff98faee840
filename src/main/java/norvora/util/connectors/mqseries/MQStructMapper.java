package norvora.util.connectors.mqseries;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Trace;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Responsible for the task of converting back and forth between an MQSeries
 * String representation of a struct, and a structure based representation.
 */
public class MQStructMapper {

  private final MQFieldMapper[] fieldMappersArray;

  private final Class<?> structType;

  /**
   * Constructor for MQStructMapper.
   *
   * @param type
   * Metadata information concerning the class that is to have its fields
   * encoded to and decode from a message string.
   *
   * @param fieldsMetadata
   * Array of information about individual fields.
   *
   * @throws AppRuntimeException Generic Exception Signature
   */
  public MQStructMapper(Class<?> type, MQFieldMetadata[] fieldsMetadata)
    throws AppRuntimeException {
    this(type, fieldsMetadata, "");
  }

  /**
   * Constructor for MQStructMapper.
   *
   * @param type
   * Metadata information concerning the class that is to have its fields
   * encoded to and decode from a message string.
   *
   * @param fieldsMetadata
   * Array of information about individual fields.
   *
   * @param structContext A string that can be used to provide context
   * information about the structure mapper. Useful for debugging when the type
   * and field names don't carry sufficient context.
   *
   * @throws AppRuntimeException
   */
  public MQStructMapper(Class<?> type, MQFieldMetadata[] fieldsMetadata,
    String structContext) throws AppRuntimeException {
    structType = type;
    HashMap<String, MQFieldMetadata> metadataHashmap = new HashMap<String, MQFieldMetadata>(
      fieldsMetadata.length);

    // Load up a hashmap so the metadata can be quickly looked up by field name.
    for (int i = 0; i < fieldsMetadata.length; i++) {
      // A later metadata entry with the same field name replaces an earlier one.
      metadataHashmap.put(fieldsMetadata[i].getFieldName(), fieldsMetadata[i]);
    }

    // Get access to the array of fields
    Field[] fldArray = structType.getFields();

    // Sort the array of fields so that fields are in a known order eg field 1
    // of 10, 2 of 10 ... 10 of 10
    TreeMap<String, Field> fieldsTreeMap = new TreeMap<String, Field>();

    // getFields returns only public fields, including inherited ones. They are ordered by String
    // comparison of their names, not by declaration order, so f10 comes before f2. That order is
    // the wire layout.
    for (int i = 0; i < fldArray.length; i++) {
      fieldsTreeMap.put(fldArray[i].getName(), fldArray[i]);
    }

    // Provided the array of sorted fields and assing it back to the
    // fields array
    fieldsTreeMap.values().toArray(fldArray);
    fieldMappersArray = new MQFieldMapper[fldArray.length];

    // Create an appropriate field mapper for each field
    for (int i = 0; i < fldArray.length; i++) {
      // Null is passed to the field mapper when no metadata entry matches the field name.
      MQFieldMetadata currentFieldMetadata = metadataHashmap.get(fldArray[i]
        .getName());
      fieldMappersArray[i] = MQFieldMapper.newInstance(fldArray[i],
        currentFieldMetadata, structContext);
    }
  }

  /**
   * newInstance for the struct mapper.
   *
   * @param type
   * The class type
   *
   * @param fieldsMetadata
   * The metadata
   *
   * @param structContext
   * The context
   *
   * @return
   * An instance of MQStructMapper
   */
  public static MQStructMapper newInstance(Class<?> type,
    MQFieldMetadata[] fieldsMetadata, String structContext) {
    MQStructMapper result = null;

    try {

      result = new MQStructMapper(type, fieldsMetadata, structContext);

    } catch (AppRuntimeException e) {

      Trace.kTopLevelLogger.warn(
        INFRASTRUCTURE.LOG_ID_COULD_NOT_CREATE_STRUCT_MAPPER, e);

    }

    // This is null if construction failed; the failure is only logged as a warning, so callers
    // must check.
    return result;
  }

  /**
   * Encode the struct object into an MQSeries string based representation.
   *
   * @param structObject
   * The object to encode
   *
   * @return
   * The string encoded object.
   *
   * @throws AppRuntimeException
   */
  public String encodeStruct(Object structObject) throws AppRuntimeException {

    StringBuffer resultBuffer = new StringBuffer();

    for (int i = 0; i < fieldMappersArray.length; i++) {

      MQFieldMapper currentMapper = fieldMappersArray[i];
      // Fields are appended without separators, in the same sorted order that decodeStruct reads
      // them. Each mapper's output width therefore defines the field boundaries.
      String encodedField = currentMapper.encode(structObject);

      resultBuffer.append(encodedField);

    }

    return resultBuffer.toString();

  }

  /**
   * Decode an encoded struct string into an object.
   *
   * @param encodedData
   * The encoded string to decode
   *
   * @return
   * The decoded object.
   *
   * @throws AppException
   */
  public Object decodeStruct(String encodedData) throws AppException {

    Object result = null;

    try {

      // This needs an accessible no-argument constructor. The instance is created before the input
      // is checked.
      result = structType.newInstance();
    } catch (IllegalAccessException e) {

      AppException ae = new AppException(
        INFRASTRUCTURE.ID_EXCEPTION_DECODING_QUEUE_MESSAGE, e);

      ae.arg(structType.getName());
      ae.arg(encodedData);

      throw ae;
    } catch (InstantiationException e) {

      AppException ae = new AppException(
        INFRASTRUCTURE.ID_EXCEPTION_DECODING_QUEUE_MESSAGE, e);

      ae.arg(structType.getName());
      ae.arg(encodedData);

      throw ae;

    }

    if ((null == encodedData) || (0 == encodedData.length())) {

      AppException ae = new AppException(
        INFRASTRUCTURE.ID_BADLY_ENCODED_MESSAGE);

      ae.arg(structType.getName());
      ae.arg("");

      throw ae;
    }

    int startOfChunk = 0;
    int lenEncodedData = encodedData.length();

    for (int i = 0; i < fieldMappersArray.length; i++) {

      MQFieldMapper currentFieldMapper = fieldMappersArray[i];

      // Reaching exactly the end is allowed and hands the next mapper an empty string. Only
      // running past the end fails.
      if (startOfChunk > lenEncodedData) {

        AppException ae = new AppException(
          INFRASTRUCTURE.ID_BADLY_ENCODED_MESSAGE);

        ae.arg(structType.getName());
        ae.arg("");

        throw ae;
      }

      String currentChunk = encodedData.substring(startOfChunk);
      // Each mapper receives the rest of the string from its offset and returns how many
      // characters it used. With widths 5 and 3 over an 8-character string, the offsets are 0, 5
      // and then 8. Characters after the last field are ignored.
      int width = currentFieldMapper.decode(result, currentChunk);
      int endOfChunk = startOfChunk + width;

      // modify the start of chunk so the next field will operate on its own
      // part
      startOfChunk = endOfChunk;

    }

    return result;
  }
}

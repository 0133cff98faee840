package norvora.util.jms.jmslite;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;

/**
 * Keeps message properties in two forms: a HashMap, and text of the shape
 * "key\tvalue\tkey\tvalue\t|". Each form is rebuilt lazily from the other when a change flag says
 * it is newer. For example, {a=1} becomes "a\t1\t|". Keys come out in HashMap order.
 */
public class JMSLiteTabTextPropertyMap {

  // ___________________________________________________________________________
  /**
   * Simple class to wrap an iterator and convert to the {@link Enumeration}
   * interface.
   */
  private static class IteratorToEnumeration
    implements
      Enumeration<String> {

    /** Iterator to convert. */
    private final Iterator<String> iterator;

    // _________________________________________________________________________
    /**
     * Creates new {@link IteratorToEnumeration}
     * 
     * @param iterator
     */
    IteratorToEnumeration(Iterator<String> iterator) {

      this.iterator = iterator;
    }

    // _________________________________________________________________________
    /*
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements() {

      return iterator.hasNext();
    }

    // _________________________________________________________________________
    /*
     * @see java.util.Enumeration#nextElement()
     */
    public String nextElement() {

      // Throws NoSuchElementException when exhausted, as Enumeration callers expect.
      return iterator.next();
    }
  }

  // ___________________________________________________________________________
  /**
   * Internal hash map containing the property key value pairs. This cannot be
   * persisted so needs to be sync'd with the {@link #tabDelimitedTextMap}
   */
  private final Map<String, String> propertyMap = new HashMap<String, String>();

  /** Tab delimited text of the properties. */
  private String tabDelimitedTextMap;

  /**
   * Specifies whether or not the {@link #tabDelimitedTextMap} has changed since
   * the last time it was synchronised with the propertie map.
   */
  private boolean isTabDelimitedTextMapChanged;

  /**
   * Specifies whether or not the {@link #propertyMap} has changed since the
   * last time it was synchronised with the tab delimited text map.
   */
  private boolean isPropertyMapChanged;

  // ___________________________________________________________________________
  /**
   * Creates a new {@link JMSLiteTabTextPropertyMap} based on the supplied
   * details.
   * 
   * @param tabDelimitedTextMap
   *          the Tab delimited text property details.
   */
  public JMSLiteTabTextPropertyMap(String tabDelimitedTextMap) {

    // Marks the text as newer, so parsing is deferred until the map is first needed.
    setTabDelimitedTextMap(tabDelimitedTextMap);
  }

  // ___________________________________________________________________________
  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {

    // Returns the text form, re-serialising first if a setter changed the map since the last sync.
    return getTabDelimitedTextMap();
  }

  // ___________________________________________________________________________
  /**
   * @see Message#clearProperties()
   */
  public void clearMap() {

    // Discard pending property changes so they are not written back.
    isPropertyMapChanged = false;
    // Empty text parses to an empty map. Its length minus one is -1, so the parse loop never runs.
    setTabDelimitedTextMap("");
  }

  // ___________________________________________________________________________
  /**
   * @see Message#getBooleanProperty(String)
   */
  public boolean getBooleanProperty(String name) throws JMSException {

    String property = getStringProperty(name);

    // Any value other than "true", ignoring case, reads as false.
    return Boolean.valueOf(property);
  }

  // ___________________________________________________________________________
  /**
   * @see Message#getByteProperty(String)
   */
  public byte getByteProperty(String name) throws JMSException {

    String property = getStringProperty(name);

    // A stored value that is not a number in byte range, such as "300", throws
    // NumberFormatException, not JMSException. The int, long and short getters behave the same way
    // for their ranges.
    return Byte.valueOf(property);
  }

  // ___________________________________________________________________________
  /**
   * 
   * @see MapMessage#getBytes(String)
   */
  public byte[] getBytesProperty(String name) throws JMSException {

    // The stored value must be hex text with two characters per byte. An odd length is rejected
    // with JMSException.
    return string2Bytes(getStringProperty(name));
  }

  // ___________________________________________________________________________
  /**
   * This method is not published as a JMS specification method. It supports
   * the char type of MapMessage by returning the first character of the
   * stored string.
   * 
   * @see MapMessage#getChar(String)
   */
  public char getCharProperty(String name) throws JMSException {

    String property = getStringProperty(name);

    // An empty stored value makes charAt(0) throw StringIndexOutOfBoundsException.
    return property.charAt(0);
  }

  // ___________________________________________________________________________
  /**
   * {@link NotImplementedException}
   * 
   * @see Message#getDoubleProperty(String)
   */
  public double getDoubleProperty(String name) throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /**
   * {@link NotImplementedException}
   * 
   * @see Message#getFloatProperty(String)
   */
  public float getFloatProperty(String name) throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /**
   * @see Message#getIntProperty(String)
   */
  public int getIntProperty(String name) throws JMSException {

    String property = getStringProperty(name);

    return Integer.valueOf(property);
  }

  // ___________________________________________________________________________
  /**
   * @see Message#getLongProperty(java.lang.String)
   */
  public long getLongProperty(String name) throws JMSException {

    String property = getStringProperty(name);

    return Long.valueOf(property);
  }

  // ___________________________________________________________________________
  /**
   * {@link NotImplementedException}
   * 
   * @see Message#getObjectProperty(String)
   */
  public Object getObjectProperty(String name) throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /**
   * @see Message#getPropertyNames()
   */
  public Enumeration<String> getPropertyNames() {

    // Iterates the live key set. A property set while the enumeration is in use makes the HashMap
    // iterator throw ConcurrentModificationException.
    return new IteratorToEnumeration(getPropertyMap().keySet().iterator());
  }

  // ___________________________________________________________________________
  /**
   * @see Message#getShortProperty(String)
   */
  public short getShortProperty(String name) throws JMSException {

    String property = getStringProperty(name);

    return Short.valueOf(property);
  }

  // ___________________________________________________________________________
  /**
   * @see Message#getStringProperty(String)
   */
  public String getStringProperty(String name) throws JMSException {

    // getPropertyMap parses pending text first, so names from the constructor text are found.
    String ret = getPropertyMap().get(name);
    if (ret == null) {
      AppException e =
        new AppException(
          INFRASTRUCTURE.LOG_ID_JMSLITE_MAP_MESSAGE_NO_SUCH_PROPERTY);
      e.arg(name);
      throw new JMSException(e.getMessage());
    }

    return ret;
  }

  // ___________________________________________________________________________
  /**
   * @see Message#propertyExists(java.lang.String)
   */
  public boolean propertyExists(String name) {

    // Stored values are never null, because setters reject null on indexOf and parsing yields
    // strings. So this equals a key check.
    return getPropertyMap().get(name) != null;
  }

  // ___________________________________________________________________________
  /**
   * @see Message#setBooleanProperty(String,boolean)
   */
  public void setBooleanProperty(String name, boolean value)
    throws JMSException {

    setStringProperty(name, String.valueOf(value));
  }

  // ___________________________________________________________________________
  /**
   * @see Message#setByteProperty(String,byte)
   */
  public void setByteProperty(String name, byte value) throws JMSException {

    setStringProperty(name, String.valueOf(value));
  }

  // ___________________________________________________________________________
  /**
   * @see MapMessage#setBytes(String, byte[])
   */
  public void setBytesProperty(String name, byte[] value)
    throws JMSException {

    setStringProperty(name, bytes2String(value));
  }

  // ___________________________________________________________________________
  /**
   * This method is not published as a JMS specification method. It supports
   * the char type of MapMessage by storing the character as a string.
   * 
   * @see MapMessage#setChar(String,char)
   */
  public void setCharProperty(String name, char value) throws JMSException {

    setStringProperty(name, String.valueOf(value));
  }

  // ___________________________________________________________________________
  /**
   * {@link NotImplementedException}
   * 
   * @see Message#setDoubleProperty(String,double)
   */
  public void setDoubleProperty(String name, double value)
    throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /**
   * {@link NotImplementedException}
   * 
   * @see Message#setFloatProperty(String,float)
   */
  public void setFloatProperty(String name, float value) throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /**
   * @see Message#setIntProperty(String,int)
   */
  public void setIntProperty(String name, int value) throws JMSException {

    setStringProperty(name, String.valueOf(value));
  }

  // ___________________________________________________________________________
  /**
   * @see Message#setLongProperty(String,long)
   */
  public void setLongProperty(String name, long value) throws JMSException {

    setStringProperty(name, String.valueOf(value));
  }

  // ___________________________________________________________________________
  /**
   * {@link NotImplementedException}
   * 
   * @see Message#setObjectProperty(String,Object)
   */
  public void setObjectProperty(String name, Object value)
    throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /**
   * @see Message#setShortProperty(String,short)
   */
  public void setShortProperty(String name, short value) throws JMSException {

    setStringProperty(name, String.valueOf(value));
  }

  // ___________________________________________________________________________
  /**
   * @see Message#setStringProperty(String,String)
   */
  public void setStringProperty(String name, String value)
    throws JMSException {

    // Tab is the separator in the text form, so a tab in a name or value would break parsing. A
    // null name or value throws NullPointerException here.
    if (name.indexOf('\t') > -1 || value.indexOf('\t') > -1) {
      throw new JMSException(
        INFRASTRUCTURE.LOG_ID_JMSLITE_MAP_MESSAGE_ILLEGAL_TAB.toString());
    } else {
      // getPropertyMap parses any pending text first. Without that, a later parse would clear the
      // map and lose this put.
      getPropertyMap().put(name, value);
      // Marks the map as newer, so the next toString re-serialises it.
      isPropertyMapChanged = true;
    }
  }

  // ___________________________________________________________________________
  /**
   * Returns the property map for this object.
   * <p>
   * If the tab delimited text map has changed then the property map is updated
   * so that the two representations are in sync.
   * </p>
   * 
   * @return The properties held in this map.
   */
  private Map<String, String> getPropertyMap() {

    // Only the text side can make the map stale. A changed map is never overwritten here.
    if (isTabDelimitedTextMapChanged) {
      syncToPropertiesMap();
    }

    return propertyMap;
  }

  // ___________________________________________________________________________
  /**
   * Returns the tab delimited text for the properties on thes object.
   * <p>
   * If the properties map has changed then the tab delimited text is updated so
   * that the two representations are in sync.
   * </p>
   * 
   * @return The tab delimited text of the properties held on this map.
   */
  private String getTabDelimitedTextMap() {

    if (isPropertyMapChanged) {
      syncFromPropertiesMap();
    }

    return tabDelimitedTextMap;
  }

  // ___________________________________________________________________________
  /**
   * Sets the tab delimited text map.
   * <p>
   * When next requested the property map will be updated so that the two
   * representations are in sync.
   * </p>
   * 
   * @param tabDelimitedTextMap
   *          Tab delimited text for properties held on this map.
   */
  private void setTabDelimitedTextMap(String tabDelimitedTextMap) {

    // Parsing is deferred. Repeated sets before a read cost only one parse.
    this.tabDelimitedTextMap = tabDelimitedTextMap;
    isTabDelimitedTextMapChanged = true;
  }

  // ___________________________________________________________________________
  /**
   * Synchronise the tab delimited map text with the property map.
   */
  private void syncToPropertiesMap() {

    // Clear change indicators.
    this.isPropertyMapChanged = false;
    // Both flags are cleared before the getters below. Otherwise getPropertyMap would call this
    // method again without end, and getTabDelimitedTextMap would overwrite the text being parsed
    // with the old map.
    this.isTabDelimitedTextMapChanged = false;

    Map<String, String> properties = getPropertyMap();
    String tabTextMap = getTabDelimitedTextMap();

    // Names absent from the text must not survive from an earlier state.
    properties.clear();

    // The last character is the "|" terminator and must not be read as the start of a key. For
    // "a\t1\t|" (length 5) the limit is 4, and the loop stops when i reaches 4 after one pair.
    int tabTextLength = tabTextMap.length() - 1;
    StringBuffer key = new StringBuffer();
    StringBuffer value = new StringBuffer();

    int i = 0;
    char currentChar;
    while (i < tabTextLength) {
      // Obtain the key.
      currentChar = tabTextMap.charAt(i);
      // Each key and each value must be followed by a tab. Otherwise charAt runs past the end and
      // throws StringIndexOutOfBoundsException.
      while (currentChar != '\t') {
        key.append(currentChar);
        ++i;
        currentChar = tabTextMap.charAt(i);
      }

      // Skips the tab that ends the key.
      i++;

      // Obtain the value.
      currentChar = tabTextMap.charAt(i);
      while (currentChar != '\t') {
        value.append(currentChar);
        ++i;
        currentChar = tabTextMap.charAt(i);
      }

      i++;

      // Add to the map.
      properties.put(key.toString(), value.toString());

      // Clear buffers
      key.setLength(0);
      // The buffers are reused for every pair, so they must be emptied before the next key is
      // read.
      value.setLength(0);
    }
  }

  // ___________________________________________________________________________
  /**
   * Synchronise the property map with the tab delimited text map.
   */
  private void syncFromPropertiesMap() {

    // Clear change indicators.
    this.isPropertyMapChanged = false;
    // Flags are cleared first so that getPropertyMap does not parse the stale text over the map
    // being serialised.
    this.isTabDelimitedTextMapChanged = false;

    Map<String, String> properties = getPropertyMap();
    StringBuffer tabTextBuffer = new StringBuffer();

    Iterator<Map.Entry<String, String>> i = properties.entrySet().iterator();
    Map.Entry<String, String> mapEntry;
    while (i.hasNext()) {
      mapEntry = i.next();

      tabTextBuffer.append(mapEntry.getKey());
      tabTextBuffer.append("\t");
      tabTextBuffer.append(mapEntry.getValue());
      tabTextBuffer.append("\t");
    }
    // The terminator is written even for an empty map. "|" parses back to an empty map because its
    // limit is 0.
    tabTextBuffer.append("|");

    setTabDelimitedTextMap(tabTextBuffer.toString());

    // setTabDelimitedTextMap raised the flag. It is lowered again so the text just built from the
    // map is not parsed back into it.
    this.isTabDelimitedTextMapChanged = false;
  }

  // ___________________________________________________________________________
  /**
   * Helper message to convert a byte array to a hexadecimal string
   * representation.
   * 
   * @param byteArray
   *          The byte array to be converted.
   * @return The hexadecimal string representation of the byte array.
   */
  @SuppressWarnings("boxing")
  private String bytes2String(byte[] byteArray) {

    // Two characters per byte, high nibble first. For example, byte 0x25 becomes "25".
    int len = byteArray.length;
    char[] charArray = new char[len * 2];
    Byte highNibble;
    int lowNibble;

    int i;
    for (i = 0; i < len; ++i) {
      // The mask is needed because >> on a negative byte sign-extends. For 0x95 the shift gives
      // -7, and masking with 0x0f gives 9.
      highNibble = (byte) (((byteArray[i]) >> 4) & 0x0f);
      lowNibble = (byteArray[i]) & 0x0f;

      if (highNibble < 10) {
        charArray[2 * i] = (char) ('0' + highNibble);
      } else {
        charArray[2 * i] = (char) ('a' + highNibble);
      }

      if (lowNibble < 10) {
        charArray[2 * i + 1] = (char) ('0' + lowNibble);
      } else {
        charArray[2 * i + 1] = (char) ('a' + lowNibble);
      }
    }

    return new String(charArray);
  }

  // ___________________________________________________________________________
  /**
   * Helper message to convert a byte array from a hexadecimal string
   * representation.
   * 
   * @param hexString
   *          String to be converted from.
   * @return A byte array for the specified string.
   */
  private byte[] string2Bytes(String hexString) throws JMSException {

    int len = hexString.length();

    if (len % 2 != 0) {
      throw new JMSException(
        INFRASTRUCTURE.LOG_ID_JMSLITE_MAP_MESSAGE_CONVERSION_ERROR_HEX_LENGTH.toString());
    }

    // Two characters per byte, so "2595" yields two bytes.
    len = len / 2;
    byte[] byteArray = new byte[len];
    char[] charArray = hexString.toCharArray();
    int highNibble;
    int lowNibble;

    int i;
    for (i = 0; i < len; ++i) {
      highNibble = charArray[i * 2];
      lowNibble = charArray[i * 2 + 1];

      highNibble = highNibble > '9' ? highNibble - 'a' : highNibble - '0';
      lowNibble = lowNibble > '9' ? lowNibble - 'a' : lowNibble - '0';

      // A character outside the accepted range throws RuntimeException rather than JMSException,
      // so a catch of JMSException alone will not see it.
      if (highNibble < 0 || highNibble > 0x0f || lowNibble < 0 || lowNibble > 0x0f) {
        throw new RuntimeException(
          INFRASTRUCTURE.LOG_ID_JMSLITE_MAP_MESSAGE_CONVERSION_ERROR_ILLEGAL_CHARACTER.toString());
      }

      // Joins the nibbles. For example, 2 and 5 give 0x25.
      byteArray[i] = (byte) ((highNibble << 4) + lowNibble);
    }

    return byteArray;
  }
}

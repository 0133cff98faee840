/*
 * Implements a JMS MapMessage whose entries live in a JMSLiteTabTextPropertyMap. The map is parsed
 * from the details' body string once, on construction, and each typed getter and setter delegates
 * to it. getMessageDtls writes the map back into the details as a string, together with the "MAP"
 * type code, so changes reach storage only through that call.
 */
package norvora.util.jms.jmslite;

import norvora.util.jms.jmslite.dataaccess.JMSLiteMessageDtls;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Implements a MapMessage message. See The JMS API specification for details of
 * the methods on this class.
 *
 *
 */
public class JMSLiteMapMessage extends JMSLiteMessage implements MapMessage {

  /** Hold the message body as a tab-separated, name:value list of properties */
  private transient JMSLiteTabTextPropertyMap body;

  /**
   * Protected constructor for use by JMSLiteEngine only.
   */
  protected JMSLiteMapMessage() {
    // Starts from empty details, so the map is built from their default body.
    this(new JMSLiteMessageDtls());
  }

  /**
   * Protected constructor for use by JMSLiteEngine only.
   *
   * @param jmsLiteMessageDtls
   *          message details holding the serialized map body
   */
  protected JMSLiteMapMessage(JMSLiteMessageDtls jmsLiteMessageDtls) {

    super(jmsLiteMessageDtls);

    // Parsed only here; later setter calls change only body until getMessageDtls serialises it
    // again.
    body = new JMSLiteTabTextPropertyMap(jmsLiteMessageDtls.body);
  }

  public JMSLiteMessageDtls getMessageDtls() {

    JMSLiteMessageDtls jmsLiteMessageDtls = super.getMessageDtls();
    // Reserialises the current map so the stored record reflects every set made since
    // construction.
    jmsLiteMessageDtls.body = body.toString();
    // This type code makes JMSLiteEngine.getMessageFromDatabaseRecord rebuild the record as a
    // JMSLiteMapMessage.
    jmsLiteMessageDtls.liteMessageType = JMSLiteEngine.kMessageTypeMapMessage;
    return jmsLiteMessageDtls;
  }

  public void clearBody() throws JMSException {

    // Clears both the stored string and the parsed map, so neither can bring back the old entries.
    jmsLiteMessageDtls.body = "";
    body.clearMap();
  }

  public boolean getBoolean(String name) throws JMSException {

    return body.getBooleanProperty(name);
  }

  public byte getByte(String name) throws JMSException {

    return body.getByteProperty(name);
  }

  public byte[] getBytes(String name) throws JMSException {

    return body.getBytesProperty(name);
  }

  public char getChar(String name) throws JMSException {

    return body.getCharProperty(name);
  }

  public double getDouble(String name) throws JMSException {

    return body.getDoubleProperty(name);
  }

  public float getFloat(String name) throws JMSException {

    return body.getFloatProperty(name);
  }

  public int getInt(String name) throws JMSException {

    return body.getIntProperty(name);
  }

  public long getLong(String name) throws JMSException {

    return body.getLongProperty(name);
  }

  public Enumeration<String> getMapNames() throws JMSException {

    return body.getPropertyNames();
  }

  public Object getObject(String name) throws JMSException {

    return body.getObjectProperty(name);
  }

  public short getShort(String name) throws JMSException {

    return body.getShortProperty(name);
  }

  public String getString(String name) throws JMSException {

    return body.getStringProperty(name);
  }

  public boolean itemExists(String name) throws JMSException {

    return body.propertyExists(name);
  }

  public void setBoolean(String name, boolean value) throws JMSException {

    body.setBooleanProperty(name, value);
  }

  public void setByte(String name, byte value) throws JMSException {

    body.setByteProperty(name, value);
  }

  public void setBytes(String name, byte[] value, int offset, int length)
      throws JMSException {

    // Copies only the requested slice: with a 10-byte value, offset 2 and length 3, bytes 2 to 4
    // are stored. An out-of-range slice makes arraycopy throw IndexOutOfBoundsException.
    byte[] byteArray = new byte[length];
    System.arraycopy(value, offset, byteArray, 0, length);
    body.setBytesProperty(name, byteArray);
  }

  public void setBytes(String name, byte[] value) throws JMSException {

    // Stores the whole array; a null value throws NullPointerException at value.length.
    setBytes(name, value, 0, value.length);
  }

  public void setChar(String name, char value) throws JMSException {

    body.setCharProperty(name, value);
  }

  public void setDouble(String name, double value) throws JMSException {

    body.setDoubleProperty(name, value);
  }

  public void setFloat(String name, float value) throws JMSException {

    body.setFloatProperty(name, value);
  }

  public void setInt(String name, int value) throws JMSException {

    body.setIntProperty(name, value);
  }

  public void setLong(String name, long value) throws JMSException {

    body.setLongProperty(name, value);
  }

  public void setObject(String name, Object value) throws JMSException {

    body.setObjectProperty(name, value);
  }

  public void setShort(String name, short value) throws JMSException {

    body.setShortProperty(name, value);
  }

  public void setString(String name, String value) throws JMSException {

    body.setStringProperty(name, value);
  }
}

/*
 * Presents a JMS Message whose header values live in a JMSLiteMessageDtls data object and whose
 * properties live in a JMSLiteTabTextPropertyMap parsed from that object's properties text. Header
 * getters and setters read and write the data object's fields directly, while every property call
 * goes through the map. The two stores meet only in getMessageDtls, which writes the map's text
 * back into the data object and sets its type. Until that call, the data object's properties text
 * lags behind the property setters. The producer's send passes the message through getMessageDtls
 * before inserting it.
 */
package norvora.util.jms.jmslite;

import norvora.util.jms.jmslite.dataaccess.JMSLiteMessageDtls;
import norvora.util.resources.StringUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * JMS message class for JMS Lite.
 */
public class JMSLiteMessage implements Message {

  // ___________________________________________________________________________
  /**
   * The message Data Transfer Object
   */
  protected JMSLiteMessageDtls jmsLiteMessageDtls;

  /**
   * The JMSLiteTabTextPropertyMap to be used based on the tab delim map of message
   */
  private transient JMSLiteTabTextPropertyMap jmsLiteTabTextPropertyMap;

  // ___________________________________________________________________________
  /**
   * Creates a new {@link JMSLiteMessage} based on the supplied details.
   * 
   * @param jmsLiteMessageDtls
   *          The database message detail object to create this message from.
   */
  protected JMSLiteMessage(JMSLiteMessageDtls jmsLiteMessageDtls) {

    // The data object is kept by reference, so the header setters below change the caller's
    // instance, and getMessageDtls hands back this same instance.
    this.jmsLiteMessageDtls = jmsLiteMessageDtls;
    // The map only stores the text here and marks it changed; the text is parsed on the first
    // property read or write. Parsing reads key, tab, value, tab pairs: "a\t1\tb\t2\t|" yields a=1
    // and b=2, while "|" or "" yields no properties.
    this.jmsLiteTabTextPropertyMap =
      new JMSLiteTabTextPropertyMap(jmsLiteMessageDtls.properties);
  }

  // ___________________________________________________________________________
  /**
   * Default constructor.
   */
  protected JMSLiteMessage() {

    this(new JMSLiteMessageDtls());
  }

  // ___________________________________________________________________________
  /**
   * Returns a corresponding message details object for this message.
   * 
   * @return The DTLs.
   */
  public JMSLiteMessageDtls getMessageDtls() {

    // Property setters only change the map, so the text is copied back here. The map re-serialises
    // only if a property was set since its last sync; otherwise it returns the text it already
    // holds. For example, after setIntProperty("n", 5) on a message with no properties this
    // becomes "n\t5\t|". Pair order follows HashMap iteration, not the order the properties were
    // set.
    this.jmsLiteMessageDtls.properties = jmsLiteTabTextPropertyMap.toString();
    // Every call stamps the type as "MSG", replacing any type value the data object was loaded
    // with.
    this.jmsLiteMessageDtls.liteMessageType = "MSG";

    // The wrapped instance itself is returned, so the producer's write of liteMessageID into it
    // changes this message's data.
    return this.jmsLiteMessageDtls;
  }

  // ___________________________________________________________________________
  /**
   * Gets a string representation of all public attributes of this class.
   *
   * @return A string containing all public attributes of this class.
   */
  @Override
  public String toString() {

    // Goes through getMessageDtls rather than reading the field, so printing a message also syncs
    // its properties text and sets its type to "MSG".
    JMSLiteMessageDtls mDtls = getMessageDtls();
    StringBuffer messageBuffer = new StringBuffer();

    messageBuffer.append(
      "\n-------------------- Message contents --------------------");
    messageBuffer.append("\nID:");
    messageBuffer.append(String.valueOf(mDtls.liteMessageID));
    messageBuffer.append("\nType:");
    messageBuffer.append(String.valueOf(mDtls.liteMessageType));
    messageBuffer.append("\nJMS Type:");
    messageBuffer.append(String.valueOf(mDtls.jmsType));
    messageBuffer.append("\nJMS Destination:");
    messageBuffer.append(String.valueOf(mDtls.jmsDestination));
    messageBuffer.append("\nTime:");
    // Uses the default locale and time zone. jmsTimestamp is milliseconds since the epoch, so a
    // message sent with timestamps disabled (stored as 0) prints the epoch instant.
    DateFormat dateFormat = DateFormat.getDateTimeInstance();
    Date date = new Date(mDtls.jmsTimestamp);
    messageBuffer.append(String.valueOf(dateFormat.format(date)));
    messageBuffer.append("\nProperties:");
    // Properties appear in their raw stored form, with the tabs and the trailing bar included.
    messageBuffer.append(String.valueOf(mDtls.properties));
    messageBuffer.append("\nBody:");
    messageBuffer.append(String.valueOf(mDtls.body));

    return messageBuffer.toString();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#acknowledge()
   */
  public void acknowledge() throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#clearBody()
   */
  public void clearBody() throws JMSException {

  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#clearProperties()
   */
  public void clearProperties() throws JMSException {

    // The data object's text is emptied at once and the map is reset to empty text. clearMap also
    // drops any unsynced property writes, so a later getMessageDtls writes back "" rather than the
    // old pairs.
    jmsLiteMessageDtls.properties = "";
    jmsLiteTabTextPropertyMap.clearMap();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getBooleanProperty(java.lang.String)
   */
  public boolean getBooleanProperty(String name) throws JMSException {

    // A missing property raises a JMSException from getStringProperty. Otherwise only the text
    // "true", in any letter case, gives true; every other stored value gives false.
    return jmsLiteTabTextPropertyMap.getBooleanProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getByteProperty(java.lang.String)
   */
  public byte getByteProperty(String name) throws JMSException {

    // Parsed with Byte.valueOf, so text that is not a whole number in -128..127, such as "200",
    // throws an unchecked NumberFormatException rather than JMSException. The int, long and short
    // getters behave the same way for their own ranges.
    return jmsLiteTabTextPropertyMap.getByteProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getDoubleProperty(java.lang.String)
   */
  public double getDoubleProperty(String name) throws JMSException {

    return jmsLiteTabTextPropertyMap.getDoubleProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getFloatProperty(java.lang.String)
   */
  public float getFloatProperty(String name) throws JMSException {

    return jmsLiteTabTextPropertyMap.getFloatProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getIntProperty(java.lang.String)
   */
  public int getIntProperty(String name) throws JMSException {

    return jmsLiteTabTextPropertyMap.getIntProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSCorrelationID()
   */
  public String getJMSCorrelationID() throws JMSException {

    // Header getters like this one return the data object's field exactly as stored, with no
    // conversion or default.
    return jmsLiteMessageDtls.jmsCorrelationID;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSCorrelationIDAsBytes()
   */
  public byte[] getJMSCorrelationIDAsBytes() throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSDeliveryMode()
   */
  public int getJMSDeliveryMode() throws JMSException {

    // Holds the mode given to the producer's send; plain send(Message) passes the producer's own
    // mode, which starts as Message.DEFAULT_DELIVERY_MODE.
    return jmsLiteMessageDtls.jmsDeliveryMode;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSDestination()
   */
  public Destination getJMSDestination() throws JMSException {

    // Only the destination name is stored, so a Destination is rebuilt from it on each call; a
    // null or empty name gives null.
    String destination = jmsLiteMessageDtls.jmsDestination;
    if (StringUtil.isNullOrEmpty(destination)) {
      return null;
    }
    // A new session and JMSLiteDestination are created every time this is read, and the result is
    // whatever that producer reports as its destination.
    JMSLiteSession session = new JMSLiteSession();
    MessageProducer producer =
      session.createProducer(new JMSLiteDestination(destination));

    return producer.getDestination();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSExpiration()
   */
  public long getJMSExpiration() throws JMSException {

    return jmsLiteMessageDtls.jmsExpiration;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSMessageID()
   */
  public String getJMSMessageID() throws JMSException {

    // The producer stores "ID:" followed by the generated unique number, for example "ID:42", or
    // null when message IDs are disabled on it.
    return jmsLiteMessageDtls.jmsMessageID;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSPriority()
   */
  public int getJMSPriority() throws JMSException {

    return jmsLiteMessageDtls.jmsPriority;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSRedelivered()
   */
  public boolean getJMSRedelivered() throws JMSException {

    return jmsLiteMessageDtls.jmsRedelivered;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSReplyTo()
   */
  public Destination getJMSReplyTo() throws JMSException {

    // Built the same way as getJMSDestination, but from the stored reply name; a null or empty
    // name gives null.
    String replyDestination = jmsLiteMessageDtls.jmsReplyTo;
    if (StringUtil.isNullOrEmpty(replyDestination)) {
      return null;
    }
    JMSLiteSession session = new JMSLiteSession();
    MessageProducer producer =
      session.createProducer(new JMSLiteDestination(replyDestination));

    return producer.getDestination();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSTimestamp()
   */
  public long getJMSTimestamp() throws JMSException {

    // Milliseconds since the epoch as set by the producer, or 0 when that producer disables
    // timestamps.
    return jmsLiteMessageDtls.jmsTimestamp;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getJMSType()
   */
  public String getJMSType() throws JMSException {

    return jmsLiteMessageDtls.jmsType;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getLongProperty(java.lang.String)
   */
  public long getLongProperty(String name) throws JMSException {

    return jmsLiteTabTextPropertyMap.getLongProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getObjectProperty(java.lang.String)
   */
  public Object getObjectProperty(String name) throws JMSException {

    return jmsLiteTabTextPropertyMap.getObjectProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getPropertyNames()
   */
  public Enumeration<String> getPropertyNames() throws JMSException {

    // Enumerates the live key set of the map's HashMap, so the order is unspecified. Adding a new
    // property while enumerating makes a later nextElement call fail with
    // ConcurrentModificationException.
    return jmsLiteTabTextPropertyMap.getPropertyNames();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getShortProperty(java.lang.String)
   */
  public short getShortProperty(String name) throws JMSException {

    return jmsLiteTabTextPropertyMap.getShortProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#getStringProperty(java.lang.String)
   */
  public String getStringProperty(String name) throws JMSException {

    // Never returns null. An absent name raises a JMSException carrying the no-such-property
    // message, with the name as its argument.
    return jmsLiteTabTextPropertyMap.getStringProperty(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#propertyExists(java.lang.String)
   */
  public boolean propertyExists(String name) throws JMSException {

    // Stored values are never null, so this is true exactly when the name was set or was present
    // in the parsed text.
    return jmsLiteTabTextPropertyMap.propertyExists(name);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setBooleanProperty(java.lang.String, boolean)
   */
  public void setBooleanProperty(String name, boolean value) throws JMSException {

    // Stored as the text "true" or "false". Like the other typed setters, it only changes the map;
    // the data object is updated later, in getMessageDtls.
    jmsLiteTabTextPropertyMap.setBooleanProperty(name, value);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setByteProperty(java.lang.String, byte)
   */
  public void setByteProperty(String name, byte value) throws JMSException {

    jmsLiteTabTextPropertyMap.setByteProperty(name, value);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setDoubleProperty(java.lang.String, double)
   */
  public void setDoubleProperty(String name, double value) throws JMSException {

    jmsLiteTabTextPropertyMap.setDoubleProperty(name, value);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setFloatProperty(java.lang.String, float)
   */
  public void setFloatProperty(String name, float value) throws JMSException {

    jmsLiteTabTextPropertyMap.setFloatProperty(name, value);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setIntProperty(java.lang.String, int)
   */
  public void setIntProperty(String name, int value) throws JMSException {

    jmsLiteTabTextPropertyMap.setIntProperty(name, value);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSCorrelationID(java.lang.String)
   */
  public void setJMSCorrelationID(String correlationID) throws JMSException {

    jmsLiteMessageDtls.jmsCorrelationID = correlationID;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSCorrelationIDAsBytes(byte[])
   */
  public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSDeliveryMode(int)
   */
  public void setJMSDeliveryMode(int deliveryMode) throws JMSException {

    jmsLiteMessageDtls.jmsDeliveryMode = deliveryMode;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSDestination(javax.jms.Destination)
   */
  public void setJMSDestination(Destination jmsDestination) throws JMSException {

    // Only a JMSLiteDestination is accepted, because just its name is kept; any other Destination
    // type fails with ClassCastException.
    jmsLiteMessageDtls.jmsDestination =
      ((JMSLiteDestination) jmsDestination).getDestinationName();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSExpiration(long)
   */
  public void setJMSExpiration(long jmsExpiration) throws JMSException {

    // Just set to 0
    jmsLiteMessageDtls.jmsExpiration = 0L;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSMessageID(java.lang.String)
   */
  public void setJMSMessageID(String jmsMessageID) throws JMSException {

    jmsLiteMessageDtls.jmsMessageID = jmsMessageID;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSPriority(int)
   */
  public void setJMSPriority(int jmsPriority) throws JMSException {

    // Stored without any range check; the producer's own default priority is 0.
    jmsLiteMessageDtls.jmsPriority = jmsPriority;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSRedelivered(boolean)
   */
  public void setJMSRedelivered(boolean jmsRedelivered) throws JMSException {

    jmsLiteMessageDtls.jmsRedelivered = jmsRedelivered;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSReplyTo(javax.jms.Destination)
   */
  public void setJMSReplyTo(Destination jmsReplyTo) throws JMSException {

    // Follows the same rule as setJMSDestination: the argument must be a JMSLiteDestination, and
    // only its name is kept.
    jmsLiteMessageDtls.jmsReplyTo =
      ((JMSLiteDestination) jmsReplyTo).getDestinationName();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSTimestamp(long)
   */
  public void setJMSTimestamp(long jmsTimestamp) throws JMSException {

    // The producer's send writes the current time in milliseconds here, or 0 when timestamps are
    // disabled.
    jmsLiteMessageDtls.jmsTimestamp = jmsTimestamp;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setJMSType(java.lang.String)
   */
  public void setJMSType(String jmsType) throws JMSException {

    jmsLiteMessageDtls.jmsType = jmsType;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setLongProperty(java.lang.String, long)
   */
  public void setLongProperty(String name, long value) throws JMSException {

    jmsLiteTabTextPropertyMap.setLongProperty(name, value);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setObjectProperty(java.lang.String,
   * java.lang.Object)
   */
  public void setObjectProperty(String name, Object value) throws JMSException {

    jmsLiteTabTextPropertyMap.setObjectProperty(name, value);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setShortProperty(java.lang.String, short)
   */
  public void setShortProperty(String name, short value) throws JMSException {

    jmsLiteTabTextPropertyMap.setShortProperty(name, value);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.Message#setStringProperty(java.lang.String,
   * java.lang.String)
   */
  public void setStringProperty(String name, String value) throws JMSException {

    // Names and values may not contain a tab, because the tab separates keys and values in the
    // stored text. Either one containing a tab gets a JMSException, and the map is left unchanged.
    jmsLiteTabTextPropertyMap.setStringProperty(name, value);
  }
}

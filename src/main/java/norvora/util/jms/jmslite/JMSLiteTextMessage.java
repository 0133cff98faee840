package norvora.util.jms.jmslite;

import norvora.util.jms.jmslite.dataaccess.JMSLiteMessageDtls;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Implements a TextMessage message: the text is held as the message body. See
 * the JMS API specification for details of the methods on this class.
 */
public class JMSLiteTextMessage extends JMSLiteMessage implements TextMessage {

  /**
   * Protected constructor for use by the JMS Lite session only.
   */
  protected JMSLiteTextMessage() {
    this(new JMSLiteMessageDtls());
  }

  /**
   * Protected constructor for use by JMSLiteEngine only.
   *
   * @param jmsLiteMessageDtls
   *          message details holding the text as the body
   */
  protected JMSLiteTextMessage(JMSLiteMessageDtls jmsLiteMessageDtls) {
    super(jmsLiteMessageDtls);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JMSLiteMessageDtls getMessageDtls() {

    final JMSLiteMessageDtls jmsLiteMessageDtls = super.getMessageDtls();
    jmsLiteMessageDtls.liteMessageType = JMSLiteEngine.kMessageTypeTextMessage;
    return jmsLiteMessageDtls;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearBody() throws JMSException {
    jmsLiteMessageDtls.body = "";
  }

  /**
   * {@inheritDoc}
   */
  public String getText() throws JMSException {
    return jmsLiteMessageDtls.body;
  }

  /**
   * {@inheritDoc}
   */
  public void setText(String text) throws JMSException {
    jmsLiteMessageDtls.body = text;
  }
}

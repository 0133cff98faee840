package norvora.util.connectors.webservice;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.providers.java.MsgProvider;
import org.apache.axis.utils.Messages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sub class of the default axis implementation of a message style provider.
 * The message style operation of the service class is not invoked on the
 * service object: the call is routed, with the XML arguments of the
 * operation's signature, to the Norvora generic invocation bean as
 * {@link NorvoraEJBMethodProvider} does for rpc style services.
 */
public class NorvoraMsgStyleEJBMethodProvider extends MsgProvider {

  /**
   * Serial UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Routes the calls to the Norvora generic invocation bean.
   */
  private final NorvoraEJBMethodProvider ejbMethodProvider =
    new NorvoraEJBMethodProvider();

  /**
   * Constructor.
   */
  public NorvoraMsgStyleEJBMethodProvider() {
    super();
  }

  /**
   * Overrides the method in MsgProvider. Finds the operation as MsgProvider
   * does, passes the request in the form of the operation's signature (a
   * document, elements, body elements or the request and response envelopes)
   * to the Norvora method and puts its result in the response envelope.
   *
   * @param msgContext the message context of the call
   * @param reqEnv the request envelope
   * @param resEnv the response envelope
   * @param obj the service object
   * @throws Exception for error
   */
  @Override
  public void processMessage(final MessageContext msgContext,
    final SOAPEnvelope reqEnv, final SOAPEnvelope resEnv, final Object obj)
    throws Exception {

    OperationDesc operation = msgContext.getOperation();
    final Vector<?> bodies = reqEnv.getBodyElements();
    QName opQName = null;

    if (operation == null && !bodies.isEmpty()) {
      final SOAPBodyElement body = (SOAPBodyElement) bodies.get(0);
      opQName = new QName(body.getNamespaceURI(), body.getLocalName());
      operation = msgContext.getService().getServiceDescription()
        .getOperationByElementQName(opQName);
    }

    if (operation == null) {
      throw new AxisFault(Messages.getMessage("noOperationForQName",
        String.valueOf(opQName)));
    }

    final Method method = operation.getMethod();

    switch (operation.getMessageOperationStyle()) {
      case OperationDesc.MSG_METHOD_SOAPENVELOPE:
        invokeNorvoraMethod(msgContext, method, obj, reqEnv, resEnv);
        break;
      case OperationDesc.MSG_METHOD_BODYARRAY:
        final SOAPBodyElement[] bodyResult =
          (SOAPBodyElement[]) invokeNorvoraMethod(msgContext, method, obj,
            (Object) bodies.toArray(new SOAPBodyElement[bodies.size()]));
        for (int i = 0; bodyResult != null && i < bodyResult.length; i++) {
          resEnv.addBodyElement(bodyResult[i]);
        }
        break;
      case OperationDesc.MSG_METHOD_ELEMENTARRAY:
        final Element[] elements = new Element[bodies.size()];
        for (int i = 0; i < elements.length; i++) {
          elements[i] = ((SOAPBodyElement) bodies.get(i)).getAsDOM();
        }
        final Element[] elementResult = (Element[]) invokeNorvoraMethod(
          msgContext, method, obj, (Object) elements);
        for (int i = 0; elementResult != null && i < elementResult.length;
          i++) {
          resEnv.addBodyElement(new SOAPBodyElement(elementResult[i]));
        }
        break;
      case OperationDesc.MSG_METHOD_DOCUMENT:
        final Document resultDoc = (Document) invokeNorvoraMethod(msgContext,
          method, obj, ((SOAPBodyElement) bodies.get(0)).getAsDocument());
        if (resultDoc != null) {
          resEnv.addBodyElement(
            new SOAPBodyElement(resultDoc.getDocumentElement()));
        }
        break;
      default:
        throw new AxisFault(Messages.getMessage("badMsgMethodStyle"));
    }
  }

  /**
   * Invokes the Norvora method of the service class method through the
   * generic invocation bean, with the JNDI credentials and locale of the
   * service and message context.
   *
   * @param msgContext the message context of the call
   * @param method the service class method
   * @param obj the service object
   * @param args the arguments of the call
   * @return the result of the Norvora method
   * @throws Exception for error
   */
  private Object invokeNorvoraMethod(final MessageContext msgContext,
    final Method method, final Object obj, final Object... args)
    throws Exception {

    return ejbMethodProvider.invokeMethod(msgContext, method, obj, args);
  }

}

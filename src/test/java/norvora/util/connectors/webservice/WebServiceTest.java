/*
 * Deploys three services over one Counter class into an in-process AxisServer built from a WSDD
 * string, and calls them through the Axis local transport with no HTTP. JNDI lookups are answered
 * from a static map by AppServerContextFactory, which init installs as the initial context factory
 * and fills with a MethodImpl. The tests cover an RPC call, a message-style call validated against
 * counter.xsd, and WSDL generation for the workflow service. Counter totals live in the table
 * created at init and carry over between calls, so each expected total depends on the earlier
 * calls for the same counter name.
 */
package norvora.util.connectors.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.invoke.MethodImpl;
import norvora.util.test.TestDatabase;
import norvora.util.test.app.impl.CounterImpl;
import norvora.util.test.app.ws.Counter;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.apache.axis.utils.XMLUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The Norvora providers in an Axis engine, called over the local transport;
 * the test plays the application server that binds the Method bean in JNDI.
 */
class WebServiceTest {

  /**
   * Target namespace of the counter operations, used both for the RPC operation name and for the
   * message document's element.
   */
  private static final String kNs = "urn:norvora:counter";

  /**
   * WSDL 1.1 namespace, used to find the portType, binding and operation elements in the generated
   * WSDL.
   */
  private static final String kWsdl = "http://schemas.xmlsoap.org/wsdl/";

  /**
   * Namespace under which the workflow WSDL's partnerLinkType and its role port types are looked
   * up.
   */
  private static final String kPartnerLink =
    "http://schemas.xmlsoap.org/ws/2003/05/partner-link/";

  /** The application server's JNDI bindings. */
  private static final Map<String, Object> stBindings =
    new ConcurrentHashMap<>();

  private static AxisServer stServer;

  /** The application server's JNDI context, over {@link #stBindings}. */
  public static class AppServerContextFactory implements InitialContextFactory {

    /**
     * Ignores the environment and returns a fresh context on every call, and all of these contexts
     * read the same stBindings.
     */
    @Override
    public Context getInitialContext(final Hashtable<?, ?> environment)
      throws NamingException {
      // The true argument makes InitialContext lazy, so it does not look up a default factory of
      // its own, which here would be this class again.
      return new InitialContext(true) {
        @Override
        public Object lookup(final String name) throws NamingException {
          final Object bound = stBindings.get(name);
          // An unbound name fails the way a naming service would, rather than handing null back to
          // the caller.
          if (bound == null) {
            throw new NameNotFoundException(name);
          }
          return bound;
        }

        // There is nothing to release, because the bindings outlive each context.
        @Override
        public void close() {
        }
      };
    }
  }

  @BeforeAll
  static void init() throws Exception {
    System.setProperty("norvora.security.disable.authorisation", "true");
    TestDatabase.init();
    // Creates the table that the Counter implementation keeps its totals in.
    TestDatabase.execute(CounterImpl.kCreateTable);
    // Must be set before the first JNDI lookup, which happens when a provider handles a call.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
      AppServerContextFactory.class.getName());
    stBindings.put("curamejb/EJBMethodHome", new MethodImpl());
    // CounterRpc allows add in rpc style. CounterMsg allows addDocument in message style and first
    // validates each request against counter.xsd from the classpath. CounterProcess allows
    // startProcess and processCompleted and carries the workflow parameter.
    stServer = new AxisServer(new XMLStringProvider("<deployment"
      + " xmlns='http://xml.apache.org/axis/wsdd/'"
      + " xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'>"
      + service("CounterRpc", "NorvoraEJBMethodProvider", "rpc", "add", "")
      + service("CounterMsg", "NorvoraMsgStyleEJBMethodProvider", "message",
        "addDocument", "<requestFlow><handler type="
          + "'java:norvora.util.webservices.ValidateReqMSGHandler'>"
          + "<parameter name='schemaToValidateWith' value='"
          + WebServiceTest.class.getResource("counter.xsd")
          + "'/></handler></requestFlow>")
      + service("CounterProcess", "NorvoraWorkflowMsgProvider", "message",
        "startProcess processCompleted",
        "<parameter name='isNorvoraWorkflow' value='true'/>")
      + "</deployment>"));
  }

  /**
   * Builds one WSDD service element. className is always Counter, and more is inserted as raw text
   * before the closing tag, so it must itself be valid WSDD.
   */
  private static String service(final String name, final String provider,
    final String style, final String methods, final String more) {
    return "<service name='" + name + "' provider='java:" + provider
      + "' style='" + style + "'><parameter name='className' value='"
      + Counter.class.getName() + "'/><parameter name='allowedMethods' value='"
      + methods + "'/>" + more + "</service>";
  }

  /**
   * Each call gets its own LocalTransport to stServer aimed at the named service, so requests
   * never leave the JVM.
   */
  private static Call call(final String service) throws Exception {
    final Call call = (Call) new Service().createCall();
    final LocalTransport transport = new LocalTransport(stServer);
    transport.setRemoteService(service);
    call.setTransport(transport);
    return call;
  }

  private static String addDocument(final String name, final String amount)
    throws Exception {
    // The request is one add element with name and amount as attributes. amount travels as text,
    // so the schema decides whether it is a valid number.
    final Document request = XMLUtils.newDocument(new InputSource(
      new StringReader("<addDocument xmlns='" + kNs + "'><add name='" + name
        + "' amount='" + amount + "'/></addDocument>")));
    // In message style the body element goes in as it is and the response comes back as a Vector
    // of body elements, the first holding the new total as text.
    final Vector<?> response = (Vector<?>) call("CounterMsg").invoke(
      new Object[] {new SOAPBodyElement(request.getDocumentElement())});
    return ((SOAPBodyElement) response.get(0)).getValue();
  }

  @Test
  void rpcCallReturnsTheBusinessMethodsResult() throws Exception {
    final Call call = call("CounterRpc");
    // RPC needs the qualified operation name; add takes a counter name and an amount.
    call.setOperationName(new QName(kNs, "add"));
    // Worked: counter rpc starts at 0, adding 5 gives 5, then adding 3 gives 8, which shows the
    // total is kept between calls.
    assertEquals(5L, call.invoke(new Object[] {"rpc", 5L}));
    assertEquals(8L, call.invoke(new Object[] {"rpc", 3L}));
  }

  @Test
  void messageCallIsValidatedAndReturnsTheBusinessMethodsResult()
    throws Exception {
    // Counter msg starts at 0, so adding 2 gives 2.
    assertEquals("2", addDocument("msg", "2"));
    // "two" fails schema validation in the request handler, so the fault text carries the
    // validator's cvc-datatype-valid code.
    final AxisFault fault =
      assertThrows(AxisFault.class, () -> addDocument("msg", "two"));
    assertTrue(fault.getFaultString().contains("cvc-datatype-valid"),
      fault.getFaultString());
    // The rejected call added nothing: 2 plus 3 gives 5.
    assertEquals("5", addDocument("msg", "3"));
  }

  @Test
  void workflowWsdlHasTheCompletePortTypeAndThePartnerLinkType()
    throws Exception {
    // Generates the WSDL in process; the target service and the transport URL supply the service
    // name and its address.
    final MessageContext context = new MessageContext(stServer);
    context.setTargetService("CounterProcess");
    context.setProperty(MessageContext.TRANS_URL,
      "http://127.0.0.1/axis/services/CounterProcess");
    stServer.generateWSDL(context);
    // generateWSDL leaves its result in the context's WSDL property.
    final Document wsdl = (Document) context.getProperty("WSDL");
    final NodeList portTypes = wsdl.getElementsByTagNameNS(kWsdl, "portType");
    // The workflow WSDL splits the operations over two port types: startProcess, with input and
    // output, on Counter, and the one-way processCompleted on CounterComplete.
    assertEquals("Counter: startProcess input output;",
      operations(portTypes.item(0)));
    assertEquals("CounterComplete: processCompleted input;",
      operations(portTypes.item(1)));
    // The binding lists only startProcess, not processCompleted.
    assertEquals("CounterProcessSoapBinding: startProcess operation input"
      + " output;", operations(wsdl.getElementsByTagNameNS(kWsdl, "binding")
        .item(0)));
    // The partner link type names both port types as its roles, with the tns1 prefix.
    final Element link = (Element) wsdl.getElementsByTagNameNS(
      kPartnerLink, "partnerLinkType").item(0);
    assertEquals("NorvoraWorkflowPartnerLink", link.getAttribute("name"));
    final NodeList roles = link.getElementsByTagNameNS(kPartnerLink, "portType");
    assertEquals("tns1:Counter",
      ((Element) roles.item(0)).getAttribute("name"));
    assertEquals("tns1:CounterComplete",
      ((Element) roles.item(1)).getAttribute("name"));
  }

  /** "name: operation child child;.." of the WSDL operations of an element. */
  private static String operations(final Node parent) {
    // Worked: a portType named Counter with one operation, startProcess, holding input and output
    // yields "Counter: startProcess input output;". getElementsByTagNameNS searches all
    // descendants, not only direct children.
    final StringBuilder text = new StringBuilder(
      ((Element) parent).getAttribute("name") + ":");
    final NodeList operations =
      ((Element) parent).getElementsByTagNameNS(kWsdl, "operation");
    for (int i = 0; i < operations.getLength(); i++) {
      text.append(' ').append(((Element) operations.item(i)).getAttribute("name"));
      for (Node child = operations.item(i).getFirstChild(); child != null;
        child = child.getNextSibling()) {
        // Only element children are counted, so whitespace text between the tags is skipped.
        if (child instanceof Element) {
          text.append(' ').append(child.getLocalName());
        }
      }
      text.append(';');
    }
    return text.toString();
  }
}

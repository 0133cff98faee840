package norvora.util.connectors.webservice;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The NorvoraWorkflowMsgProvider is the custom provider class for BPEL workflow
 * services. It extends the functionality of the NorvoraMsgStyleEJBMethodProvider
 * to be able to do the additional modifications that BPEL workflow need to
 * expose. It also still implementes the way Norvora methods can be accessed in a
 * message style SOAP service.
 */
public class NorvoraWorkflowMsgProvider extends NorvoraMsgStyleEJBMethodProvider {

  /**
   * The version id for serialisation of this class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The key of the message context property that indicates this is a BPEL
   * workflow service.
   */
  private static final String kNorvoraWorkflowPropertyName =
    "isNorvoraWorkflow";

  /** Suffix appended to the port type name for the callback port type */
  private static final String kCompleteSuffix = "Complete";

  /** Name for the Norvora BPEL partner link type */
  private static final String kNorvoraWorkflowPartnerLink =
    "NorvoraWorkflowPartnerLink";

  /**
   * The key under which the WSDL document can be found in the message
   * context properties
   */
  private static final String kWSDLMessageContextProperty = "WSDL";

  /* WSDL specific xml tags */
  /** Norvora Service Text */
  private static final String kNorvoraService = "norvoraService";

  /** Partner Service Text */
  private static final String kPartnerService = "partnerService";

  /** XML element identifying a 'definitions' element */
  private static final String kDefinitionsXMLElement = "definitions";

  /** XML element identifying a 'binding' element */
  private static final String kBindingXMLElement = "binding";

  /** XML element identifying a 'name' attribute */
  private static final String kNameXMLAttribute = "name";

  /** XML element identifying a 'xmlns' attribute */
  private static final String kXMLNSXMLAttribute = "xmlns";

  /** XML element identifying a 'operation' element */
  private static final String kOperationXMLElement = "operation";

  /** XML element identifying a 'portType' element */
  private static final String kPortTypeXMLElement = "portType";

  /** XML element identifying a 'input' element */
  private static final String kInputXMLElement = "input";

  /** XML element identifying a 'role' element */
  private static final String kRoleXMLElement = "role";

  /** XML element identifying a 'partnerLinkType' element */
  private static final String kPartnerLinkTypeXMLElement = "partnerLinkType";

  /** XML element identifying a 'startProcess' operation */
  private static final String kStartProcessOperation = "startProcess";

  /** XML element identifying a 'processCompleted' operation */
  private static final String kProcessCompletedOperation =
    "processCompleted";

  /**
   * The prefix required before targetNamespace for partnerLinkType element XML
   */
  private static final String kTargetNamespacePrefix = "tns1:";

  /* XML name spaces */
  /** The standard namespace of elements in the WSDL  */
  private static final String kWSDLNameSpace =
    "http://schemas.xmlsoap.org/wsdl/";

  /** Standard namespace for Partner Link elements */
  private static final String kPartnerLinkNameSpace =
    "http://schemas.xmlsoap.org/ws/2003/05/partner-link/";

  /**
   * Public constructor for the provider.
   */
  public NorvoraWorkflowMsgProvider() {

    super();

  }

  /**
   * Overridden method to allow modification to the WSDL in order to support
   * BPEL workflow.
   *
   * @param msgContext that value passed in by the super class
   */
  @Override
  public void generateWSDL(MessageContext msgContext) throws AxisFault {

    // Call the super class generate WSDL, to ensure any actions it performs
    // are also carried out.
    super.generateWSDL(msgContext);

    // Check if this is a Norvora BPEL Workflow service
    boolean isNorvoraWorkflow = false;

    // Only a String equal to "true", ignoring case, enables the rewrite. A missing or other value
    // leaves the WSDL as the superclass produced it. A non-String value throws ClassCastException
    // here, outside the AxisFault wrapping.
    Object norvoraWorkflowProperty = msgContext
      .getProperty(kNorvoraWorkflowPropertyName);

    // If we have something to report
    if (norvoraWorkflowProperty != null) {
      // Work out if we should be running
      isNorvoraWorkflow = Boolean.valueOf((String) norvoraWorkflowProperty);

    }

    // If this is a Norvora workflow
    if (isNorvoraWorkflow) {

      // Extract the wsdl
      Document wsdl = (Document) msgContext
        .getProperty(kWSDLMessageContextProperty);

      // Declared outside the try because later steps use them: node is the original port type,
      // portTypeName its name and importedNode the callback copy.
      String portTypeName = null;
      Node node = null;
      Element importedNode = null;
      // Only the first definitions and first portType elements are used. If either is missing, the
      // resulting exception is reported as an AxisFault.
      try {

        // Get definitions tag
        Element definitionsElement = (Element) wsdl
          .getElementsByTagNameNS(kWSDLNameSpace, kDefinitionsXMLElement)
          .item(0);

        // get the porttypes node
        node = definitionsElement
          .getElementsByTagNameNS(kWSDLNameSpace, kPortTypeXMLElement)
          .item(0);

        // get the name of the port type
        portTypeName = ((Element) node).getAttribute(kNameXMLAttribute);

        // Clone original port type
        Node clone = node.cloneNode(true);

        // Import the cloned node from the original document
        importedNode = (Element) wsdl.importNode(clone, true);

        // Name the clone after the original with the callback suffix
        importedNode
          .setAttribute(kNameXMLAttribute, portTypeName + kCompleteSuffix);

        // Callback node
        Comment comment = wsdl.createComment(
          "Implemented by the BPEL process");

        // add the comment node and port type new node
        wsdl.getDocumentElement().appendChild(comment);
        // The callback copy is appended after all existing content and still carries every
        // operation. The steps below take startProcess out of the copy and processCompleted out of
        // the original.
        wsdl.getDocumentElement().appendChild(importedNode);

      } catch (Exception e) {
        // Only the message is kept; the original exception type and stack trace are not passed on.
        throw new AxisFault(e.getMessage());
      }

      // Work out which operations have to be removed
      // This is done by finding all the operations on the porttypes node
      NodeList nodeList = importedNode
        .getElementsByTagNameNS(kWSDLNameSpace, kOperationXMLElement);
      // for each operation node
      for (int i = 0; i < nodeList.getLength(); i++) {

        // Current operation set the element element
        Element currentElement = (Element) nodeList.item(i);

        // see if node ends in StartProcess
        if (currentElement.getAttribute(kNameXMLAttribute)
          .endsWith(kStartProcessOperation)) {

          // remove the start process operation from the WSDL
          currentElement.getParentNode().removeChild(currentElement);

          // BPEL only requires the operation once
          // No need to check for other start message
          break;

        }// ends if
      } // ends for over nodes

      // Remove all children other than input tag
      // arrays cant grow, so use a list
      List<Node> nodesToRemove = new ArrayList<Node>();

      // Take the first remaining operation of the callback port type
      Element operationElement = (Element) importedNode
        .getElementsByTagNameNS(kWSDLNameSpace, kOperationXMLElement).item(0);

      // Get all the children of this op node
      nodeList = operationElement.getChildNodes();

      // Collect all element children other than 'input' elements
      for (int i = 0; i < nodeList.getLength(); i++) {

        // Text and comment children such as whitespace are skipped; only elements are checked.
        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
          // If its not an 'input' element
          if (!(nodeList.item(i).getLocalName().equals(kInputXMLElement))) {
            // Nodes are collected and removed afterwards because getChildNodes is live: removing
            // inside the loop would shift indexes and skip the next sibling. The operation loops
            // break right after their single removal for the same reason.
            nodesToRemove.add(nodeList.item(i));
          } // ends if not input node

        }// ends if element node
      }// ends for over children

      // Remove the collected children from the document
      for (Node nodeToRemove : nodesToRemove) {
        // Leaves the first remaining callback operation with only its input, making it one-way;
        // later operations keep all their children. The copy must still hold an operation once
        // startProcess is gone, or operationElement is null.
        nodeToRemove.getParentNode().removeChild(nodeToRemove);
      }// ends for over children

      // get the operations node off the porttypes node
      nodeList = ((Element) node)
        .getElementsByTagNameNS(kWSDLNameSpace, kOperationXMLElement);

      // for each operation node
      for (int i = 0; i < nodeList.getLength(); i++) {

        // set the current node element
        Element currentElement = (Element) nodeList.item(i);

        // see if node ends in Process Completed
        if (currentElement.getAttribute(kNameXMLAttribute)
          .endsWith(kProcessCompletedOperation)) {

          // remove the ProcessComplete element from the WSDL
          currentElement.getParentNode().removeChild(currentElement);

          // BPEL only requires the operation once
          // No need to check for other completed message
          break;
        }// ends if

      } // ends for over nodes

      // Create a comment for the partner link type
      Comment comment = wsdl.createComment("Partner link type");

      // append comment
      wsdl.getDocumentElement().appendChild(comment);

      // Create Partner Link Type
      Element partnerLinkElement = wsdl.createElementNS(kPartnerLinkNameSpace,
        kPartnerLinkTypeXMLElement);

      // Add the attributes of the partner link
      partnerLinkElement.setAttribute(kXMLNSXMLAttribute, kPartnerLinkNameSpace);

      // Partner Link has a name
      partnerLinkElement.setAttribute(kNameXMLAttribute, kNorvoraWorkflowPartnerLink);

      // append the partner link element wsdl
      wsdl.getDocumentElement().appendChild(partnerLinkElement);

      // norvora service
      // create itself as a role in the partner link
      Element norvoraRoleElement = wsdl.createElementNS(kPartnerLinkNameSpace,
        kRoleXMLElement);

      // set the name of the service
      norvoraRoleElement.setAttribute(kNameXMLAttribute, kNorvoraService);

      // append it to partner
      partnerLinkElement.appendChild(norvoraRoleElement);

      // norvora service
      Element norvoraPortTypeElement = wsdl.createElementNS(kPartnerLinkNameSpace,
        kPortTypeXMLElement);
      // tns1 is taken to be the prefix bound to the target namespace. Example: for port type
      // CaseService, the norvoraService role names tns1:CaseService and the partnerService role
      // names tns1:CaseServiceComplete.
      norvoraPortTypeElement.setAttribute(kNameXMLAttribute,
        kTargetNamespacePrefix + portTypeName);

      // appent it to itself
      norvoraRoleElement.appendChild(norvoraPortTypeElement);

      // partner service
      Element partnerRoleElement = wsdl.createElementNS(kPartnerLinkNameSpace,
        kRoleXMLElement);

      // set the name of the service
      partnerRoleElement.setAttribute(kNameXMLAttribute, kPartnerService);

      // append it to partnerlink type
      partnerLinkElement.appendChild(partnerRoleElement);

      // port type
      Element partnerPortTypeElement = wsdl.createElementNS(
        kPartnerLinkNameSpace, kPortTypeXMLElement);
      // Partner port type is the callback interface name
      partnerPortTypeElement.setAttribute(kNameXMLAttribute,
        kTargetNamespacePrefix + portTypeName + kCompleteSuffix);

      // append it to the partner role
      partnerRoleElement.appendChild(partnerPortTypeElement);

      /* Remove the processCompleted operation from the WSDL binding */
      try {

        // Find the definitions node
        Element definitionsElement = (Element) wsdl
          .getElementsByTagNameNS(kWSDLNameSpace, kDefinitionsXMLElement)
          .item(0);

        // Find the binding element
        Element bindingElement = (Element) definitionsElement
          .getElementsByTagNameNS(kWSDLNameSpace, kBindingXMLElement).item(0);

        // Get all operations in the binding
        NodeList operationElements = bindingElement
          .getElementsByTagNameNS(kWSDLNameSpace, kOperationXMLElement);

        // Search for the processCompleted operation
        for (int k = 0; k < operationElements.getLength(); k++) {

          // Get current operation
          Element currentElement = (Element) operationElements.item(k);

          // If the current operation is called 'processCompleted'
          if (currentElement.getAttribute(kNameXMLAttribute)
            .equals(kProcessCompletedOperation)) {

            // remove this node
            currentElement.getParentNode().removeChild(currentElement);

            // Only 1 operation matches this name so
            // break out of the loop.
            break;

          }
        }
      } catch (Exception e) {
        // Failures in the binding step, such as a WSDL with no binding element, are reduced to
        // their message. Only the first binding is searched, and there the name must equal
        // processCompleted exactly, unlike the suffix match on the port types.
        throw new AxisFault(e.getMessage());

      }
    }// ends if this is a workflow service
  }
}

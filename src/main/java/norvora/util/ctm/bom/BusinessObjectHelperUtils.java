package norvora.util.ctm.bom;

import norvora.util.collection.MultiValuedMap;
import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifierFactoryImpl;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.message.INFRASTRUCTURE;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that provides utility methods to the
 * implementer of a Business Object.
 *
 */
public final class BusinessObjectHelperUtils {

  private BusinessObjectHelperUtils() {

    // Prevent Instantiation
  }

  /**
   * Parses the Business Object XML Document for the relevant Business Object
   * Header and its child nodes Business Object Key and Business Object Type
   * with their values and constructs an object representation of
   * {@code BusinessObjectIdentifier}.
   *
   * @param businessObjectDocument
   *          The xml Document.
   *
   * @return businessObjectIdentifier Returns the constructed
   *         {@code BusinessObjectIdentifier} object.
   *
   */
  public static BusinessObjectIdentifier parseBusinessObjectIdentifier(
    Document businessObjectDocument) {

    BusinessObjectIdentifier businessObjectIdentifier = null;

    NodeList businessObjectContentNodeList =
      businessObjectDocument.getChildNodes();

    // Proceeds only when the document has exactly one child node, the root element. A top-level
    // comment, doctype or processing instruction raises the count, and the method then returns
    // null.
    if (businessObjectContentNodeList.getLength() == 1) {
      NodeList businessObjectNodeList =
        businessObjectContentNodeList.item(0).getChildNodes();

      // Only the root's direct children are scanned. The first element named BusinessObjectHeader
      // is used and any later one is ignored. Null is returned when none is found.
      for (int i = 0; i < businessObjectNodeList.getLength(); i++) {
        Node businessObjectHeader = businessObjectNodeList.item(i);

        if (businessObjectHeader.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        } else {
          String nodeName = businessObjectHeader.getNodeName();

          if (BOMConstants.kBusinessObjectHeader.equals(nodeName)) {

            businessObjectIdentifier =
              parseBusinessObjectIdentifier(businessObjectHeader);
            break;
          }
        }
      }
    }

    return businessObjectIdentifier;

  }

  /**
   * Constructs an object representation of {@code BusinessObjectIdentifier}
   * for the Business Object header by parsing its child nodes Business Object
   * Key and Business Object Type with their values. Only the first element
   * child of the header is parsed.
   *
   * @param businessObjectHeader
   *          The business object header
   *
   * @return businessObjectIdentifier Returns the constructed
   *         {@code BusinessObjectIdentifier} object, or null if the header
   *         has no element child.
   *
   */
  private static BusinessObjectIdentifier parseBusinessObjectIdentifier(
    Node businessObjectHeader) {

    String businessObjectType = null;
    String businessObjectKey = null;

    NodeList businessObjectHeaderChildNodes =
      businessObjectHeader.getChildNodes();

    for (int nodeIndex = 0; nodeIndex < businessObjectHeaderChildNodes
      .getLength(); nodeIndex++) {

      Node businessObjectIdentifierHeader =
        businessObjectHeaderChildNodes.item(nodeIndex);

      // Only the first element child of the header is read, whatever its name; the method returns
      // from inside this loop.
      if (businessObjectIdentifierHeader.getNodeType() == Node.ELEMENT_NODE) {

        NodeList businessObjectIdentifierHeaderNodeList =
          businessObjectIdentifierHeader.getChildNodes();

        for (int index = 0; index < businessObjectIdentifierHeaderNodeList
          .getLength(); index++) {

          Node aNode = businessObjectIdentifierHeaderNodeList.item(index);

          if (aNode.getNodeType() == Node.ELEMENT_NODE) {

            String nodeName = aNode.getNodeName();

            // If a name repeats, the last occurrence wins. A missing key or type stays null and is
            // passed to the factory as null.
            if (nodeName.equals(BOMConstants.kBusinessObjectKey)) {
              businessObjectKey = aNode.getTextContent();
            } else if (nodeName.equals(BOMConstants.kBusinessObjectType)) {
              businessObjectType = aNode.getTextContent();
            }

          }
        }

        return BusinessObjectIdentifierFactoryImpl.get()
          .createBusinessObjectIdentifier(businessObjectType, businessObjectKey);
      }

    }

    // Reached only when the header has no element child.
    return null;

  }

  /**
   * Checks whether a method with {@code methodName} matching the
   * {@code methodParameters} exists for the passed {@code anyClassObject} object
   * of type {@code Class<?>}. If the method exists the same will be
   * returned without invoking the same.
   *
   * @param anyClassObject
   *          The class object.
   * @param methodName
   *          The method name.
   * @param methodParameters
   *          The method parameter types.
   *
   * @return The Method object if the method exists, otherwise null.
   *
   * @throws AppException
   *           If a SecurityException is thrown when invoking getMethod of
   *           the class object of type {@code Class<?>}
   *
   * @throws InformationalException
   *           Declared for callers; not thrown by this method.
   *
   */
  public static Method isMethodExists(Class<?> anyClassObject,
    String methodName, Class<?>[] methodParameters)
    throws AppException, InformationalException {

    Method method = null;

    try {
      // getMethod finds public methods only, including inherited ones, and the parameter types
      // must match exactly.
      method = anyClassObject.getMethod(methodName, methodParameters);
    } catch (SecurityException exception) {
      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    } catch (NoSuchMethodException exception) {
      // An absent method is not an error; callers treat null as the hook not being defined.
      return null;
    }

    return method;
  }

  /**
   * Converts the XML Document to a Map of entityName to Data Transfer
   * Objects mapping.
   *
   * @param boDocument
   *          The Business Object XML Document.
   *
   * @return A Map with entityName to Data Transfer Objects mapping derived
   *         from the passed XML Document.
   *
   * @throws AppException
   *           If any non informational exception is thrown when converting
   *           the XML Document to a Map.
   *
   * @throws InformationalException
   *           If any informational exception is thrown when converting the XML
   *           Document to a Map.
   */
  public static MultiValuedMap<String, Object> convertDocumentToDtlsMultiMap(
    Document boDocument) throws AppException, InformationalException {

    Map<String, LinkedHashSet<Object>> entityNameWithDtlsMap =
      convertDocumentToDtlsMap(boDocument);

    return new MultiValuedMap<String, Object>(entityNameWithDtlsMap);

  }

  /**
   * Converts the XML Document to a Map of entityName to LinkedHashSet of Data
   * Transfer Objects mapping.
   *
   * @param boDocument
   *          The Business Object XML Document.
   *
   * @return A Map with entityName to LinkedHashSet of Data Transfer Objects
   *         mapping derived from the passed XML Document.
   *
   * @throws AppException
   *           If any non informational exception is thrown when converting
   *           the XML Document to a Map.
   *
   * @throws InformationalException
   *           If any informational exception is thrown when converting the XML
   *           Document to a Map.
   */
  public static Map<String, LinkedHashSet<Object>> convertDocumentToDtlsMap(
    Document boDocument) throws AppException, InformationalException {

    // Converts all Entity Dtls Objects into a Linked Hash Map;
    Map<String, LinkedHashSet<Object>> entityNameWithDtlsMap =
      new LinkedHashMap<String, LinkedHashSet<Object>>();

    // Converts the document to NodeList where each Node is an Entity object
    NodeList entityNodeList =
      boDocument.getElementsByTagName(BOMConstants.kEntity);

    // Iterates through each entity node from document.
    for (int index = 0; index < entityNodeList.getLength(); index++) {

      // getElementsByTagName returns every Entity element in the document in document order, at
      // any depth, so nested Entity elements are converted too.
      Node entityNode = entityNodeList.item(index);

      // Converts each entity node to element to get entity name
      Element entityElement = (Element) entityNodeList.item(index);

      // Gets the class type
      String className =
        entityElement.getAttribute(BOMConstants.kAttributeClassName);

      // Checks if class type is already present in the Map for key value as
      // entity name
      if (entityNameWithDtlsMap.containsKey(className)) {
        // If the entityName key exits in the Map retrieves the value for the
        // key.

        LinkedHashSet<Object> newSet = toDtlsObjectSet(entityNode, className);
        // Entities sharing a classname attribute merge into one set. The map keeps the order in
        // which each name was first seen, and the set drops Data Transfer Objects that are equal
        // by their class's equals.
        LinkedHashSet<Object> existingObjectSet =
          entityNameWithDtlsMap.get(className);
        existingObjectSet.addAll(newSet);

        entityNameWithDtlsMap.put(className, existingObjectSet);
      } else {
        LinkedHashSet<Object> newSet = toDtlsObjectSet(entityNode, className);

        // If the entityName key is not present in the map puts the value for
        // the key
        entityNameWithDtlsMap.put(className, newSet);
      }

    }

    return entityNameWithDtlsMap;

  }

  /**
   * Converts the Node object to Set of Data Transfer Objects.
   *
   * @param entityNode
   *          The Node object.
   * @param className
   *          The class name.- {@code examples.dtls.BusinessObjectHeader}
   *
   * @return A Set of Data Transfer Objects
   *
   * @throws AppException
   *           If any non informational exception is thrown when converting
   *           the Node to Set of Data Transfer Objects.
   *
   * @throws InformationalException
   *           If any informational exception is thrown when converting
   *           the Node to Set of Data Transfer Objects.
   */
  private static LinkedHashSet<Object> toDtlsObjectSet(Node entityNode,
    String className) throws AppException, InformationalException {

    // A Linked Hash Set to hold the Data Transfer Objects
    LinkedHashSet<Object> entityDtlsObject = new LinkedHashSet<Object>();

    // Get each row from entity node, iterate through it to get column details
    // which would be used to construct Data Transfer Objects.
    NodeList nodeRowList = entityNode.getChildNodes();

    for (int rowIndex = 0; rowIndex < nodeRowList.getLength(); rowIndex++) {

      Node nodeRow = nodeRowList.item(rowIndex);

      // Each element child of an Entity is one row; text nodes such as indentation whitespace are
      // skipped.
      if (nodeRow.getNodeType() == Node.ELEMENT_NODE) {
        // Get each column from row Node
        NodeList nodeColumnList = nodeRow.getChildNodes();

        Object dtlsObject = createDtlsObject(nodeColumnList, className);

        // No object is created when the Dtls class cannot be found.
        if (dtlsObject != null) {
          entityDtlsObject.add(dtlsObject);
        }
      }

    }

    return entityDtlsObject;

  }

  /**
   * Constructs an instance for Data Transfer Objects.
   *
   * @param nodeColumnList
   *          The Node Column List.
   * @param className
   *          The class name.- {@code examples.dtls.AnyExample}
   *
   * @return dtlsObject Returns the instance of the Data Transfer Object, or
   *         null if the Data Transfer Object class cannot be found.
   * @throws AppException
   *           If AppException is thrown when constructing an
   *           instance for the Data Transfer Object.
   *
   * @throws InformationalException
   *           If InformationalException is thrown when constructing an
   *           instance for the Data Transfer Object.
   */
  private static Object createDtlsObject(NodeList nodeColumnList,
    String className) throws AppException, InformationalException {

    // Derives Entity Dtls Class from Entity Name
    String entityDtlsClassName =
      BusinessObjectHelper.deriveEntityDtlsClassName(className);

    Object entityDtlsObject = null;

    // The Data Transfer Object class needs an accessible no-argument constructor, or newInstance
    // fails and an AppException is thrown below.
    try {
      // Creates a NEW Dtls instance
      entityDtlsObject = Class.forName(entityDtlsClassName).newInstance();

      // Iterate through the nodeList, getting individual column values to
      // set the corresponding column in DTLS class
      for (int columnIndex = 0; columnIndex < nodeColumnList.getLength(); columnIndex++) {

        Node nodeColumn = nodeColumnList.item(columnIndex);

        if (nodeColumn.getNodeType() == Node.ELEMENT_NODE) {

          Element column = (Element) nodeColumnList.item(columnIndex);

          // The name attribute must equal a field declared directly on the Data Transfer Object
          // class; otherwise updateFieldValue throws.
          String fieldName = column.getAttribute(BOMConstants.kAttributeName);
          // getTextContent joins all descendant text, so the whole column text is passed on as a
          // String. How it is stored into the field's type is left to setField.
          String fieldValue = column.getTextContent().toString();

          updateFieldValue(entityDtlsObject, fieldName, fieldValue);

        }

      }

    } catch (ClassNotFoundException exception) {

      // Class.forName failed before any object was created, so this returns null. The caller then
      // skips the row instead of failing the whole document.
      return entityDtlsObject;

    } catch (IllegalAccessException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);

    } catch (InstantiationException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    }

    return entityDtlsObject;

  }

  /**
   * Sets the value of a field for the passed object. The field is identified
   * using the {@code fieldName}.
   *
   * @param object
   *          The object whose field value is to be set.
   * @param fieldName
   *          The fieldName.
   * @param fieldValue
   *          The fieldValue.
   *
   * @throws AppException
   *           If SecurityException, IllegalAccessException or
   *           NoSuchFieldException occurs when setting the field value of
   *           the passed object, then an {@code AppException} is thrown.
   *
   * @throws InformationalException
   *           If the setField method of the {@code BusinessObjectHelper}
   *           class throws an {@code InformationalException}.
   */
  public static void updateFieldValue(Object object, String fieldName,
    Object fieldValue) throws AppException, InformationalException {

    try {

      // getDeclaredField sees only fields declared on the object's own class, not inherited ones.
      // A new BusinessObjectHelper is created for every call.
      new BusinessObjectHelper().setField(
        object.getClass().getDeclaredField(fieldName), object, fieldValue);

    } catch (SecurityException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    } catch (IllegalAccessException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    } catch (NoSuchFieldException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    }

  }

  /**
   * Returns the instance of the Class from the passed class name.
   *
   * @param className
   *          The class name.
   *
   * @return classObject Returns the instance of the class corresponding to the
   *         passed className.
   *
   * @throws AppException
   *           If any exception occurs when forming an instance of the class
   *           corresponding to the passed className.
   */
  public static Class<?> asClassObject(String className) throws AppException {

    Class<?> classObject = null;

    try {
      // Unlike createDtlsObject, a missing class here is an error, not a null result.
      classObject = Class.forName(className);
    } catch (ClassNotFoundException exception) {
      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    }

    return classObject;
  }

  /**
   * Returns the Properties (Fields) for the {@code dtlsClassObject} object
   * of type {@code Class<?>}
   *
   * @param dtlsClassObject
   *          The Data Transfer Object class object.
   *          - {@code examples.dtls.BusinessObjectHeader}
   *
   * @return The properties (fields) that are enclosed
   *         inside the dtls object.
   *
   */
  public static String[] getAllProperties(Class<?> dtlsClassObject) {

    return getAllPublicAndNonStaticFields(dtlsClassObject);

  }

  /**
   * Returns the Public and Non Static Fields.
   *
   * @param classObject
   *          The class object.
   *
   * @return The Properties (Fields).
   */
  public static String[] getAllPublicAndNonStaticFields(Class<?> classObject) {

    // A Linked Hash Set to hold the Fields
    Set<String> fields = new LinkedHashSet<String>();
    // Gets all declared fields for the passed object
    Field[] allFields = classObject.getDeclaredFields();

    // getDeclaredFields excludes inherited fields and returns them in no particular order; the set
    // keeps whatever order it gives. A class with no public instance fields yields an empty array.
    if (allFields != null && allFields.length > 0) {

      for (Field aField : allFields) {

        int fieldModifiers = aField.getModifiers();

        if (Modifier.isPublic(fieldModifiers)) {

          if (!Modifier.isStatic(fieldModifiers)) {
            // Adds the field name to the fields' set.
            fields.add(aField.getName());
          }
        }
      }
    }

    // Copy all properties
    return fields.toArray(new String[fields.size()]);
  }

  /**
   * Returns the value of the field for the passed {@code object}.
   * The field is identified using {@code fieldName}.
   *
   * @param object
   *          The object.
   * @param fieldName
   *          The field name.
   *
   * @return - object Returns the field value of the {@code fieldName}.
   *
   * @throws InformationalException
   *           Declared for callers; not thrown by this method.
   *
   * @throws AppException
   *           If any exception occurs when retrieving the field named
   *           {@code fieldName} or reading its value, then an
   *           {@code AppException} is thrown.
   *
   */
  public static Object getFieldValueAsObject(Object object, String fieldName)
    throws InformationalException, AppException {

    Field fieldObject = null;

    try {

      // Declared fields only. A non-public field fails with IllegalAccessException below, because
      // accessibility is not changed here.
      fieldObject = object.getClass().getDeclaredField(fieldName);

    } catch (SecurityException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    } catch (NoSuchFieldException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    }

    try {

      // A primitive field comes back boxed, for example an int 5 as Integer 5, so callers compare
      // values with equals.
      return fieldObject.get(object);

    } catch (IllegalArgumentException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    } catch (IllegalAccessException exception) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, exception);
    }
  }

}

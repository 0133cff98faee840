package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.ByteArrayUtil;
import norvora.util.type.Blob;
import norvora.util.type.DateTime;
import norvora.util.type.Money;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * The Context Transferability Model Helper class.
 *
 * This helper class contains methods to construct and parse the Context
 * Transferability Model.
 *
 */
public class BusinessObjectHelper {

  /**
   * Int field type
   */
  public static final String kInteger = "int";
  /**
   * Double field type
   */
  public static final String kDouble = "double";

  /**
   * Float field type
   */
  public static final String kFloat = "float";

  /**
   * Boolean field type
   */
  public static final String kBoolean = "boolean";

  /**
   * Short field type
   */
  public static final String kShort = "short";

  /**
   * Byte field type
   */
  public static final String kByte = "byte";

  /**
   * Date field type
   */
  public static final String kDate = "norvora.util.type.Date";

  /**
   * DateTime field type
   */
  public static final String kDateTime = "norvora.util.type.DateTime";

  /**
   * Money field type
   */
  public static final String kMoney = "norvora.util.type.Money";

  /**
   * Blob field type
   */
  public static final String kBlob = "norvora.util.type.Blob";

  /**
   * Business object primary key set method
   */
  public static final String kBOMethodForPrimaryKey = "setPrimaryKey";

  /**
   * Name of the method called after upsert in a BO
   */
  public static final String kPostUpsertMethodNameInBOM =
    "deleteChildEntities";

  private static final String kInterfaceString = ".intf";

  private static final String kStructString = ".struct";

  private static final String kDtlsString = "Dtls";

  private static final String kBOMethodForUpsertEntity = "upsertEntity";

  private static final String kDateTimeFormat = "yyyyMMdd'T'HHmmss";

  private static final String kDateFormat = "yyyyMMdd";

  // keys of the shared data map passed to the BO during upsert
  private static final String kBOHelperIsFirstEntityCall =
    "kBOHelperIsFirstEntityCall";

  private static final String kBOHelperIsLastEntityCall =
    "kBOHelperIsLastEntityCall";

  private static final String kCurrentEntityName = "kCurrentEntityName";

  private static final String kCurrentEntityClassName =
    "kCurrentEntityClassName";

  private static final String kCurrentEntityDtlsObject =
    "kCurrentEntityDtlsObject";

  /**
   * Name of the entity for rule set information
   */
  public static final String kRuleSetInformationEntityName =
    "RuleSetInformation";

  /**
   * Name of the class for rule set information
   */
  public static final String kRuleSetStructClassName =
    "norvora.util.internal.rules.struct.RuleSetInformationDtls";

  /**
   * Name of the column in XSLTemplateInst entity
   * that holds the Definition data
   */
  public static final String kXMLDefinitionColumnName = "definition";

  /**
   * Name of the entity XSLTemplateInst for XML Definition
   */
  public static final String kXSLTemplateinstTableName = "XSLTemplateInst";

  /**
   * Name of the column in XSLTemplateInst entity
   * that holds the Document data
   */
  public static final String kXMLDocumentColumnName = "document";

  /**
   * XML header tag string
   */
  public static final String kXMLDocumentHeader =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  /**
   * Long field type
   */
  public static final String kLong = "long";

  /**
   * This method is used to construct the XML Representation of the Entity
   * passed in.
   *
   * @param entityDtlsObjList - List of EntityDtls objects
   * @param entityName - Name of the entity for which details are to be fetched
   * @param qualifiedClassName - Fully qualified name of the class which has
   *          structure of the Entity
   * @param document - XML Document
   * @return Element object containing the entity's XML representation
   * @throws AppException
   * @throws InformationalException
   */
  public Element
    constructEntityXML(final List<?> entityDtlsObjList, final String entityName,
      final String qualifiedClassName, final Document document)
      throws AppException, InformationalException {

    Object dtlsObject = null;
    Field[] attributes = null;
    Element column = null;
    final Iterator<?> iterator = entityDtlsObjList.iterator();
    // create the root element
    final Element entity = document.createElement("Entity");
    // upsertDocument reads classname and name back to find the Dtls class and the entity name.
    entity.setAttribute("classname", qualifiedClassName);
    entity.setAttribute("name", entityName);

    // iterate through the list
    while (iterator.hasNext()) {
      dtlsObject = iterator.next();
      final Class<?> dtlsClass = dtlsObject.getClass();

      // create the row Element for wrapping cols
      final Element row = document.createElement("Row");
      try {
        // getFields returns only public fields, inherited ones included, so non-public fields are
        // never written.
        attributes = dtlsClass.getFields();
      } catch (final SecurityException se) {

        final AppException ex = new AppException(
          INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, se);
        ex.arg(dtlsClass.getName());
        throw ex;
      }

      for (final Field attribute : attributes) {

        Object attributeValue = null;
        column = document.createElement("Column");

        // set the attribute name
        column.setAttribute("name", attribute.getName());
        try {
          // get the attribute value. In case of DateTime and Date,
          // return the String representation.
          // Else return the original object itself.
          attributeValue = processAttribute(attribute, dtlsObject);

        } catch (final IllegalArgumentException e) {

          final AppException ex =
            new AppException(INFRASTRUCTURE.ID_BOMHELPER_METHOD_ERROR, e);
          ex.arg("processAttribute");
          ex.arg(dtlsClass.getName());
          throw ex;
        }

        // In case it is Rule Definition & XML Definition/document,
        // then encode it before adding to the XML document
        if (attribute.getName().equals(kXMLDefinitionColumnName)
          || (kXSLTemplateinstTableName.equals(entityName)
            && attribute.getName().equals(kXMLDocumentColumnName))) {
          // These columns are written as Base64 of their UTF-8 bytes. upsertDocument decodes them
          // under the same condition, so the two must change together.
          final String attributeBody = attributeValue.toString();
          byte[] attributeBodyInBytes = null;
          try {
            attributeBodyInBytes = attributeBody.getBytes("UTF-8");
          } catch (final UnsupportedEncodingException e) {
            final AppException exc =
              new AppException(INFRASTRUCTURE.RUN_ID_UNSUPPORTED_ENCODING, e);
            exc.arg("UTF-8");
            throw exc;
          }

          final String encodedAttributeBody = ByteArrayUtil
            .byteArrayToBase64EncodedString(attributeBodyInBytes);

          column.appendChild(document.createTextNode(encodedAttributeBody));
        } else {

          // if the attribute value is a Blob,
          // encode it before adding to the XML document
          if (attributeValue instanceof Blob) {

            // Blob bytes are written as Base64, and setField's BLOB case decodes them back.
            final String encodedAttributeValue = ByteArrayUtil
              .byteArrayToBase64EncodedString(((Blob) attributeValue)
                .copyBytes());

            column
              .appendChild(document.createTextNode(encodedAttributeValue));
          } else {

            // Every public field must be non-null here, since toString is called on its value.
            // Date and DateTime values have already been turned into text.
            column
              .appendChild(document.createTextNode(attributeValue.toString()));
          }
        }

        row.appendChild(column);

      }
      entity.appendChild(row);
    }
    return entity;
  }

  /**
   * This method constructs the Business Object XML which contains
   * BusinessObjectHeader & entity information.
   *
   * Children elements and entities for Business Object are populated and
   * returned.
   *
   * @param document The Document object
   * @param boIdentifier BusinessObjectIdentifier object that contains Business
   *          object key and type
   * @param dependencyHeader List of element containing the dependency XML
   * @param auditHeader audit header of the BO
   * @param body body element
   * @return The Document object with populated values
   * @throws AppException
   * @throws InformationalException
   */
  public Document
    constructBusinessObjectXML(final Document document,
      final BusinessObjectIdentifier boIdentifier,
      final List<Element> dependencyHeader, final Element auditHeader,
      final Element body)
      throws AppException, InformationalException {

    // business Object root element
    final Element businessObject = document.createElement("BusinessObject");

    // business Object Header element
    final Element businessObjectHeader =
      document.createElement("BusinessObjectHeader");

    // BusinessObjectIdentifierHeader
    final Element boIdentifierHeader =
      document.createElement("BusinessObjectIdentifierHeader");

    // Business Object Key
    final Element boKeyHeader = document.createElement("BusinessObjectKey");
    // The key and type are written through toString, so both must be non-null.
    boKeyHeader.appendChild(
      document.createTextNode(boIdentifier.getBusinessObjectKey().toString()));

    // Business Object Type
    final Element boTypeHeader = document.createElement("BusinessObjectType");
    boTypeHeader.appendChild(
      document.createTextNode(boIdentifier.getBusinessObjectType().toString()));

    // append children to Business Object Identifier header
    boIdentifierHeader.appendChild(boKeyHeader);
    boIdentifierHeader.appendChild(boTypeHeader);

    // Business object Dependency Header
    final Element boDependencyHeader =
      document.createElement("BusinessObjectDependencyHeader");

    final Element boAuditHeader =
      document.createElement("BusinessObjectAuditHeader");

    // Append children to Business Object Header
    businessObjectHeader.appendChild(boIdentifierHeader);

    // BO Dependencies has 0 or Many such nodes
    if ((dependencyHeader == null) || dependencyHeader.isEmpty()) {
      // With no dependencies, an empty placeholder keeps the header shape the same. Supplied
      // elements are appended directly, not inside the placeholder, and must belong to this
      // document.
      businessObjectHeader.appendChild(boDependencyHeader);
    } else {
      for (final Element element : dependencyHeader) {
        businessObjectHeader.appendChild(element);
      }
    }

    // Add Audit information if BO has audit information
    if (auditHeader == null) {
      // Likewise, an empty audit header stands in when none is given.
      businessObjectHeader.appendChild(boAuditHeader);
    } else {
      businessObjectHeader.appendChild(auditHeader);
    }

    businessObject.appendChild(businessObjectHeader);

    // Populate body
    businessObject.appendChild(body);

    // A Document holds only one root element, so this fails if document already has one.
    document.appendChild(businessObject);

    return document;

  }

  /**
   * This method is used to process an attribute and return Object equivalent of
   * the attribute.
   *
   * @param attribute - Attribute that has to be processed
   * @param entityObject - The entity object containing the attribute
   * @return Object The attribute object value
   * @throws AppException
   */
  protected Object processAttribute(final Field attribute,
    final Object entityObject) throws AppException {

    Object attributeValue = null;
    final String attributeType = attribute.getType().getCanonicalName();

    try {

      // IllegalArgumentException arises when entityObject is not an instance of the field's
      // declaring class.
      attributeValue = attribute.get(entityObject);
      // For DateTime types, we convert the object to a
      // String representation for writing into the XML

      if (attributeType.equals(kDateTime)) {

        // DateTime is written as eight date digits, a literal T and six time digits, formatted in
        // the JVM default time zone. A null DateTime field fails here.
        final DateTime dateTime = (DateTime) attributeValue;
        final DateFormat formatter = new SimpleDateFormat(kDateTimeFormat);
        attributeValue = formatter.format(new Date(dateTime.asLong()));

      } else if (attributeType.equals(kDate)) {

        final norvora.util.type.Date date =
          (norvora.util.type.Date) attributeValue;
        // Date keeps only the eight date digits.
        final DateFormat formatter = new SimpleDateFormat(kDateFormat);
        attributeValue = formatter.format(new Date(date.asLong()));

      } else {

        attributeValue = attribute.get(entityObject);

      }

    } catch (final IllegalArgumentException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_INVALID_CLASS, e);
      ex.arg(entityObject.getClass().getName());
      throw ex;
    } catch (final IllegalAccessException iae) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS,
        iae);
      ex.arg(attribute.getName());
      throw ex;

    }
    return attributeValue;
  }

  /**
   * This method upserts the entity records in the document
   *
   * @param document - The XML Document
   * @param obj The upsert object
   * @throws AppException If an error occurs
   * @throws InformationalException If an error occurs
   */
  public void
    upsertDocument(final Document document, final Object obj)
      throws AppException, InformationalException {

    final Map<String, Object> sharedDataMap = new HashMap<String, Object>();

    // Store the columns values
    final HashMap<String, String> storeColumn = new HashMap<>();
    // get the root elements
    final NodeList entityList = document.getElementsByTagName("Entity");

    // This equals entityList.getLength() and is used to recognise the last entity.
    final int noOfEntities =
      document.getElementsByTagName("Entity").getLength();
    int currentEntityIndex = 0;

    // getElementsByTagName finds Entity elements at any depth, in document order. The entity index
    // advances once per Entity.
    for (int index = 0; index < entityList.getLength(); index++) {

      final Node nodeElement = entityList.item(index);
      final Element element = (Element) entityList.item(index);
      final String className = element.getAttribute("classname");
      final String entityName = element.getAttribute("name");

      final NodeList nodeRowList = nodeElement.getChildNodes();

      for (int j = 0; j < nodeRowList.getLength(); j++) {
        Node nodeRow = nodeRowList.item(j);

        // Only element children count as Rows and Columns, so whitespace text between tags is
        // skipped.
        if (nodeRow.getNodeType() == Node.ELEMENT_NODE) {

          final NodeList nodeColumnList = nodeRow.getChildNodes();

          for (int k = 0; k < nodeColumnList.getLength(); k++) {

            Node nodeColumn = nodeColumnList.item(k);

            if (nodeColumn.getNodeType() == Node.ELEMENT_NODE) {

              final Element column = (Element) nodeColumnList.item(k);
              final String columnName = column.getAttribute("name");
              final String value = column.getTextContent().toString();

              // This condition must match the one in constructEntityXML. The definition column of
              // any entity, and the document column only in XSLTemplateInst, hold Base64 of UTF-8
              // text and are decoded here. Other columns, Blob columns included, keep their raw
              // text and are converted in setField.
              if (columnName.equals(kXMLDefinitionColumnName)
                || (kXSLTemplateinstTableName.equals(entityName)
                  && columnName.equals(kXMLDocumentColumnName))) {

                final byte[] encodedStringInBytes = ByteArrayUtil
                  .base64EncodedStringToByteArray(value);
                String decodedStringValue = null;
                try {
                  decodedStringValue =
                    new String(encodedStringInBytes, "UTF-8");
                } catch (final UnsupportedEncodingException e) {
                  final AppException exc =
                    new AppException(INFRASTRUCTURE.RUN_ID_UNSUPPORTED_ENCODING,
                      e);
                  exc.arg("UTF-8");
                  throw exc;
                }

                storeColumn.put(columnName, decodedStringValue);
              } else {

                storeColumn.put(columnName, column.getTextContent());
              }
            }
          }
          // Upsert the collected columns into the Entity
          updateSharedDataMap(currentEntityIndex, noOfEntities, sharedDataMap);

          sharedDataMap.put(kCurrentEntityName, entityName);
          sharedDataMap.put(kCurrentEntityClassName, className);

          // upsertObject clears storeColumn once the row is upserted. Each row therefore starts
          // with no columns left from the previous row.
          upsertObject(storeColumn, className, entityName, obj, sharedDataMap);
        }

      }
      currentEntityIndex++;
    }

    final BusinessObjectIdentifier boIdentifier =
      BusinessObjectHelperUtils.parseBusinessObjectIdentifier(document);

    // This runs once, after every row of every entity. obj must implement ReadAndUpsertBOM, or
    // this cast fails after all upserts have already been done.
    new BOMPostUpsertMethodInvoker().invoke((ReadAndUpsertBOM) obj,
      boIdentifier, document);
  }

  /**
   * This method updates the shared data map to be passed to the postUpsert
   * processing
   *
   * @param currentEntityIndex index of current entity being processed
   * @param noOfEntities total number of entities processed
   * @param sharedDataMap Map containing shared data for entity specific upsert
   *          and post upsert processing
   */
  protected void updateSharedDataMap(final int currentEntityIndex,
    final int noOfEntities, final Map<String, Object> sharedDataMap) {

    // Example with three entities: index 0 gives first=true and last=false, index 1 gives both
    // false, and index 2 gives last=true and first=false. With one entity, index 0 equals
    // noOfEntities - 1, so both flags are true.
    if (currentEntityIndex == 0) {

      sharedDataMap.put(kBOHelperIsFirstEntityCall, Boolean.TRUE);
      sharedDataMap.put(kBOHelperIsLastEntityCall,
        Boolean.valueOf(currentEntityIndex == noOfEntities - 1));

    } else if (currentEntityIndex == noOfEntities - 1) {

      sharedDataMap.put(kBOHelperIsLastEntityCall, Boolean.TRUE);
      sharedDataMap.put(kBOHelperIsFirstEntityCall, Boolean.FALSE);

    } else {

      sharedDataMap.put(kBOHelperIsLastEntityCall, Boolean.FALSE);
      sharedDataMap.put(kBOHelperIsFirstEntityCall, Boolean.FALSE);

    }
  }

  /**
   * This method is used to upsert the entity into the database.
   *
   * @param columnMap - Map with values of all columns that are to be persisted
   * @param className - parent class name
   * @param entityName - The name of the entity for upsert
   * @param boObj - The parent Business object that has method for upsert
   * @throws AppException
   * @throws InformationalException
   */
  protected void
    upsertObject(final HashMap<?, ?> columnMap, final String className,
      final String entityName, final Object boObj)
      throws AppException, InformationalException {

    upsertObject(columnMap, className, entityName, boObj, null);
  }

  /**
   * This method is used to upsert the entity into the database, passing the
   * shared data map on to the business object.
   *
   * @param columnMap - Map with values of all columns that are to be persisted
   * @param className - parent class name
   * @param entityName - The name of the entity for upsert
   * @param boObj - The parent Business object that has method for upsert
   * @param sharedDataMap Map containing shared data for entity specific upsert
   *          and post upsert processing
   * @throws AppException
   * @throws InformationalException
   */
  protected void
    upsertObject(final HashMap<?, ?> columnMap, final String className,
      final String entityName, final Object boObj,
      final Map<String, Object> sharedDataMap)
      throws AppException, InformationalException {

    Object key = null;
    Object value = null;
    Iterator<?> iterator = null;
    Object reflectionObj = null;
    String dtlsName = null;
    // RuleSetInformationDtls class for RuleSetInformation entity
    if (entityName.equals(kRuleSetInformationEntityName)) {
      // RuleSetInformation always maps to this fixed class, whatever classname the XML carries.
      dtlsName = kRuleSetStructClassName;
    } else {
      // Example: "norvora.core.intf.Person" becomes "norvora.core.struct.PersonDtls".
      dtlsName =
        className.replaceAll(kInterfaceString, kStructString)
          + kDtlsString;
    }
    Class<?> classObject = null;

    try {
      classObject = Class.forName(dtlsName);
    } catch (final ClassNotFoundException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_DTLS_CLASS_NOT_FOUND, e);
      ex.arg(dtlsName);
      throw ex;
    }

    // Create an object of the class
    reflectionObj =
      createEntityDtlsClassObject(classObject);

    iterator = columnMap.entrySet().iterator();

    Object boObject = null;
    // A new BO instance is made for every row, from the class of boObj. boObj itself is used only
    // for its class.
    boObject = createBOObject(boObj);

    while (iterator.hasNext()) {

      final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
      key = entry.getKey();
      value = entry.getValue();

      Field field = null;

      // Get the field definition
      try {

        // A column without a matching public field is left out of the Dtls object and does not
        // stop the upsert.
        field = classObject.getField((String) key);

      } catch (final SecurityException e) {
        final AppException ex = new AppException(
          INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, e);
        ex.arg(classObject.getName());
        throw ex;

      } catch (final NoSuchFieldException e) {
        // the column has no matching field on the Dtls class
      }

      // Set this field in the Dtls class
      try {

        if (field != null) {
          setField(field, reflectionObj, value);
        }

      } catch (final IllegalAccessException e) {

        final AppException ex = new AppException(
          INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, e);
        ex.arg(classObject.getName());
        throw ex;
      }

      // setPrimaryKey is offered every column, including columns with no matching Dtls field, and
      // this happens before upsertEntity runs for the row. HashMap iteration order is unspecified,
      // so the BO cannot rely on the order in which columns arrive.
      invokePrimaryKey(key, value, entityName, boObject, sharedDataMap);
    }

    // reset the hashMap
    columnMap.clear();

    // invoke the upsertEntity method and upsert the data
    // into the required entity
    invokeUpsertEntity(entityName, reflectionObj, boObject, sharedDataMap);
  }

  /**
   * This method is used to instantiate a Dtls entity object using
   * reflection
   *
   * @param classObj The Dtls class
   *
   * @return Object The created object reference
   * @throws AppException If an error occurs
   * @throws InformationalException If an error occurs
   */
  protected Object createEntityDtlsClassObject(final Class<?> classObj)
    throws AppException,
      InformationalException {

    Constructor<?> constructorObj = null;
    Object reflectionObj = null;

    try {

      // getConstructor finds only a public no-argument constructor. Without one, the class is
      // reported as lacking the method.
      constructorObj = classObj.getConstructor();

    } catch (final SecurityException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, e);
      ex.arg(classObj.getName());
      throw ex;

    } catch (final NoSuchMethodException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_METHOD_DOES_NOT_EXIST, e);
      ex.arg(classObj.getName());
      throw ex;
    }

    // create an object of the class
    try {

      reflectionObj = constructorObj.newInstance();

    } catch (final IllegalArgumentException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_INVALID_CLASS, e);
      ex.arg(classObj.getName());
      throw ex;

    } catch (final InstantiationException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_CONSTRUCTOR_CANNOT_BE_INSTANTIATED, e);
      ex.arg(constructorObj.getName());
      ex.arg(classObj.getName());
      throw ex;

    } catch (final IllegalAccessException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, e);
      ex.arg(classObj.getName());
      throw ex;

    } catch (final InvocationTargetException e) {

      final AppException ex =
        new AppException(INFRASTRUCTURE.ID_BOMHELPER_METHOD_ERROR, e);
      ex.arg(constructorObj.getName());
      ex.arg(classObj.getName());
      throw ex;
    }

    return reflectionObj;
  }

  /**
   * This method calls the upsertEntity method.
   *
   * @param entityName The entity name.
   * @param reflectionObj An object reference
   * @param boObject A business object.
   * @throws AppException If an error occurs
   * @throws InformationalException If an error occurs
   */
  public void invokeUpsertEntity(final String entityName,
    final Object reflectionObj, final Object boObject)
    throws AppException,
      InformationalException {

    invokeUpsertEntity(entityName, reflectionObj, boObject, null);
  }

  /**
   * This method calls the upsertEntity method.
   *
   * @param entityName The entity name.
   * @param reflectionObj An object reference
   * @param boObject A business object.
   * @param sharedDataMap Map containing shared data for entity specific upsert
   *          and post upsert processing
   * @throws AppException If an error occurs
   * @throws InformationalException If an error occurs
   */
  private void invokeUpsertEntity(final String entityName,
    final Object reflectionObj, final Object boObject,
    final Map<String, Object> sharedDataMap)
    throws AppException,
      InformationalException {

    // The Dtls object is stored before the call, so the BO can read the current row's object from
    // the map under kCurrentEntityDtlsObject.
    if (sharedDataMap != null) {
      sharedDataMap.put(kCurrentEntityDtlsObject, reflectionObj);
    }

    final List<Class<?>> methodParameterClassTypes = new ArrayList<>();
    methodParameterClassTypes.add(String.class);
    methodParameterClassTypes.add(Object.class);
    methodParameterClassTypes.add(Map.class);

    final List<Object> methodArguments = new ArrayList<>();
    methodArguments.add(entityName);
    methodArguments.add(reflectionObj);
    methodArguments.add(sharedDataMap);

    // upsertEntity(String, Object, Map) is preferred, with a fallback to (String, Object) when the
    // lookup returns null. Index 2 is removed from both lists so they stay aligned.
    if (BusinessObjectHelperUtils.isMethodExists(boObject.getClass(),
      kBOMethodForUpsertEntity,
      methodParameterClassTypes.toArray(new Class[0])) == null) {
      methodParameterClassTypes.remove(2);
      methodArguments.remove(2);
    }

    final Class<?>[] partypes =
      methodParameterClassTypes.toArray(new Class[0]);

    final Object[] arglist = methodArguments.toArray(new Object[0]);

    try {
      final Method upsertEntityMethod =
        boObject.getClass().getMethod(kBOMethodForUpsertEntity, partypes);

      upsertEntityMethod.invoke(boObject, arglist);

    } catch (final SecurityException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_INVALID_CLASS, e);
      ex.arg(boObject.getClass().getName());
      throw ex;

    } catch (final NoSuchMethodException e) {
      // the BO has no upsertEntity method, so nothing is upserted
    } catch (final IllegalAccessException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, e);
      ex.arg(boObject.getClass().getName());
      throw ex;

    } catch (final InvocationTargetException e) {
      // An AppException thrown by the BO is rethrown as it is
      if (e.getTargetException() instanceof AppException) {
        throw (AppException) e.getTargetException();
      } else {
        // Any other cause, including a runtime exception from the BO, is reported under the
        // method-does-not-exist message.
        final AppException ex = new AppException(
          INFRASTRUCTURE.ID_BOMHELPER_METHOD_DOES_NOT_EXIST, e);
        ex.arg(kBOMethodForUpsertEntity);
        ex.arg(boObject.getClass().getName());
        throw ex;
      }

    }
  }

  /**
   * This method is used to create a new instance of the class of the given
   * business object using reflection
   *
   * @param boObj - The business object whose class is instantiated
   * @return Object The created object reference
   * @throws AppException
   * @throws InformationalException
   */
  protected Object createBOObject(final Object boObj)
    throws AppException,
      InformationalException {

    Object boObject = null;

    final Class<?> boObjClass = boObj.getClass();

    try {
      // The BO class needs an accessible no-argument constructor.
      boObject = boObjClass.newInstance();

    } catch (final InstantiationException e) {

      final AppException ex =
        new AppException(INFRASTRUCTURE.ID_BOMHELPER_METHOD_ERROR, e);
      ex.arg("newInstance");
      ex.arg(boObjClass.getName());
      throw ex;

    } catch (final IllegalAccessException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, e);
      ex.arg(boObj.getClass().getName());
      throw ex;
    }

    return boObject;
  }

  /**
   * This method derives an entity dtls name from the class name and returns the
   * Dtls class name
   *
   * @param entityClassName Name of entity class
   * @return the name of the entity Dtls class
   */
  public static String deriveEntityDtlsClassName(final String entityClassName) {

    // This is the same mapping as in upsertObject, but without the RuleSetInformation case.
    return entityClassName
      .replaceAll(kInterfaceString, kStructString) + kDtlsString;
  }

  /**
   * This method invoke the primary key setting method in BO, for example
   * setPrimaryKey method in a BO
   *
   * @param key - The fieldname to be compared against
   * @param value - value of the field
   * @param boObject - The object for upsert
   * @param entityName - The name of the entity for upsert
   * @throws AppException
   * @throws InformationalException
   */
  protected void
    invokePrimaryKey(final Object key, final Object value,
      final String entityName, final Object boObject)
      throws AppException, InformationalException {

    invokePrimaryKey(key, value, entityName, boObject, null);
  }

  /**
   * This method invoke the primary key setting method in BO, for example
   * setPrimaryKey method in a BO
   *
   * @param key - The fieldname to be compared against
   * @param value - value of the field
   * @param boObject - The object for upsert
   * @param entityName - The name of the entity for upsert
   * @param sharedDataMap Map containing shared data for entity specific upsert
   *          and post upsert processing
   * @throws AppException
   * @throws InformationalException
   */
  private void
    invokePrimaryKey(final Object key, final Object value,
      final String entityName, final Object boObject,
      final Map<String, Object> sharedDataMap)
      throws AppException, InformationalException {

    /*
     * Here "Object key" is the fieldname from the dtls file which is to be
     * compared against norvora's primary key field. The "Object value" is the
     * field value that goes in the primary key's value
     */
    final List<Class<?>> methodParameterClassTypes = new ArrayList<>();
    methodParameterClassTypes.add(Object.class);
    methodParameterClassTypes.add(Object.class);
    methodParameterClassTypes.add(String.class);
    methodParameterClassTypes.add(Map.class);

    final List<Object> methodArguments = new ArrayList<>();
    methodArguments.add(key);
    methodArguments.add(value);
    methodArguments.add(entityName);
    methodArguments.add(sharedDataMap);

    // setPrimaryKey(Object, Object, String, Map) is preferred. When that lookup returns null, the
    // Map is dropped and the three-argument form is used. Index 3 is removed from both lists so
    // the types and arguments stay aligned.
    if (BusinessObjectHelperUtils.isMethodExists(boObject.getClass(),
      kBOMethodForPrimaryKey,
      methodParameterClassTypes.toArray(new Class[0])) == null) {
      methodParameterClassTypes.remove(3);
      methodArguments.remove(3);
    }

    final Class<?>[] partypes =
      methodParameterClassTypes.toArray(new Class[0]);

    final Object[] arglist = methodArguments.toArray(new Object[0]);

    try {

      final Method primaryKeyMethod =
        boObject.getClass().getMethod(kBOMethodForPrimaryKey, partypes);

      primaryKeyMethod.invoke(boObject, arglist);

    } catch (final SecurityException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, e);
      ex.arg(boObject.getClass().getName());
      throw ex;
    } catch (final NoSuchMethodException e) {

      // Unlike upsertEntity, a BO with neither form of setPrimaryKey is an error.
      final AppException ex =
        new AppException(INFRASTRUCTURE.ID_BOMHELPER_METHOD_ERROR, e);
      ex.arg("setPrimaryKey");
      ex.arg(boObject.getClass().getName());
      throw ex;

    } catch (final IllegalArgumentException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_INVALID_CLASS, e);
      ex.arg(boObject.getClass().getName());
      throw ex;

    } catch (final IllegalAccessException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, e);
      ex.arg(boObject.getClass().getName());
      throw ex;

    } catch (final InvocationTargetException e) {

      final AppException ex = new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_METHOD_DOES_NOT_EXIST, e);
      ex.arg("setPrimaryKey");
      ex.arg(boObject.getClass().getName());
      throw ex;

    }
  }

  /**
   * This method is used to set the value of a field in the Dtls class using
   * reflection
   *
   * @param field - The field object
   * @param reflectionObj - The Dtls object
   * @param value - The value that is to be set in the field
   * @throws AppException
   * @throws IllegalAccessException
   */
  public void setField(final Field field, final Object reflectionObj,
    final Object value)
    throws AppException,
      IllegalAccessException {

    // get the field type
    final String fieldType = field.getType().getCanonicalName();

    // The lookup is by canonical type name, so only the primitive types and the four norvora types
    // are converted. Wrapper types such as Integer, String and every other type fall to default
    // and receive value unchanged.
    switch (FieldType.getDataType(fieldType)) {

      case LONG:
        // The numeric cases parse value's text. Text that does not parse throws
        // NumberFormatException, which is not wrapped in an AppException.
        field.setLong(reflectionObj, Long.valueOf(value.toString()));
        break;
      case INTEGER:
        field.setInt(reflectionObj, Integer.valueOf(value.toString()));
        break;
      case DOUBLE:
        field.setDouble(reflectionObj, Double.valueOf(value.toString()));
        break;
      case FLOAT:
        field.setFloat(reflectionObj, Float.valueOf(value.toString()));
        break;
      case BOOLEAN:
        // Any text other than "true", ignoring case, sets false.
        field.setBoolean(reflectionObj, Boolean.valueOf(value.toString()));
        break;
      case SHORT:
        field.setShort(reflectionObj, Short.valueOf(value.toString()));
        break;
      case BYTE:
        // Only -128 to 127 is accepted, so "200" fails with NumberFormatException.
        field.setByte(reflectionObj, new Byte(value.toString()));
        break;
      case DATE:
        field.set(reflectionObj,
          norvora.util.type.Date.getDate(value.toString()));
        break;
      case DATETIME:
        field.set(reflectionObj,
          DateTime.getDateTime(value.toString()));
        break;
      case MONEY:
        field.set(reflectionObj,
          new Money(value.toString()));
        break;
      case BLOB:

        final byte[] encodedStringInBytes = ByteArrayUtil
          .base64EncodedStringToByteArray(value.toString());
        field.set(reflectionObj, new Blob(encodedStringInBytes));
        break;
      default:
        field.set(reflectionObj, value);
    }
  }

  /**
   * This method is used to throw an error in case a the method
   * "upsertEntity" cannot be invoked on a BO class.
   *
   * @param e The exception thrown
   * @param boObject The class object on which the method was invoked
   * @throws AppException If an error occurs
   * @throws InformationalException If an error occurs
   */
  public static void
    throwUnhandledServerError(final InvocationTargetException e,
      final Object boObject)
      throws AppException, InformationalException {

    // This always throws, and the message names upsertEntity whatever method the exception came
    // from.
    final AppException exception = new AppException(
      INFRASTRUCTURE.ID_BOMHELPER_METHOD_DOES_NOT_EXIST,
      e);
    exception.arg(kBOMethodForUpsertEntity);
    exception.arg(boObject.getClass().getName());
    throw exception;
  }

  /**
   * This enumeration contains the Java field data types with their corresponding
   * class canonical names.
   */
  public enum FieldType {

    LONG(kLong),
    INTEGER(kInteger),
    DOUBLE(kDouble),
    FLOAT(kFloat),
    BOOLEAN(kBoolean),
    SHORT(kShort),
    BYTE(kByte),
    DATE(kDate),
    MONEY(kMoney),
    DATETIME(kDateTime),
    BLOB(kBlob),
    /**
     * UNKNOWN covers every type that has no dedicated conversion.
     */
    UNKNOWN(null);

    private final String dataType;

    private FieldType(final String dataType) {
      this.dataType = dataType;
    }

    public String getDataType() {
      return dataType;
    }

    /**
     * UNKNOWN's null name never matches because equals(null) is false, so an unmatched name
     * returns UNKNOWN. A null argument throws NullPointerException.
     */
    public static FieldType getDataType(final String dataType) {

      FieldType result = UNKNOWN;

      for (final FieldType value : values()) {
        if (dataType.equals(value.getDataType())) {
          result = value;
          break;
        }
      }

      return result;
    }
  }
}

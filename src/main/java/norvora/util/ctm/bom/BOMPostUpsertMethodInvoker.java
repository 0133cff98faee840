package norvora.util.ctm.bom;

import norvora.util.collection.MultiValuedMap;
import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Document;

public class BOMPostUpsertMethodInvoker {

  /**
   * Invokes the BusinessObjectModule's deleteChildEntities method
   * which performs deletion of the child entities in case
   * of manual deletion of the child entities from the xml definition.
   *
   * @param bomObjectWithDeleteChildData
   *          The Business Object Module
   * @param boIdentifier
   *          Uniquely Identifies a particular Business Object or Sub Object.
   * @param boDocument
   *          The XML Document - {@code Document}
   *
   * @throws AppException
   *           If the deleteChildEntities method of the BusinessObjectModule invokes, and
   *           if thrown exception is of type {@code AppException} or its sub-class,
   *           then the same will be propagated.
   *
   * @throws InformationalException
   *           If any other exception than AppException is thrown when
   *           invoking deleteChildEntities method of the BusinessObjectModule, then
   *           it is passed to {@code BusinessObjectHelper#throwUnhandledServerError()}.
   *
   */

  public void invoke(
    ReadAndUpsertBOM bomObjectWithDeleteChildData,
    BusinessObjectIdentifier boIdentifier, Document boDocument)
    throws AppException, InformationalException {

    // deleteChildEntities is an optional hook found by reflection, not a method of
    // ReadAndUpsertBOM. It must be public and take exactly BusinessObjectIdentifier, Document and
    // MultiValuedMap.
    Method deleteChildEntities =
      checkIfDeleteChildEntitiesMethodIsDefined(bomObjectWithDeleteChildData);

    // Without the hook nothing further runs, so no database read or comparison takes place.
    if (deleteChildEntities != null) {

      /*
       * Derives entityName to Data Transfer Object Mapping from the passed
       * XML Document.
       */
      MultiValuedMap<String, Object> entityNameWithObjectsMap =
        BusinessObjectHelperUtils.convertDocumentToDtlsMultiMap(boDocument);

      /*
       * Computes data eligible for deletion by comparing the active data
       * existing in the database with passed entities from the xml Document.
       */
      MultiValuedMap<String, Object> entitiesEligibleForDeletion =
        identifyEntitiesEligibleForDeletion(bomObjectWithDeleteChildData,
          boIdentifier, boDocument, entityNameWithObjectsMap);

      try {

        deleteChildEntities.invoke(bomObjectWithDeleteChildData, boIdentifier,
          boDocument, entitiesEligibleForDeletion);

      } catch (IllegalArgumentException exception) {

        // The handler returns the exception for this throw, so the compiler sees the branch end
        // here.
        throw BOMExceptionHandlerUtils.handleIllegalArgumentException(
          exception, bomObjectWithDeleteChildData);
      } catch (IllegalAccessException exception) {

        throw BOMExceptionHandlerUtils.handleIllegalAccessException(exception,
          bomObjectWithDeleteChildData);

      } catch (InvocationTargetException exception) {

        // An AppException thrown inside the hook surfaces unwrapped. Anything else is passed to
        // throwUnhandledServerError.
        BOMExceptionHandlerUtils.handleInvocationTargetException(exception,
          bomObjectWithDeleteChildData);

      }

    }

  }

  /**
   * Identifies the data eligible for deletion from the data already existing
   * in the database by comparing the passed data in the XML Document.
   * Calls the convertBusinessObjectContentToXML method of the BOM to get the
   * existing data in the database and compares with the passed data.
   *
   *
   * @param businessObjectModuleToInvokeMethod
   *          The Business Object Module
   * @param businessObjectIdentifier
   *          Uniquely Identifies a Business Object.
   * @param document
   *          The XML Document.- {@code Document}
   * @param entityNameWithDtlsObjects
   *          The Map data with entityName to Data Transfer Object Mapping
   *          derived from the passed XML Document.
   *
   * @return The Map data with entityName to Data Transfer Object Mapping with
   *         entries partially deleted or completely deleted.
   *
   * @throws AppException
   *           If reading or converting the existing data of the Business
   *           Object fails with an {@code AppException}.
   *
   * @throws InformationalException
   *           If reading or converting the existing data of the Business
   *           Object fails with an {@code InformationalException}.
   *
   */
  private MultiValuedMap<String, Object> identifyEntitiesEligibleForDeletion(
    ReadAndUpsertBOM businessObjectModuleToInvokeMethod,
    BusinessObjectIdentifier businessObjectIdentifier, Document document,
    MultiValuedMap<String, Object> entityNameWithDtlsObjects)
    throws AppException, InformationalException {

    // Stored content is read back as XML and parsed with the same converter as the incoming
    // document. Both sides therefore hold Data Transfer Objects of the same derived classes, which
    // the comparer needs in order to compare fields.
    MultiValuedMap<String, Object> entitiesFromDatabase =
      fetchAndConstructEntitiesFromDatabase(businessObjectModuleToInvokeMethod,
        businessObjectIdentifier);
    MultiValuedMap<String, Object> entitiesFromChangeSet =
      entityNameWithDtlsObjects;
    // The database is the left side and the incoming document is the right side. The deletion
    // categories below depend on this order.
    BusinessObjectsComparer boComparer =
      new BusinessObjectsComparer(entitiesFromDatabase, entitiesFromChangeSet);
    boComparer.compare();

    // Returns comparison result
    ComparisonResult comparisonResult = boComparer.getComparisonResult();
    MultiValuedMap<String, Object> entitiesEligibleForDeletion =
      new MultiValuedMap<String, Object>();

    // The deletion set is the union of completely and partially deleted data. Added and similar
    // data are ignored here.
    entitiesEligibleForDeletion.putAll(comparisonResult
      .getCompletelyDeletedData());
    entitiesEligibleForDeletion.putAll(comparisonResult
      .getPartiallyDeletedData());

    return entitiesEligibleForDeletion;

  }

  private MultiValuedMap<String, Object> fetchAndConstructEntitiesFromDatabase(
    ReadAndUpsertBOM businessObjectModuleToInvokeMethod,
    BusinessObjectIdentifier businessObjectIdentifier)
    throws AppException, InformationalException {

    Document entitiesExistingDatabase =
      businessObjectModuleToInvokeMethod
        .convertBusinessObjectContentToXML(businessObjectIdentifier);

    return BusinessObjectHelperUtils
      .convertDocumentToDtlsMultiMap(entitiesExistingDatabase);

  }

  private Method checkIfDeleteChildEntitiesMethodIsDefined(Object object)
    throws AppException, InformationalException {

    // Parameter types must match exactly. A method declared with a subtype, such as a specific map
    // class, is not found, and null is returned.
    return BusinessObjectHelperUtils.isMethodExists(
      object.getClass(),
      "deleteChildEntities", new Class[] {
        BusinessObjectIdentifier.class, Document.class,
        MultiValuedMap.class });

  }
}

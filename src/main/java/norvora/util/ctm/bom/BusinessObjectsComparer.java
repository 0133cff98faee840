package norvora.util.ctm.bom;

import norvora.util.collection.MultiValuedMap;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;

public class BusinessObjectsComparer extends MapDataComparer {

  public BusinessObjectsComparer(
    MultiValuedMap<String, Object> leftSideEntities,
    MultiValuedMap<String, Object> rightSideEntities) {
    super(leftSideEntities, rightSideEntities);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean compareEntities(String aKeyType, Object leftSideData,
    Object rightSideData) {

    Class<?> entityClassObject = null;

    try {
      // The Data Transfer Object class is derived from the entity name on every call. AppException
      // is wrapped in AppRuntimeException because this override cannot declare checked exceptions.
      String entityDtlsClassType =
        BusinessObjectHelper.deriveEntityDtlsClassName(aKeyType);
      entityClassObject =
        BusinessObjectHelperUtils.asClassObject(entityDtlsClassType);
    } catch (AppException exception) {
      throw new AppRuntimeException(exception);

    }

    String[] keyColumns = determineKeyColumns(entityClassObject);
    return compareEntities(leftSideData, rightSideData, keyColumns);
  }

  /**
   * Method to determine key columns for a Data Transfer Object
   * corresponding to the {@code entityClassObject}
   * @param entityClassObject The entityClassObject
   *
   * @return The key columns of the DTO
   */
  protected String[] determineKeyColumns(Class<?> entityClassObject) {
    // Every public non-static field declared on the Data Transfer Object class counts as a key, so
    // rows differing in any such field are unequal. Subclasses override this to narrow the columns
    // compared.
    return BusinessObjectHelperUtils.getAllProperties(entityClassObject);
  }

  /**
   * Compares two entries of Data Transfer Object for a given entity.
   *
   * @param leftSideData
   *          The left side entity data.
   * @param rightSideData
   *          The right side entity data.
   * @param keyColumns
   *          The names of the fields to compare.
   *
   * @return entitiesEqual  Returns if the entries of Right Side Data Transfer
   *         Object matches exactly with the entries of Left Side Data Transfer
   *         Objects. It returns true if both has the same entries otherwise
   *         it returns false.
   */
  protected boolean compareEntities(Object leftSideData, Object rightSideData,
    String[] keyColumns) {
    boolean entitiesEqual = true;

    // Iterate through the Properties (Fields) of leftSideData and rightSideData
    for (String keyColumn : keyColumns) {
      // Gets the value of the key column from both sides.
      Object leftSideValue;
      Object rightSideValue;
      try {
        leftSideValue =
          BusinessObjectHelperUtils.getFieldValueAsObject(leftSideData,
            keyColumn);
        rightSideValue =
          BusinessObjectHelperUtils.getFieldValueAsObject(rightSideData,
            keyColumn);

      } catch (InformationalException e) {

        throw new AppRuntimeException(e);
      } catch (AppException e) {

        throw new AppRuntimeException(e);
      }

      // Null matches only null. Example: id 1 against 1 with name null against null is equal; name
      // null against "a" is not.
      if (leftSideValue == null || rightSideValue == null) {
        if (leftSideValue != rightSideValue) {
          return false;
        }
      } else {
        // It is not for sure that leftSideValue or rightSideValue is Primitive or non
        // primitive - It might be a Date, it might be string, it might be any other Data
        // Transfer Object, etc.
        entitiesEqual = leftSideValue.equals(rightSideValue);
        if (!entitiesEqual) {
          return false;
        }
      }

    }
    // Reached when every column matches, including when there are no key columns at all.
    return true;
  }

}

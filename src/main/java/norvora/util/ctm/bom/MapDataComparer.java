package norvora.util.ctm.bom;

import norvora.util.collection.MultiValuedMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Abstract class which performs comparison of data stored in two multivalued
 * maps. This comparison result is in a structural format and gives a general
 * idea of the differences in the data.
 * <p>
 * <b>Note:</b> Comparison is performed at the same type level.
 * <p>
 * In this class, a user can have a specific amount of control over the type
 * level comparison. Each type can have multiple data instances. The user can
 * choose to perform comparison for all types or only for a specific set of
 * types.
 */
public abstract class MapDataComparer {

  /**
   * Map holding the data on the left side for comparison.
   */
  private final MultiValuedMap<String, Object> leftSideDataMap;

  /**
   * Map holding the data on the right side for comparison.
   */
  private final MultiValuedMap<String, Object> rightSideDataMap;

  /**
   * Object holding the result of this comparison.
   */
  private final ComparisonResult comparisonResult;

  /**
   * Constructor for this object.
   * 
   * @param leftSideDataMap
   *          Data map on which comparison operation is done.
   * @param rightSideDataMap
   *          Data map on which comparison operation is done.
   */
  public MapDataComparer(
    MultiValuedMap<String, Object> leftSideDataMap,
    MultiValuedMap<String, Object> rightSideDataMap) {

    // Both maps are kept by reference, not copied, so the data seen is whatever they hold when
    // compare() runs, not at construction.
    this.leftSideDataMap = leftSideDataMap;
    this.rightSideDataMap = rightSideDataMap;

    // One result per comparer: calling compare() again adds to this same object instead of
    // starting fresh.
    comparisonResult = new ComparisonResult();
  }

  /**
   * Compares two data maps. It will identify the data elements which have been
   * newly added, partially added, completely deleted, partially deleted or
   * found on both sides.
   * <p>
   * This method and any its overriding version (if any) should not be
   * transactional. No operation performed at any point in this comparison
   * should alter the data in any manner.
   */
  public final void compare() {

    // compare() is final, so startComparison always runs before performComparison and subclasses
    // can rely on that order.
    startComparison();

    performComparison();
  }

  /**
   * A method which can be optionally overridden to perform special operations
   * before comparison starts.
   */
  protected void startComparison() {
    // left blank intentionally
  }

  /**
   * Compares the data of every eligible key type found on either side and
   * records the differences in the comparison result.
   */
  protected void performComparison() {

    // The union visits each key type once even when both sides have it; HashSet gives no order, so
    // types are processed in no defined order.
    Set<String> allkeyTypes = new HashSet<>();

    allkeyTypes.addAll(leftSideDataMap._keySet());
    allkeyTypes.addAll(rightSideDataMap._keySet());

    Iterator<String> allkeyTypesIterator = allkeyTypes.iterator();

    while (allkeyTypesIterator.hasNext()) {

      String aKeyType = allkeyTypesIterator.next();

      // A rejected type is skipped outright and appears in no part of the result.
      if (isTypeEligibleForComparison(aKeyType)) {

        Collection<Object> leftSideDataCollection =
          leftSideDataMap._getCollection(aKeyType);
        Collection<Object> rightSideDataCollection =
          rightSideDataMap._getCollection(aKeyType);

        // A null collection means that side has no entry for the type, so the other side's whole
        // collection is recorded without calling compareEntities. An empty but non-null collection
        // falls through to the item-by-item passes instead, where every item counts as partially
        // added or deleted.
        if (leftSideDataCollection == null) {
          /*
           * The entire data set is added.
           */
          comparisonResult.getNewlyAddedData().putAll(aKeyType,
            rightSideDataCollection);
        } else if (rightSideDataCollection == null) {
          /*
           * The entire data set is deleted.
           */
          comparisonResult.getCompletelyDeletedData().putAll(aKeyType,
            leftSideDataCollection);
        } else {

          // Identify partial data changes.
          findAndPopulateDataEligibleForInsertion(aKeyType,
            leftSideDataCollection, rightSideDataCollection);
          // These three passes repeat the same left-by-right pairings, so compareEntities can run
          // up to three times per pair; it must answer the same way each time and must not change
          // the entities.
          findAndPopulateDataEligibleForDeletion(aKeyType,
            leftSideDataCollection, rightSideDataCollection);
          findAndPopulateSimilarData(aKeyType, leftSideDataCollection,
            rightSideDataCollection);
        }
      }
    }
  }

  /**
   * Records the right side data that has no equal entry on the left side as
   * partially added.
   */
  private void findAndPopulateDataEligibleForInsertion(String aKeyType,
    Collection<Object> leftSideDataCollection,
    Collection<Object> rightSideDataCollection) {

    // Perform right iteration of elements.
    Iterator<?> rightSideDataCollectionIterator =
      rightSideDataCollection.iterator();

    while (rightSideDataCollectionIterator.hasNext()) {

      Object rightSideData = rightSideDataCollectionIterator.next();

      boolean newlyAdded = true;

      Iterator<?> leftSideDataCollectionIterator =
        leftSideDataCollection.iterator();

      while (leftSideDataCollectionIterator.hasNext()) {

        Object leftSidedData = leftSideDataCollectionIterator.next();

        // Here the right item is passed first, while the other passes pass the left item first, so
        // compareEntities must be symmetric or the added and deleted results will disagree.
        boolean dataEqual =
          compareEntities(aKeyType, rightSideData, leftSidedData);

        if (dataEqual) {
          // Already exists in left side.
          newlyAdded = false;
          // One left entry can match any number of right entries, so duplicates are not counted:
          // right [a, a] against left [a] reports nothing added.
          break;
        }
      }

      if (newlyAdded) {
        // Data newly added on the right.
        comparisonResult.getPartiallyAddedData()._put(aKeyType, rightSideData);
      }
    }
  }

  /**
   * Records the left side data that has no equal entry on the right side as
   * partially deleted.
   */
  private void findAndPopulateDataEligibleForDeletion(String aKeyType,
    Collection<Object> leftSideDataCollection,
    Collection<Object> rightSideDataCollection) {

    // Perform left iteration of elements.
    Iterator<?> leftSideDataCollectionIterator =
      leftSideDataCollection.iterator();

    while (leftSideDataCollectionIterator.hasNext()) {

      Object leftSideData = leftSideDataCollectionIterator.next();

      boolean deletedEntity = true;

      Iterator<?> rightSideDataCollectionIterator =
        rightSideDataCollection.iterator();

      while (rightSideDataCollectionIterator.hasNext()) {

        Object rightSideData = rightSideDataCollectionIterator.next();

        boolean dataEqual =
          compareEntities(aKeyType, leftSideData, rightSideData);

        if (dataEqual) {
          // Exists in right side also.
          deletedEntity = false;
          break;
        }
      }

      // Same unbalanced matching as insertion: left [a, a] against right [a] reports nothing
      // deleted.
      if (deletedEntity) {
        // Data newly deleted aka not found on the right side.
        comparisonResult.getPartiallyDeletedData()._put(aKeyType, leftSideData);
      }
    }
  }

  /**
   * Records the left side data that has an equal entry on the right side as
   * similar.
   */
  private void findAndPopulateSimilarData(String aKeyType,
    Collection<Object> leftSideDataCollection,
    Collection<Object> rightSideDataCollection) {

    // Perform left iteration of elements.
    Iterator<?> leftSideDataCollectionIterator =
      leftSideDataCollection.iterator();

    while (leftSideDataCollectionIterator.hasNext()) {

      Object leftSideData = leftSideDataCollectionIterator.next();

      // Perform an inside iteration of elements.

      Iterator<?> rightSideDataCollectionIterator =
        rightSideDataCollection.iterator();

      while (rightSideDataCollectionIterator.hasNext()) {

        Object rightSideData = rightSideDataCollectionIterator.next();

        boolean areEntitiesEqual =
          compareEntities(aKeyType, leftSideData, rightSideData);

        // The left side's object of the matched pair is the one recorded.
        if (areEntitiesEqual) {
          // Exists in both sides.
          comparisonResult.getSimilarData().put(aKeyType, leftSideData);
          // Each left item is recorded at most once, but equal left duplicates are each recorded:
          // left [a, a] against right [a] records a twice.
          break;
        }
      }
    }
  }

  /**
   * Determines if this key type is eligible for a comparison against another
   * type.
   * <p>
   * In usual scenarios, all key types of one side match data present on
   * another, but on special occasions, all possible types on one side may not
   * be required.
   * 
   * @param aKeyType
   *          The key type to be considered.
   * @return <code>true</code> if the key type can be considered for
   *         comparison, <code>false</code> otherwise.
   */
  protected boolean isTypeEligibleForComparison(String aKeyType) {
    // By default every type found on either side is compared.
    return true;
  }

  /**
   * Method to be implemented by sub-classes to compare two entity data in any
   * fashion suited for their type.
   * 
   * @param aKeytype
   *          Type of the entities being compared. Need not be used in all
   *          scenarios.
   * @param entity1
   *          The first entity.
   * @param entity2
   *          The second entity.
   * @return <code>true</code> if the entry of the two data sets can be
   *         considered equal, <code>false</code> otherwise.
   */
  protected abstract boolean compareEntities(String aKeytype, Object entity1,
    Object entity2);

  /**
   * Retrieves the result of this comparison operation.
   * 
   * @return ComparisonResult containing the differences across both sides.
   */
  public ComparisonResult getComparisonResult() {
    // This is the live result object; it stays empty until compare() has run.
    return comparisonResult;
  }

}

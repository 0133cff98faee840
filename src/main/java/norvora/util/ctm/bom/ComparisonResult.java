package norvora.util.ctm.bom;

import norvora.util.collection.MultiValuedMap;

/**
 * In the context of this Data Comparer
 *
 * Partially Added Data - Rows of data is added to the table.
 * Newly Added Data - Rows of data is added to the table.
 *
 * Partially Deleted Data - Rows of data is Deleted from the table.
 * Completely Deleted Data - Rows of data is Deleted from the table.
 *
 * Similar Data for LeftSide and RightHand Side - No Changes to the Data.
 */
public class ComparisonResult {

  /**
   * Each category starts as an empty map, so a getter returns null only after its setter was given
   * null.
   */
  private MultiValuedMap<String, Object> partiallyAddedData =
    new MultiValuedMap<String, Object>();

  private MultiValuedMap<String, Object> newlyAddedData =
    new MultiValuedMap<String, Object>();

  /**
   * The partially and completely deleted categories are merged by BOMPostUpsertMethodInvoker into
   * the set passed to deleteChildEntities.
   */
  private MultiValuedMap<String, Object> partiallyDeletedData =
    new MultiValuedMap<String, Object>();

  private MultiValuedMap<String, Object> completelyDeletedData =
    new MultiValuedMap<String, Object>();

  private MultiValuedMap<String, Object> similarData =
    new MultiValuedMap<String, Object>();

  public MultiValuedMap<String, Object> getPartiallyAddedData() {
    return partiallyAddedData;
  }

  public void setPartiallyAddedData(
    MultiValuedMap<String, Object> partiallyAddedData) {
    // Setters replace the whole map; the previous contents are not merged.
    this.partiallyAddedData = partiallyAddedData;
  }

  public MultiValuedMap<String, Object> getNewlyAddedData() {
    return newlyAddedData;
  }

  public void setNewlyAddedData(
    MultiValuedMap<String, Object> newlyAddedData) {
    this.newlyAddedData = newlyAddedData;
  }

  public MultiValuedMap<String, Object> getPartiallyDeletedData() {
    return partiallyDeletedData;
  }

  public void setPartiallyDeletedData(
    MultiValuedMap<String, Object> partiallyDeletedData) {
    this.partiallyDeletedData = partiallyDeletedData;
  }

  public MultiValuedMap<String, Object> getCompletelyDeletedData() {
    return completelyDeletedData;
  }

  public void setCompletelyDeletedData(
    MultiValuedMap<String, Object> completelyDeletedData) {
    this.completelyDeletedData = completelyDeletedData;
  }

  public MultiValuedMap<String, Object> getSimilarData() {
    return similarData;
  }

  public void setSimilarData(MultiValuedMap<String, Object> similarData) {
    this.similarData = similarData;
  }

}

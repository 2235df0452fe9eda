package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.persist.Id;

/**
 * This class is a many-to-many linkage (and metadata) between a course and a category.
 */
public abstract class BbCategoryMembership extends BbObject
{

  private static final long serialVersionUID = -8781834281582888390L;

  /**
   * Defaults give an unlinked, available membership; subclasses add the linked object's Id after
   * calling this.
   */
  public BbCategoryMembership()
  {
    _bbAttributes.setId(BbCategoryMembershipDef.CATEGORY_ID, Id.UNSET_ID);
    _bbAttributes.setBoolean(BbCategoryMembershipDef.IS_AVAILABLE, true);
    _bbAttributes.setId(BbCategoryMembershipDef.DATA_SOURCE_ID, Id.UNSET_ID);
    _bbAttributes.setInteger(BbCategoryMembershipDef.ROW_STATUS, 0);
    // The key is BATCH_UID ("BatchUID"), which differs in case from the "BatchUid" key used by
    // BbAdminCategory.
    _bbAttributes.setString(BbCategoryMembershipDef.BATCH_UID, null);

  }

  /**
   * Sets the category Id for the course
   */
  public void setCategoryId(Id categoryId)
  {
    _bbAttributes.setId(BbCategoryMembershipDef.CATEGORY_ID, categoryId);
  }

  /**
   * Get the category Id which course is linked to
   */
  public Id getCategoryId()
  {
    return _bbAttributes.getSafeId(BbCategoryMembershipDef.CATEGORY_ID);
  }

  /**
   * Gets the data source Id.
   */
  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId(BbCategoryMembershipDef.DATA_SOURCE_ID);
  }

  /**
   * Sets the data source Id for the category.
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId(BbCategoryMembershipDef.DATA_SOURCE_ID, iDataSourceId);
    // Setting the data source does not mark the attribute dirty, matching
    // BbAdminCategory.setDataSourceId.
    _bbAttributes.getBbAttribute(BbCategoryMembershipDef.DATA_SOURCE_ID).setIsDirty(false);
  }

  /**
   * Returns true if the course is available in the listing.
   */
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean(BbCategoryMembershipDef.IS_AVAILABLE);
  }

  /**
   * Set false if you want the course to be hidden.
   */
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean(BbCategoryMembershipDef.IS_AVAILABLE, bIsAvailable);
  }

  /**
   * Gets the batch UID for this membership
   *
   * @return batch UID String
   */
  public String getBatchUID()
  {
    return _bbAttributes.getSafeString(BbCategoryMembershipDef.BATCH_UID);
  }

  /**
   * Sets the batch UID for this membership
   *
   * @param batchUID String
   */
  public void setBatchUID(String batchUID)
  {
    _bbAttributes.setString(BbCategoryMembershipDef.BATCH_UID, batchUID);
  }

}

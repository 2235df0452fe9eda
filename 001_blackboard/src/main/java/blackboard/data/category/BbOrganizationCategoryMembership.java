package blackboard.data.category;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * This class is a many-to-many linkage ('metadata') between an organization and a category.
 */
public class BbOrganizationCategoryMembership extends BbCategoryMembership
{
  public static final DataType DATA_TYPE = new DataType(BbOrganizationCategoryMembership.class);
  private static final long serialVersionUID = 547729778744154065L;

  public BbOrganizationCategoryMembership()
  {
    super();
    // The organization Id is stored under the COURSE_ID key, so both membership kinds use the same
    // attribute name.
    _bbAttributes.setId(BbCategoryMembershipDef.COURSE_ID, Id.UNSET_ID);
  }

  /**
   * Sets the  organization id for the category membership
   */
  public void setOrganizationId(Id orgId)
  {
    // Writes the COURSE_ID attribute; getOrganizationId reads the same key.
    _bbAttributes.setId(BbCategoryMembershipDef.COURSE_ID, orgId);
  }

  /**
   * Get the organization Id which category membership is linked to
   */
  public Id getOrganizationId()
  {
    return _bbAttributes.getSafeId(BbCategoryMembershipDef.COURSE_ID);
  }

  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}

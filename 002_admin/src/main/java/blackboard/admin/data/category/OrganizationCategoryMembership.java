package blackboard.admin.data.category;

import blackboard.admin.data.IAdminObject;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of the membership of a organization in a category, both named by batch uid; the
 * organization is the group of the feed membership record.
 */
@PublicAPI
public class OrganizationCategoryMembership extends BbOrganizationCategoryMembership implements IAdminObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Keyed on this class, so getDataType reports the admin type rather than that of the inherited
   * membership.
   */
  public static final DataType DATA_TYPE = new DataType(OrganizationCategoryMembership.class);

  public OrganizationCategoryMembership()
  {
    // The inherited integer row status is replaced with the admin enum.
    _bbAttributes.removeBbAttribute("RowStatus");
    _bbAttributes.setBbEnum("RowStatus", IAdminObject.RowStatus.DEFAULT);
    _bbAttributes.setBbEnum("RecStatus", IAdminObject.RecStatus.DEFAULT);
    _bbAttributes.setString("DataSourceBatchUid", null);
    _bbAttributes.setString("CategoryBatchUid", null);
    _bbAttributes.setString("GroupBatchUid", null);
    // As in Person: the defaults are not caller changes, so a template or a save names only what was set.
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getCategoryBatchUid()
  {
    return _bbAttributes.getSafeString("CategoryBatchUid");
  }

  public void setCategoryBatchUid(String batchUid)
  {
    _bbAttributes.setString("CategoryBatchUid", batchUid);
  }

  public String getOrganizationBatchUid()
  {
    // The organization is held under the generic GroupBatchUid key, the same key the course
    // category membership uses for its course.
    return _bbAttributes.getSafeString("GroupBatchUid");
  }

  public void setOrganizationBatchUid(String batchUid)
  {
    _bbAttributes.setString("GroupBatchUid", batchUid);
  }
}

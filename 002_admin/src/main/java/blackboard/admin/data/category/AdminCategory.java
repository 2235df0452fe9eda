package blackboard.admin.data.category;

import blackboard.admin.data.IAdminObject;
import blackboard.data.category.BbAdminCategory;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a course or organization category; the parent is named by batch uid.
 */
@PublicAPI
public abstract class AdminCategory extends BbAdminCategory implements IAdminObject
{
  private static final long serialVersionUID = 1L;

  protected AdminCategory()
  {
    // The inherited integer row status is replaced with the admin enum.
    _bbAttributes.removeBbAttribute("RowStatus");
    // Must come after the removal, so the attribute is created as an enum, which IAdminObject's
    // getRowStatus casts to.
    _bbAttributes.setBbEnum("RowStatus", IAdminObject.RowStatus.DEFAULT);
    _bbAttributes.setBbEnum("RecStatus", IAdminObject.RecStatus.DEFAULT);
    _bbAttributes.setString("DataSourceBatchUid", null);
    _bbAttributes.setString("ParentBatchUid", null);
    _bbAttributes.setString("ReplacementBatchUid", null);
    // Unset until a caller gives a new key, as in AdminCourse: the persisters rename only when it is dirty.
    _bbAttributes.getBbAttribute("ReplacementBatchUid").setIsDirty(false);
    // As in Person: the defaults are not caller changes, so a template or a save names only what was set.
    _bbAttributes.reset();
  }

  public String getParentBatchUid()
  {
    return _bbAttributes.getSafeString("ParentBatchUid");
  }

  public void setParentBatchUid(String batchUid)
  {
    _bbAttributes.setString("ParentBatchUid", batchUid);
  }

  public String getReplacementBatchUid()
  {
    return _bbAttributes.getSafeString("ReplacementBatchUid");
  }

  /**
   * Only a call here after construction leaves the key dirty, and only then do the persisters
   * rename.
   */
  public void setReplacementBatchUid(String batchUid)
  {
    _bbAttributes.setString("ReplacementBatchUid", batchUid);
  }
}

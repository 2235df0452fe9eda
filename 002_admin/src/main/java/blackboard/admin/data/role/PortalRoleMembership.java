package blackboard.admin.data.role;

import blackboard.admin.data.IAdminObject;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of a secondary institution role held by a person.
 */
@PublicAPI
public class PortalRoleMembership extends BbObject implements IAdminObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Keyed on this class; getDataType returns it.
   */
  public static final DataType DATA_TYPE = new DataType(PortalRoleMembership.class);

  public PortalRoleMembership()
  {
    _bbAttributes.setString("PersonBatchUid", null);
    _bbAttributes.setString("PortalRoleBatchUid", null);
    // Ids start as Id.UNSET_ID and batch uids start null, so the person and the role may be named
    // by batch uid, by id, or both.
    _bbAttributes.setId("UserId", Id.UNSET_ID);
    _bbAttributes.setId("PortalRoleId", Id.UNSET_ID);
    _bbAttributes.setString("DataSourceBatchUid", null);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    // Row and record status start at the admin enum defaults, and the reset below clears their
    // dirty flags.
    _bbAttributes.setBbEnum("RowStatus", IAdminObject.RowStatus.DEFAULT);
    _bbAttributes.setBbEnum("RecStatus", IAdminObject.RecStatus.DEFAULT);
    // As in Person: the defaults are not caller changes, so a template or a save names only what was set.
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * A membership has no fields of its own to check: the person and role are named by batch uid
   * or id and resolved when it is stored, where an unknown one is refused. So this never fails,
   * and the persisters call it without handling a ValidationException.
   */
  @Override
  public void validate()
  {
  }

  public String getPersonBatchUid()
  {
    return _bbAttributes.getSafeString("PersonBatchUid");
  }

  public void setPersonBatchUid(String value)
  {
    _bbAttributes.setString("PersonBatchUid", value);
  }

  public String getPortalRoleBatchUid()
  {
    return _bbAttributes.getSafeString("PortalRoleBatchUid");
  }

  public void setPortalRoleBatchUid(String value)
  {
    _bbAttributes.setString("PortalRoleBatchUid", value);
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId("UserId");
  }

  public void setUserId(Id value)
  {
    _bbAttributes.setId("UserId", value);
  }

  public Id getPortalRoleId()
  {
    return _bbAttributes.getSafeId("PortalRoleId");
  }

  public void setPortalRoleId(Id value)
  {
    _bbAttributes.setId("PortalRoleId", value);
  }
}

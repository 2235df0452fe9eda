package blackboard.admin.data.user;

import blackboard.admin.data.IAdminObject;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Admin representation of an observer association: an observer user linked to an observed user.
 */
@PublicAPI
public class ObserverAssociation extends BbObject implements IAdminObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Keyed on this class; getDataType returns it.
   */
  public static final DataType DATA_TYPE = new DataType(ObserverAssociation.class);

  public ObserverAssociation()
  {
    _bbAttributes.setString("ObserverBatchUid", null);
    // The observed user's batch uid is held under the UserBatchUid key, though its accessors are
    // named UsersBatchUid.
    _bbAttributes.setString("UserBatchUid", null);
    // Both users start as Id.UNSET_ID, so each may be named by batch uid, by id, or both.
    _bbAttributes.setId("ObserverId", Id.UNSET_ID);
    _bbAttributes.setId("UsersId", Id.UNSET_ID);
    _bbAttributes.setString("DataSourceBatchUid", null);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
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

  public String getObserverBatchUid()
  {
    return _bbAttributes.getSafeString("ObserverBatchUid");
  }

  public void setObserverBatchUid(String value)
  {
    _bbAttributes.setString("ObserverBatchUid", value);
  }

  public String getUsersBatchUid()
  {
    return _bbAttributes.getSafeString("UserBatchUid");
  }

  public void setUsersBatchUid(String value)
  {
    _bbAttributes.setString("UserBatchUid", value);
  }

  public Id getObserverId()
  {
    return _bbAttributes.getSafeId("ObserverId");
  }

  public void setObserverId(Id value)
  {
    _bbAttributes.setId("ObserverId", value);
  }

  public Id getUsersId()
  {
    return _bbAttributes.getSafeId("UsersId");
  }

  public void setUsersId(Id value)
  {
    _bbAttributes.setId("UsersId", value);
  }
}

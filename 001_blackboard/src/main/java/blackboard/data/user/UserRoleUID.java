package blackboard.data.user;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The batch uid of a user's secondary portal role membership (a user_roles row).
 */
@Table("user_roles_uid")
public class UserRoleUID extends AbstractIdentifiable
{
  /**
   * Identifies this class to the persistence layer for loading and storing.
   */
  public static final DataType DATA_TYPE = new DataType( UserRoleUID.class );

  /**
   * Refers to the user_roles row by its key; the batch uid lives apart from that row, in
   * user_roles_uid.
   */
  @Column("user_roles_pk1")
  private Id _userRolesId;
  @Column("batch_uid")
  private String _batchUID;

  public void setUserRolesId( Id userRolesId )
  {
    _userRolesId = userRolesId;
  }

  public Id getUserRolesId()
  {
    return _userRolesId;
  }

  public void setBatchUID( String batchUID )
  {
    _batchUID = batchUID;
  }

  public String getBatchUID()
  {
    return _batchUID;
  }
}

package blackboard.data.content.avlrule;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A membership criterion entry: users with the portal role meet the criterion.
 */
public class ACLPortalRolePredicate extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ACLPortalRolePredicate.class );

  /**
   * Both ids start as UNSET_ID, so a new entry names neither a criterion nor a portal role.
   */
  public ACLPortalRolePredicate()
  {
    _bbAttributes.setId( "CriteriaId", Id.UNSET_ID );
    _bbAttributes.setId( "PortalRoleId", Id.UNSET_ID );
  }

  /**
   * The criterion this entry belongs to.
   */
  public Id getCriteriaId()
  {
    return _bbAttributes.getSafeId( "CriteriaId" );
  }

  public void setCriteriaId( Id value )
  {
    _bbAttributes.setId( "CriteriaId", value );
  }

  public Id getPortalRoleId()
  {
    return _bbAttributes.getSafeId( "PortalRoleId" );
  }

  public void setPortalRoleId( Id value )
  {
    _bbAttributes.setId( "PortalRoleId", value );
  }

}

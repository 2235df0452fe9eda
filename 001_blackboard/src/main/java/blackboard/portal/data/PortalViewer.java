package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The user or role a portal page is rendered for.
 */
public class PortalViewer extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( PortalViewer.class );

  public PortalViewer()
  {
    // Both ids start as Id.UNSET_ID. A viewer built here names neither a user nor a role until one
    // is set.
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setId( "PortalRoleId", Id.UNSET_ID );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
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

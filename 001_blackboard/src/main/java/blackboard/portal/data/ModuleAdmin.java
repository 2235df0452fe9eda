package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A user allowed to administer one module.
 */
public class ModuleAdmin extends BbObject implements ModuleAdminDef
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ModuleAdmin.class );

  public ModuleAdmin()
  {
    // Both ids start as Id.UNSET_ID rather than null. A new admin record names no user and no
    // module until both setters are called.
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setId( "ModuleId", Id.UNSET_ID );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
  }

  public Id getModuleId()
  {
    return _bbAttributes.getSafeId( "ModuleId" );
  }

  public void setModuleId( Id value )
  {
    _bbAttributes.setId( "ModuleId", value );
  }
}

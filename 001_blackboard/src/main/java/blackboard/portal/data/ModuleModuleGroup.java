package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Puts a module in a module group.
 */
public class ModuleModuleGroup extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ModuleModuleGroup.class );

  public ModuleModuleGroup()
  {
    // Both ids start as Id.UNSET_ID. A new link names no module and no group until both setters
    // run.
    _bbAttributes.setId( "ModuleId", Id.UNSET_ID );
    _bbAttributes.setId( "ModuleGroupId", Id.UNSET_ID );
  }

  public Id getModuleId()
  {
    return _bbAttributes.getSafeId( "ModuleId" );
  }

  public void setModuleId( Id value )
  {
    _bbAttributes.setId( "ModuleId", value );
  }

  public Id getModuleGroupId()
  {
    return _bbAttributes.getSafeId( "ModuleGroupId" );
  }

  public void setModuleGroupId( Id value )
  {
    _bbAttributes.setId( "ModuleGroupId", value );
  }
}

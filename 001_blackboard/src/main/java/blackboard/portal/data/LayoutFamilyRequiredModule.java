package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A module that every layout of a layout family must show.
 */
public class LayoutFamilyRequiredModule extends BbObject implements LayoutFamilyRequiredModuleDef
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( LayoutFamilyRequiredModule.class );

  public LayoutFamilyRequiredModule()
  {
    // Both ids start as Id.UNSET_ID rather than null. A new row names no layout family and no
    // module until both setters are called.
    _bbAttributes.setId( "LayoutFamilyId", Id.UNSET_ID );
    _bbAttributes.setId( "ModuleId", Id.UNSET_ID );
  }

  public Id getLayoutFamilyId()
  {
    return _bbAttributes.getSafeId( "LayoutFamilyId" );
  }

  public void setLayoutFamilyId( Id value )
  {
    _bbAttributes.setId( "LayoutFamilyId", value );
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

package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The place (column and position) of one module in a layout.
 */
public class ModuleLayout extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ModuleLayout.class );

  /**
   * A new placement starts in column 0 at position 0, not minimized and not manually added, with
   * both ids unset.
   */
  public ModuleLayout()
  {
    _bbAttributes.setId( "LayoutId", Id.UNSET_ID );
    _bbAttributes.setId( "ModuleId", Id.UNSET_ID );
    _bbAttributes.setInteger( "ColumnNumber", 0 );
    _bbAttributes.setInteger( "Position", 0 );
    _bbAttributes.setBoolean( "MinimizedInd", false );
    _bbAttributes.setBoolean( "ManuallyAddedInd", false );
  }

  public Id getLayoutId()
  {
    return _bbAttributes.getSafeId( "LayoutId" );
  }

  public void setLayoutId( Id value )
  {
    _bbAttributes.setId( "LayoutId", value );
  }

  public Id getModuleId()
  {
    return _bbAttributes.getSafeId( "ModuleId" );
  }

  public void setModuleId( Id value )
  {
    _bbAttributes.setId( "ModuleId", value );
  }

  public int getColumnNumber()
  {
    // The stored Integer is unboxed here. The constructor seeds 0, so a fresh object reads 0
    // rather than failing.
    return _bbAttributes.getSafeInteger( "ColumnNumber" ).intValue();
  }

  public void setColumnNumber( int value )
  {
    _bbAttributes.setInteger( "ColumnNumber", value );
  }

  public int getPosition()
  {
    return _bbAttributes.getSafeInteger( "Position" ).intValue();
  }

  public void setPosition( int value )
  {
    _bbAttributes.setInteger( "Position", value );
  }

  public boolean getMinimizedInd()
  {
    // The boolean flags are unboxed in the same way and read false until set.
    return _bbAttributes.getSafeBoolean( "MinimizedInd" ).booleanValue();
  }

  public void setMinimizedInd( boolean value )
  {
    _bbAttributes.setBoolean( "MinimizedInd", value );
  }

  public boolean getManuallyAddedInd()
  {
    return _bbAttributes.getSafeBoolean( "ManuallyAddedInd" ).booleanValue();
  }

  public void setManuallyAddedInd( boolean value )
  {
    _bbAttributes.setBoolean( "ManuallyAddedInd", value );
  }
}

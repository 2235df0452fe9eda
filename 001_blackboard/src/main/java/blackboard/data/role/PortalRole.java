package blackboard.data.role;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A portal (institution) role that users can hold, identified by its role id.
 */
public class PortalRole extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( PortalRole.class );

  public PortalRole()
  {
    // Every attribute is registered here with its default. The accessors use the same literal
    // names, so a renamed string must change in both places.
    _bbAttributes.setString( "RoleID", null );
    _bbAttributes.setString( "RoleName", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setId( "DataSourceId", Id.UNSET_ID );
    // New roles start removable, not self-selectable and not guest, with row status 0 and no data
    // source.
    _bbAttributes.setBoolean( "IsRemovable", true );
    _bbAttributes.setBoolean( "IsSelfSelectable", false );
    _bbAttributes.setBoolean( "IsGuest", false );
    _bbAttributes.setInteger( "RowStatus", 0 );
  }

  public String getRoleID()
  {
    return _bbAttributes.getSafeString( "RoleID" );
  }

  public void setRoleID( String value )
  {
    _bbAttributes.setString( "RoleID", value );
  }

  public String getRoleName()
  {
    return _bbAttributes.getSafeString( "RoleName" );
  }

  public void setRoleName( String value )
  {
    _bbAttributes.setString( "RoleName", value );
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString( "Description" );
  }

  public void setDescription( String value )
  {
    _bbAttributes.setString( "Description", value );
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId( "DataSourceId" );
  }

  public void setDataSourceId( Id value )
  {
    _bbAttributes.setId( "DataSourceId", value );
  }

  public boolean getIsRemovable()
  {
    return _bbAttributes.getSafeBoolean( "IsRemovable" ).booleanValue();
  }

  public void setIsRemovable( boolean value )
  {
    _bbAttributes.setBoolean( "IsRemovable", value );
  }

  public boolean getIsSelfSelectable()
  {
    return _bbAttributes.getSafeBoolean( "IsSelfSelectable" ).booleanValue();
  }

  public void setIsSelfSelectable( boolean value )
  {
    _bbAttributes.setBoolean( "IsSelfSelectable", value );
  }

  public boolean getIsGuest()
  {
    return _bbAttributes.getSafeBoolean( "IsGuest" ).booleanValue();
  }

  public void setIsGuest( boolean value )
  {
    _bbAttributes.setBoolean( "IsGuest", value );
  }

  public int getRowStatus()
  {
    return _bbAttributes.getSafeInteger( "RowStatus" ).intValue();
  }

  public void setRowStatus( int value )
  {
    _bbAttributes.setInteger( "RowStatus", value );
  }

  /**
   * Same value as getIsRemovable.
   */
  public boolean isRemovable()
  {
    return getIsRemovable();
  }
}

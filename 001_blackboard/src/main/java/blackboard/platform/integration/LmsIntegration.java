package blackboard.platform.integration;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

/**
 * An integration with an external learning system (LMS): its connector, the data source its users
 * and courses come from, and how clashing user names and course ids are resolved.
 */
public class LmsIntegration extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( LmsIntegration.class );

  /**
   * Every attribute is registered with its default before reset(), which stays the last call. A
   * new attribute must be set above it, as UserLmsIntegration does.
   */
  public LmsIntegration()
  {
    _bbAttributes.setString( "InstitutionGlcid", null );
    _bbAttributes.setString( "ShortName", null );
    _bbAttributes.setString( "LongName", null );
    _bbAttributes.setString( "ConnectorType", null );
    // Numeric attributes start at 0, so the int getters have a value before any setter runs.
    _bbAttributes.setInteger( "ConnectorVersion", 0 );
    // Ids start as Id.UNSET_ID, not null, so callers test them with Id.isValid rather than a null
    // check.
    _bbAttributes.setId( "TabId", Id.UNSET_ID );
    _bbAttributes.setId( "DataSourceId", Id.UNSET_ID );
    _bbAttributes.setString( "DataSourceBatchUid", null );
    _bbAttributes.setString( "DataSourceDescription", null );
    _bbAttributes.setInteger( "DelegationPriority", 0 );
    _bbAttributes.setId( "RoleId", Id.UNSET_ID );
    _bbAttributes.setString( "RoleName", null );
    // All flags start false: the integration is visible, not pending deletion, cannot edit
    // converted courses and does not auto-convert users.
    _bbAttributes.setBoolean( "HiddenIntegration", false );
    _bbAttributes.setBoolean( "DeletePending", false );
    _bbAttributes.setBoolean( "CanEditConverted", false );
    _bbAttributes.setBoolean( "AutoConvertUsers", false );
    // Both resolution settings are stored as plain objects and start null. The typed setters keep
    // them as the enum types that the getters cast back to.
    _bbAttributes.setObject( "ResolutionUseCase", null );
    _bbAttributes.setObject( "ResolutionStringType", null );
    _bbAttributes.setString( "ResolutionString", null );
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getInstitutionGlcid()
  {
    return _bbAttributes.getString( "InstitutionGlcid" );
  }

  public void setInstitutionGlcid( String institutionGlcid )
  {
    _bbAttributes.setString( "InstitutionGlcid", institutionGlcid );
  }

  public String getShortName()
  {
    return _bbAttributes.getString( "ShortName" );
  }

  public void setShortName( String shortName )
  {
    _bbAttributes.setString( "ShortName", shortName );
  }

  public String getLongName()
  {
    return _bbAttributes.getString( "LongName" );
  }

  public void setLongName( String longName )
  {
    _bbAttributes.setString( "LongName", longName );
  }

  public String getConnectorType()
  {
    return _bbAttributes.getString( "ConnectorType" );
  }

  public void setConnectorType( String connectorType )
  {
    _bbAttributes.setString( "ConnectorType", connectorType );
  }

  public int getConnectorVersion()
  {
    return _bbAttributes.getSafeInteger( "ConnectorVersion" ).intValue();
  }

  public void setConnectorVersion( int connectorVersion )
  {
    _bbAttributes.setInteger( "ConnectorVersion", connectorVersion );
  }

  public Id getTabId()
  {
    return _bbAttributes.getId( "TabId" );
  }

  public void setTabId( Id tabId )
  {
    _bbAttributes.setId( "TabId", tabId );
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getId( "DataSourceId" );
  }

  public void setDataSourceId( Id dataSourceId )
  {
    _bbAttributes.setId( "DataSourceId", dataSourceId );
  }

  public String getDataSourceBatchUid()
  {
    return _bbAttributes.getString( "DataSourceBatchUid" );
  }

  public void setDataSourceBatchUid( String dataSourceBatchUid )
  {
    _bbAttributes.setString( "DataSourceBatchUid", dataSourceBatchUid );
  }

  public String getDataSourceDescription()
  {
    return _bbAttributes.getString( "DataSourceDescription" );
  }

  public void setDataSourceDescription( String dataSourceDescription )
  {
    _bbAttributes.setString( "DataSourceDescription", dataSourceDescription );
  }

  public int getDelegationPriority()
  {
    return _bbAttributes.getSafeInteger( "DelegationPriority" ).intValue();
  }

  public void setDelegationPriority( int delegationPriority )
  {
    _bbAttributes.setInteger( "DelegationPriority", delegationPriority );
  }

  public Id getRoleId()
  {
    return _bbAttributes.getId( "RoleId" );
  }

  public void setRoleId( Id roleId )
  {
    _bbAttributes.setId( "RoleId", roleId );
  }

  public String getRoleName()
  {
    return _bbAttributes.getString( "RoleName" );
  }

  public void setRoleName( String roleName )
  {
    _bbAttributes.setString( "RoleName", roleName );
  }

  public boolean isHiddenIntegration()
  {
    return _bbAttributes.getSafeBoolean( "HiddenIntegration" ).booleanValue();
  }

  public void setHiddenIntegration( boolean hiddenIntegration )
  {
    _bbAttributes.setBoolean( "HiddenIntegration", hiddenIntegration );
  }

  public boolean isDeletePending()
  {
    return _bbAttributes.getSafeBoolean( "DeletePending" ).booleanValue();
  }

  public void setDeletePending( boolean deletePending )
  {
    _bbAttributes.setBoolean( "DeletePending", deletePending );
  }

  public boolean getCanEditConverted()
  {
    return _bbAttributes.getSafeBoolean( "CanEditConverted" ).booleanValue();
  }

  public void setCanEditConverted( boolean canEditConverted )
  {
    _bbAttributes.setBoolean( "CanEditConverted", canEditConverted );
  }

  public boolean isAutoConvertUsers()
  {
    return _bbAttributes.getSafeBoolean( "AutoConvertUsers" ).booleanValue();
  }

  public void setAutoConvertUsers( boolean autoConvertUsers )
  {
    _bbAttributes.setBoolean( "AutoConvertUsers", autoConvertUsers );
  }

  /**
   * Null until set, because the constructor default is null.
   */
  public ResolutionUseCase getResolutionUseCase()
  {
    return (ResolutionUseCase) _bbAttributes.getObject( "ResolutionUseCase" );
  }

  public void setResolutionUseCase( ResolutionUseCase resolutionUseCase )
  {
    _bbAttributes.setObject( "ResolutionUseCase", resolutionUseCase );
  }

  public ResolutionStringType getResolutionStringType()
  {
    return (ResolutionStringType) _bbAttributes.getObject( "ResolutionStringType" );
  }

  public void setResolutionStringType( ResolutionStringType resolutionStringType )
  {
    _bbAttributes.setObject( "ResolutionStringType", resolutionStringType );
  }

  /**
   * The text that ResolutionStringType puts on a user name or course id. It may be null; see
   * apply().
   */
  public String getResolutionString()
  {
    return _bbAttributes.getString( "ResolutionString" );
  }

  public void setResolutionString( String resolutionString )
  {
    _bbAttributes.setString( "ResolutionString", resolutionString );
  }

  /**
   * When a user name or course id coming from the integration is resolved (made unique) with the
   * resolution string.
   */
  public static enum ResolutionUseCase
  {
    Never, OnCollision, Always
  }

  /**
   * Where the resolution string is put on the value it resolves.
   */
  public static enum ResolutionStringType
  {
    /**
     * With resolution "ext_", value "jsmith" becomes "ext_jsmith". A null resolution adds nothing.
     */
    Prefix
    {
      @Override
      public String apply( String value, String resolution )
      {
        return StringUtil.valueOf( resolution, "" ) + value;
      }
    },
    /**
     * With resolution "_ext", value "jsmith" becomes "jsmith_ext". A null resolution adds nothing.
     */
    Suffix
    {
      @Override
      public String apply( String value, String resolution )
      {
        return value + StringUtil.valueOf( resolution, "" );
      }
    };

    /**
     * @return <code>value</code> with the resolution string put on
     */
    public abstract String apply( String value, String resolution );
  }
}

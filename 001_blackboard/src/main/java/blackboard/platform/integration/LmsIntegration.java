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

  public LmsIntegration()
  {
    _bbAttributes.setString( "institutionGlcid", null );
    _bbAttributes.setString( "shortName", null );
    _bbAttributes.setString( "longName", null );
    _bbAttributes.setString( "connectorType", null );
    _bbAttributes.setInteger( "connectorVersion", 0 );
    _bbAttributes.setId( "tabId", Id.UNSET_ID );
    _bbAttributes.setId( "dataSourceId", Id.UNSET_ID );
    _bbAttributes.setString( "dataSourceBatchUid", null );
    _bbAttributes.setString( "dataSourceDescription", null );
    _bbAttributes.setInteger( "delegationPriority", 0 );
    _bbAttributes.setId( "roleId", Id.UNSET_ID );
    _bbAttributes.setString( "roleName", null );
    _bbAttributes.setBoolean( "hiddenIntegration", false );
    _bbAttributes.setBoolean( "deletePending", false );
    _bbAttributes.setBoolean( "canEditConverted", false );
    _bbAttributes.setBoolean( "autoConvertUsers", false );
    _bbAttributes.setObject( "resolutionUseCase", null );
    _bbAttributes.setObject( "resolutionStringType", null );
    _bbAttributes.setString( "resolutionString", null );
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getInstitutionGlcid()
  {
    return _bbAttributes.getString( "institutionGlcid" );
  }

  public void setInstitutionGlcid( String institutionGlcid )
  {
    _bbAttributes.setString( "institutionGlcid", institutionGlcid );
  }

  public String getShortName()
  {
    return _bbAttributes.getString( "shortName" );
  }

  public void setShortName( String shortName )
  {
    _bbAttributes.setString( "shortName", shortName );
  }

  public String getLongName()
  {
    return _bbAttributes.getString( "longName" );
  }

  public void setLongName( String longName )
  {
    _bbAttributes.setString( "longName", longName );
  }

  public String getConnectorType()
  {
    return _bbAttributes.getString( "connectorType" );
  }

  public void setConnectorType( String connectorType )
  {
    _bbAttributes.setString( "connectorType", connectorType );
  }

  public int getConnectorVersion()
  {
    return _bbAttributes.getSafeInteger( "connectorVersion" ).intValue();
  }

  public void setConnectorVersion( int connectorVersion )
  {
    _bbAttributes.setInteger( "connectorVersion", connectorVersion );
  }

  public Id getTabId()
  {
    return _bbAttributes.getId( "tabId" );
  }

  public void setTabId( Id tabId )
  {
    _bbAttributes.setId( "tabId", tabId );
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getId( "dataSourceId" );
  }

  public void setDataSourceId( Id dataSourceId )
  {
    _bbAttributes.setId( "dataSourceId", dataSourceId );
  }

  public String getDataSourceBatchUid()
  {
    return _bbAttributes.getString( "dataSourceBatchUid" );
  }

  public void setDataSourceBatchUid( String dataSourceBatchUid )
  {
    _bbAttributes.setString( "dataSourceBatchUid", dataSourceBatchUid );
  }

  public String getDataSourceDescription()
  {
    return _bbAttributes.getString( "dataSourceDescription" );
  }

  public void setDataSourceDescription( String dataSourceDescription )
  {
    _bbAttributes.setString( "dataSourceDescription", dataSourceDescription );
  }

  public int getDelegationPriority()
  {
    return _bbAttributes.getSafeInteger( "delegationPriority" ).intValue();
  }

  public void setDelegationPriority( int delegationPriority )
  {
    _bbAttributes.setInteger( "delegationPriority", delegationPriority );
  }

  public Id getRoleId()
  {
    return _bbAttributes.getId( "roleId" );
  }

  public void setRoleId( Id roleId )
  {
    _bbAttributes.setId( "roleId", roleId );
  }

  public String getRoleName()
  {
    return _bbAttributes.getString( "roleName" );
  }

  public void setRoleName( String roleName )
  {
    _bbAttributes.setString( "roleName", roleName );
  }

  public boolean isHiddenIntegration()
  {
    return _bbAttributes.getSafeBoolean( "hiddenIntegration" ).booleanValue();
  }

  public void setHiddenIntegration( boolean hiddenIntegration )
  {
    _bbAttributes.setBoolean( "hiddenIntegration", hiddenIntegration );
  }

  public boolean isDeletePending()
  {
    return _bbAttributes.getSafeBoolean( "deletePending" ).booleanValue();
  }

  public void setDeletePending( boolean deletePending )
  {
    _bbAttributes.setBoolean( "deletePending", deletePending );
  }

  public boolean getCanEditConverted()
  {
    return _bbAttributes.getSafeBoolean( "canEditConverted" ).booleanValue();
  }

  public void setCanEditConverted( boolean canEditConverted )
  {
    _bbAttributes.setBoolean( "canEditConverted", canEditConverted );
  }

  public boolean isAutoConvertUsers()
  {
    return _bbAttributes.getSafeBoolean( "autoConvertUsers" ).booleanValue();
  }

  public void setAutoConvertUsers( boolean autoConvertUsers )
  {
    _bbAttributes.setBoolean( "autoConvertUsers", autoConvertUsers );
  }

  public ResolutionUseCase getResolutionUseCase()
  {
    return (ResolutionUseCase) _bbAttributes.getObject( "resolutionUseCase" );
  }

  public void setResolutionUseCase( ResolutionUseCase resolutionUseCase )
  {
    _bbAttributes.setObject( "resolutionUseCase", resolutionUseCase );
  }

  public ResolutionStringType getResolutionStringType()
  {
    return (ResolutionStringType) _bbAttributes.getObject( "resolutionStringType" );
  }

  public void setResolutionStringType( ResolutionStringType resolutionStringType )
  {
    _bbAttributes.setObject( "resolutionStringType", resolutionStringType );
  }

  public String getResolutionString()
  {
    return _bbAttributes.getString( "resolutionString" );
  }

  public void setResolutionString( String resolutionString )
  {
    _bbAttributes.setString( "resolutionString", resolutionString );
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
    Prefix
    {
      @Override
      public String apply( String value, String resolution )
      {
        return StringUtil.valueOf( resolution, "" ) + value;
      }
    },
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

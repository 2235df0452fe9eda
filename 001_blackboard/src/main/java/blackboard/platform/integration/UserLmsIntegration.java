package blackboard.platform.integration;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Links a user to the external learning system (LMS integration) the user comes from, with the
 * user name and sourced id there.
 */
public class UserLmsIntegration extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType( UserLmsIntegration.class );

  /**
   * Every attribute is registered with its default before reset(), which stays the last call. Ids
   * start as Id.UNSET_ID rather than null.
   */
  public UserLmsIntegration()
  {
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setId( "LmsIntegrationId", Id.UNSET_ID );
    _bbAttributes.setString( "LmsUsername", null );
    // The sourcedid source and id together identify the user in the integrated system.
    _bbAttributes.setString( "SourcedidSource", null );
    _bbAttributes.setString( "SourcedidId", null );
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getUserId()
  {
    return _bbAttributes.getId( "UserId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "UserId", userId );
  }

  public Id getLmsIntegrationId()
  {
    return _bbAttributes.getId( "LmsIntegrationId" );
  }

  public void setLmsIntegrationId( Id lmsIntegrationId )
  {
    _bbAttributes.setId( "LmsIntegrationId", lmsIntegrationId );
  }

  public String getLmsUsername()
  {
    return _bbAttributes.getString( "LmsUsername" );
  }

  public void setLmsUsername( String lmsUsername )
  {
    _bbAttributes.setString( "LmsUsername", lmsUsername );
  }

  public String getSourcedidSource()
  {
    return _bbAttributes.getString( "SourcedidSource" );
  }

  public void setSourcedidSource( String sourcedidSource )
  {
    _bbAttributes.setString( "SourcedidSource", sourcedidSource );
  }

  public String getSourcedidId()
  {
    return _bbAttributes.getString( "SourcedidId" );
  }

  public void setSourcedidId( String sourcedidId )
  {
    _bbAttributes.setString( "SourcedidId", sourcedidId );
  }
}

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

  public UserLmsIntegration()
  {
    _bbAttributes.setId( "userId", Id.UNSET_ID );
    _bbAttributes.setId( "lmsIntegrationId", Id.UNSET_ID );
    _bbAttributes.setString( "lmsUsername", null );
    _bbAttributes.setString( "sourcedidSource", null );
    _bbAttributes.setString( "sourcedidId", null );
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getUserId()
  {
    return _bbAttributes.getId( "userId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "userId", userId );
  }

  public Id getLmsIntegrationId()
  {
    return _bbAttributes.getId( "lmsIntegrationId" );
  }

  public void setLmsIntegrationId( Id lmsIntegrationId )
  {
    _bbAttributes.setId( "lmsIntegrationId", lmsIntegrationId );
  }

  public String getLmsUsername()
  {
    return _bbAttributes.getString( "lmsUsername" );
  }

  public void setLmsUsername( String lmsUsername )
  {
    _bbAttributes.setString( "lmsUsername", lmsUsername );
  }

  public String getSourcedidSource()
  {
    return _bbAttributes.getString( "sourcedidSource" );
  }

  public void setSourcedidSource( String sourcedidSource )
  {
    _bbAttributes.setString( "sourcedidSource", sourcedidSource );
  }

  public String getSourcedidId()
  {
    return _bbAttributes.getString( "sourcedidId" );
  }

  public void setSourcedidId( String sourcedidId )
  {
    _bbAttributes.setString( "sourcedidId", sourcedidId );
  }
}

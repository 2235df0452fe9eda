package blackboard.platform.deployment.service.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.deployment.Response;

/**
 * A stored response of a recipient to a deployment.
 */
public class ResponseImpl extends BbObject implements Response
{
  private static final long serialVersionUID = 1L;
  /**
   * Ids of responses are made with this one data type in ResponseDbMap and ResponseManagerImpl.
   */
  public static final DataType DATA_TYPE = new DataType( ResponseImpl.class );

  public ResponseImpl()
  {
    // Every attribute mapped in ResponseDbMap gets a default here: unset ids, and null strings and
    // status. The names must match the mapping exactly.
    _bbAttributes.setId( "BaseId", Id.UNSET_ID );
    _bbAttributes.setId( "DeploymentId", Id.UNSET_ID );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setString( "EmailAddress", null );
    _bbAttributes.setString( "PersonName", null );
    _bbAttributes.setString( "OwnerTitle", null );
    _bbAttributes.setObject( "Status", null );
    // Called only after all the defaults above are in place.
    _bbAttributes.reset();
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getBaseId()
  {
    return _bbAttributes.getId( "BaseId" );
  }

  public void setBaseId( Id baseId )
  {
    _bbAttributes.setId( "BaseId", baseId );
  }

  public Id getDeploymentId()
  {
    return _bbAttributes.getId( "DeploymentId" );
  }

  public void setDeploymentId( Id deploymentId )
  {
    _bbAttributes.setId( "DeploymentId", deploymentId );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getId( "CourseId" );
  }

  public void setCourseId( Id courseId )
  {
    _bbAttributes.setId( "CourseId", courseId );
  }

  public Id getUserId()
  {
    return _bbAttributes.getId( "UserId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "UserId", userId );
  }

  public String getEmailAddress()
  {
    return _bbAttributes.getString( "EmailAddress" );
  }

  public void setEmailAddress( String emailAddress )
  {
    _bbAttributes.setString( "EmailAddress", emailAddress );
  }

  public String getPersonName()
  {
    return _bbAttributes.getString( "PersonName" );
  }

  public void setPersonName( String personName )
  {
    _bbAttributes.setString( "PersonName", personName );
  }

  public String getOwnerTitle()
  {
    return _bbAttributes.getString( "OwnerTitle" );
  }

  public void setOwnerTitle( String ownerTitle )
  {
    _bbAttributes.setString( "OwnerTitle", ownerTitle );
  }

  public Response.Status getStatus()
  {
    // The cast holds because only setStatus writes Status. The value is null until a status is
    // set.
    return (Response.Status) _bbAttributes.getObject( "Status" );
  }

  public void setStatus( Response.Status status )
  {
    _bbAttributes.setObject( "Status", status );
  }
}

package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.ResponseManager;
import blackboard.platform.deployment.service.internal.ResponseDbLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The responses (table response) to the deployments (table deployment) of one instrument type.
 */
public class ResponseManagerImpl implements ResponseManager
{
  private final String _instrumentType;

  public ResponseManagerImpl( String instrumentType )
  {
    _instrumentType = instrumentType;
  }

  @Override
  public String getInstrumentType()
  {
    return _instrumentType;
  }

  /**
   * Loads the responses in the order they were made; each criterion left null is not applied.
   */
  @Override
  public List<Response> getResponses( Id deploymentId, Id userId, Id courseId, Response.Status status )
  {
    // The join limits every query to this manager's instrument type, even when a deployment id is
    // given.
    StringBuilder sql = new StringBuilder( "select r.pk1 from response r join deployment d on d.pk1 = r.deployment_pk1 "
                                           + "where d.instrument_type = ?" );
    // Values are added in the same order as their placeholders; keep the two in step.
    List<Object> values = new ArrayList<Object>();
    values.add( _instrumentType );
    if ( deploymentId != null )
    {
      sql.append( " and r.deployment_pk1 = ?" );
      values.add( deploymentId );
    }
    if ( userId != null )
    {
      sql.append( " and r.users_pk1 = ?" );
      values.add( userId );
    }
    if ( courseId != null )
    {
      sql.append( " and r.crsmain_pk1 = ?" );
      values.add( courseId );
    }
    if ( status != null )
    {
      sql.append( " and r.status = ?" );
      // Status is bound as its mapped value, the form the status column holds.
      values.add( EnumValueMappingHelper.getMapping( status ) );
    }
    // Ascending key order, which the method comment takes as the order the responses were made.
    sql.append( " order by r.pk1" );
    List<Response> result = new ArrayList<Response>();
    try
    {
      ResponseDbLoader loader = ResponseDbLoader.Default.getInstance();
      for ( Id id : JdbcQueryHelper.get( sql.toString() ).setParameters( values.toArray() )
          .getAllIds( ResponseImpl.DATA_TYPE ) )
      {
        // One further load per matching id.
        result.add( loader.loadById( id, null ) );
      }
    }
    catch ( PersistenceException e )
    {
      // Checked persistence failures, from the loader lookup or a load, are rethrown unchecked
      // with the instrument type named.
      throw new PersistenceRuntimeException( "Unable to load the responses of " + _instrumentType, e );
    }
    return result;
  }
}

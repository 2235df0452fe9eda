package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.internal.ResponseDbLoader;

import java.sql.Connection;

/**
 * Loads the response of one recipient of a deployment.
 */
public class ResponseDbLoaderImpl extends NewBaseDbLoader<Response> implements ResponseDbLoader
{
  /**
   * Filters on the "id" attribute of ResponseDbMap. The connection goes to the base loader as
   * given; ResponseManagerImpl passes null.
   */
  public Response loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ResponseDbMap.MAP );
    query.addWhere( "id", id );
    return super.loadObject( query, con );
  }
}

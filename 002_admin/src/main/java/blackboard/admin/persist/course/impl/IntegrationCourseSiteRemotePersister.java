/*
 * Sends course sites to the server for conversion instead of storing them. Both save methods build
 * a convert request with the admincourse ClientUtility and run it through the inherited
 * executeSoapCall. The licensing check is overridden to do nothing, and the session methods and
 * remove always throw PersistenceException. The list save deserializes the server's answer into
 * RemoteResults, while the single save ignores the response.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.course.IntegrationCourseSitePersister;
import blackboard.admin.persist.course.impl.soap.admincourse.ClientUtility;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.List;

/**
 * Courses Persister Implementation for use with the remote client library
 *
 */
public class IntegrationCourseSiteRemotePersister extends AdminPersister implements IntegrationCourseSitePersister
{

  /**
   * @see blackboard.admin.persist.impl.AdminPersister#checkApiLicensing()
   */
  @Override
  protected void checkApiLicensing()
  {
    // no licensing check for this persister
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#createSession(java.lang.String)
   */
  @Override
  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#createSession(java.lang.String, java.lang.String)
   */
  @Override
  public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#closeSession(java.lang.String)
   */
  @Override
  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#save(blackboard.admin.data.IAdminObject, java.lang.String)
   */
  @Override
  public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    // The session id is not sent, and an argument that is not a CourseSite fails the cast before
    // any call.
    req.convert((CourseSite) obj);
    // The response is discarded, so only a failed call surfaces here as an exception.
    executeSoapCall(req);
    return;
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#save(java.util.List, java.lang.String)
   */
  @Override
  public Results save(List<CourseSite> objList, String strSessionId) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // The session id parameter is accepted but is not put into the request.
    req.convert(objList);
    ServerResponse response = executeSoapCall(req);
    // results may be null
    Object obj = response.getResults();
    if (obj == null)
    {
      // A null result yields null rather than an empty Results, so callers must check for null
      // before reading error counts.
      return null;
    }
    // A non-null result is a RemoteResults serialized to a string, and the cast expects exactly
    // that type.
    RemoteResults results = (RemoteResults) ObjectSerializer.deSerializeObject((String) obj);
    return results;
  }

  /**
   * @see blackboard.admin.persist.course.IntegrationCourseSitePersister#remove(java.util.List)
   */
  @Override
  public Results remove(List<CourseSite> objList) throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }
}

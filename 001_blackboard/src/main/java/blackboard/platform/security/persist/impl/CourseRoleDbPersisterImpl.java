/*
 * Writes and deletes course_roles rows using CourseRoleDbMap, and after each successful change
 * asks the persistence manager to refresh the loader named "CourseRoleDbLoader", whose cached
 * lookups would otherwise keep returning old roles. init must run first: it initialises the base
 * persister with the manager and sets up permissions under the "CourseRole" name, and _pm and
 * _deletePermission, used below, come from that base class.
 */
package blackboard.platform.security.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.CourseRoleDbPersister;

import java.sql.Connection;

public class CourseRoleDbPersisterImpl extends NewBaseDbPersister<CourseRole> implements
    CourseRoleDbPersister
{
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    initPermissions("CourseRole");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.security.persist.CourseRoleDbPersister#persist(blackboard.platform.security.CourseRole
   * )
   */
  @Override
  public void persist(CourseRole target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.security.persist.CourseRoleDbPersister#persist(blackboard.platform.security.CourseRole
   * , java.sql.Connection)
   */
  @Override
  public void persist(CourseRole target, Connection con) throws ValidationException, PersistenceException
  {
    // The refresh runs only when doPersist returns normally; a ValidationException or
    // PersistenceException leaves the cache as it was.
    super.doPersist(CourseRoleDbMap.MAP, target, con);
    notifyCache();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.persist.CourseRoleDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, (Connection)null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.security.persist.CourseRoleDbPersister#deleteById(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The check comes before the query is built, so a failing check stops the method before any
    // database work.
    SecurityUtil.checkPermission(_deletePermission);

    // Deletion goes through a delete procedure that takes the id as its parameter, not a plain
    // DELETE statement.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseRoleDbMap.MAP);
    query.addParameter("id", id);

    super.runQuery(query, con);
    notifyCache();
  }

  private void notifyCache() throws PersistenceException
  { 
    // Refreshes by loader name, the same name the loader's cache keys and its refreshCache filter
    // use.
    _pm.refreshLoader("CourseRoleDbLoader");
  }
}

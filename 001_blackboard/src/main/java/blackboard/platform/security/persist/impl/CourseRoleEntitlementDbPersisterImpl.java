package blackboard.platform.security.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;
import blackboard.platform.security.persist.CourseRoleEntitlementDbPersister;

import java.sql.Connection;

/**
 * Every write flushes both the entitlement cache for the affected role and the course role loader
 * cache.
 */
public class CourseRoleEntitlementDbPersisterImpl extends NewBaseDbPersister<RoleEntitlement>
    implements CourseRoleEntitlementDbPersister
{
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);

    // Registers the permissions under the name "CourseRoleEntitlement", after the base persister
    // is initialised.
    initPermissions("CourseRoleEntitlement");
  }

  /**
   * {@inheritDoc}
   *
   * @See blackboard.persist.Persister#persist(blackboard.persist.PersistentObject)
   */
  @Override
  public void persist(RoleEntitlement target) throws ValidationException, PersistenceException
  {
    // Passes a null connection, so the base persister chooses the connection.
    persist(target, null);
  }

  /**
   * {@inheritDoc}
   *
   * @See blackboard.persist.Persister#persist(blackboard.persist.PersistentObject, java.sql.Connection)
   */
  @Override
  public void persist(RoleEntitlement target, Connection con) throws ValidationException,
      PersistenceException
  {
    // The cache is flushed only after doPersist returns; if it throws, nothing is flushed.
    super.doPersist(CourseRoleEntitlementDbMap.MAP, target, con);
    // The role identifier is read from target, so the flush covers only that role.
    notifyCache(target.getRoleIdentifier());
  }

  /**
   * {@inheritDoc}
   *
   * @See blackboard.persist.Persister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * {@inheritDoc}
   *
   * @See blackboard.persist.Persister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The permission is checked before the load and the delete, so a caller without it changes
    // nothing.
    SecurityUtil.checkPermission(_deletePermission);

    CourseRoleEntitlementDbLoader loader = CourseRoleEntitlementDbLoader.Default.getInstance();
    // The row is loaded before the delete, because its role identifier is needed afterwards to
    // flush the cache. A missing id throws before any delete.
    RoleEntitlement entitlement = loader.loadById(id, con);
    String sRoleVal = entitlement.getRoleIdentifier();
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseRoleEntitlementDbMap.MAP);
    query.addParameter("id", id);
    // notifyCache runs only if the delete query returns normally.
    super.runQuery(query, con);
    notifyCache(sRoleVal);
  }

  /**
   * Cache failures are logged, not rethrown, because the database write has already finished. Each
   * fallback flushes a wider cache to make up for the failure.
   */
  private void notifyCache(String sRoleVal)
  {
    EntitlementCache cache = EntitlementCache.getInstance();

    try
    {
      // "courseRole" must match the role type used when the cache is filled, or the flush removes
      // nothing.
      cache.flushEntitlementsByRoleName("courseRole", sRoleVal);
    }
    catch (Exception e)
    {
      String msg = "Error flushing course-role entitlement cache. " +
          "Flushing the entire entitlement cache instead.";
      LogServiceFactory.getInstance().logError(msg, e);
      // Flushing every entitlement is the fallback, so stale entries cannot remain for this role.
      cache.flushAllEntitlements();
    }
    try
    {
      // Runs whether or not the entitlement flush above succeeded. Only PersistenceException is
      // caught, so any other exception from the refresh reaches the caller after the database
      // write is done.
      CourseRoleDbLoader.Default.getInstance().refreshCache();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to refresh course role loader cache - flushing all caches", e);
      // If the loader refresh fails, the whole core cache is flushed instead.
      CoreCache.getInstance().flushAll();
    }
  }
}

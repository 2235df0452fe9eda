/*
 * Writes and deletes entitlement rows through EntitlementDbMap and, after each successful change,
 * flushes every entitlement from the shared EntitlementCache so later reads see the new state.
 * init must be called before use: it turns off the insert procedure, initialises the base
 * persister with the manager, then sets up permissions under the "Entitlement" name, which is
 * where deleteById's _deletePermission comes from.
 */
package blackboard.platform.security.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.EntitlementDbPersister;

import java.sql.Connection;

public class EntitlementDbPersisterImpl extends NewBaseDbPersister<Entitlement> implements
    EntitlementDbPersister
{
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    // Called ahead of super.init, so the base class is initialised with insert procedures already
    // turned off.
    setUseInsertProcedure(false);
    super.init(pm, appVersion);
    initPermissions("Entitlement");
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.persist.EntitlementDbPersister#persist(blackboard.platform
   * .security.Entitlement)
   */
  @Override
  public void persist(Entitlement target) throws ValidationException, PersistenceException
  {
    persist(target, (Connection)null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.persist.EntitlementDbPersister#persist(blackboard.platform
   * .security.Entitlement, java.sql.Connection)
   */
  @Override
  public void persist(Entitlement target, Connection con) throws ValidationException,
      PersistenceException
  {
    // The flush runs only after doPersist returns; if it throws, cached entitlements stay as they
    // were.
    super.doPersist(EntitlementDbMap.MAP, target, con);
    notifyCache();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.persist.EntitlementDbPersister#deleteById(blackboard.persist.Id)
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
   * blackboard.platform.security.persist.EntitlementDbPersister#deleteById(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // A failing permission check stops the delete before the query is built.
    SecurityUtil.checkPermission(_deletePermission);

    // Unlike the course role persister, rows are removed with a plain delete filtered on "id"
    // rather than a delete procedure.
    SimpleDeleteQuery query = new SimpleDeleteQuery(EntitlementDbMap.MAP);
    query.addWhere("id", id);

    super.runQuery(query, con);
    notifyCache();
  }

  private void notifyCache()
  {
    EntitlementCache cache = EntitlementCache.getInstance();
    // Flushes all cached entitlements, not only the one changed, so a single persist or delete
    // empties the entitlement cache.
    cache.flushAllEntitlements();
  }
}

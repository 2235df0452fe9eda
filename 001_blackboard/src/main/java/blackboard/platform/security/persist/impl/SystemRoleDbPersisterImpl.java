package blackboard.platform.security.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserCache;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.platform.security.persist.SystemRoleDbPersister;
import blackboard.platform.user.UserManagerFactory;
import blackboard.platform.user.event.UserLifecycleEventManager;

import java.sql.Connection;
import java.util.List;

/**
 * Every write clears the system role loader cache, so cached identifier lookups never outlive a
 * change.
 */
public class SystemRoleDbPersisterImpl extends NewBaseDbPersister<SystemRole>
    implements SystemRoleDbPersister
{
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);

    // This sets up the permissions checked in deleteById, such as _deletePermission.
    initPermissions("SystemRole");
  }


  /**
   * Persists an SystemRole to the db. If the SystemRole already exists it will update the
   * existing SystemRole if not it will insert a new SystemRole into the db.
   *
   * After a persist it will notify the cache.
   * @param target the SystemRole obj to persist
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(SystemRole target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(SystemRole target, Connection con)
    throws ValidationException, PersistenceException
  {
    super.doPersist( SystemRoleDbMap.MAP, target, con );
    // The cache is cleared only after doPersist returns, so a failed write leaves the cache as it
    // was.
    notifyCache();
  }

  /**
   * Delete the SystemRole with the corresponding Id from the db.
   * @param id the id of the SystemRole
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);

    // This lookup runs on con, inside the caller's transaction. A missing id throws
    // KeyNotFoundException before anything is deleted.
    SystemRole role = SystemRoleDbLoader.Default.getInstance().loadById(id, con);
    String[] ids = new String[] {role.getIdentifier()};

    //get all users that are going to be affected
    List<User> userList = UserManagerFactory.getInstance().loadBySystemRoleSearch(ids, false,
        false);

    DeleteProcedureQuery query = new DeleteProcedureQuery(SystemRoleDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);

    //broadcast modify user event to each user affected by this delete
    UserLifecycleEventManager userEventMgr = UserLifecycleEventManager.Factory.getInstance();
    UserCache userCache = UserCache.getInstance();
    // For each affected user, the old state is compared with the state reloaded after the delete.
    for (User oldUser : userList)
    {
      //flush the user from the cache so we grab the new version from the db
      userCache.flushById(oldUser.getId());
      // This reload happens after the flush, so it returns the user from the database as it is
      // after the delete.
      User newUser = UserDbLoader.Default.getInstance().loadById(oldUser.getId());
      userEventMgr.handleUserModified(oldUser, newUser);
    }

    // The role cache is cleared last, after all user events have been sent.
    notifyCache();
  }

  private void notifyCache() throws PersistenceException
  {
    _pm.refreshLoader("SystemRoleDbLoader");
  }

}

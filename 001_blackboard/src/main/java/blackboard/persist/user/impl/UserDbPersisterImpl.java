/*
 * Saves and deletes user rows, links observers to users, and back-fills a missing UUID on a stored
 * user. Every persist overload ends in persistInternal, which checks permission, gives the user a
 * UUID if it has none, loads the prior row on updates, writes through the base persister, raises a
 * create or modify lifecycle event, and flushes the shared user cache. Deletes end in delete(User,
 * Connection), which runs the registered pre-deletion listeners, the delete procedure and a
 * deletion event, and in its finally block flushes the user and portal-role caches. Overloads
 * without a connection pass null down.
 */
package blackboard.persist.user.impl;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.MaxUsersLicenseLimitException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.role.impl.UserPortalRoleCache;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.user.UserDbPersisterEx;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.user.UserManagerListener;
import blackboard.platform.user.event.UserLifecycleEventManager;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

public class UserDbPersisterImpl extends NewBaseDbPersister<User> implements UserDbPersister, UserDbPersisterEx
{
  @Override
  public void persist(User user) throws ValidationException, PersistenceException,
      MaxUsersLicenseLimitException
  {
    // Delegates with no caller connection; the cache flush still happens because the two-argument
    // overload passes false.
    persist(user, null);
  }

  @Override
  public void persist(User user, Connection connection) throws ValidationException,
      PersistenceException, MaxUsersLicenseLimitException
  {
    persistInternal(user, connection, false);
  }

  @Override
  public void persist(User user, boolean doNotNotifyCacheReplicators) throws PersistenceException,
      ValidationException, MaxUsersLicenseLimitException
  {
    // With true, persistInternal skips the _userCache.flush call in its finally block.
    persistInternal(user, null, doNotNotifyCacheReplicators);
  }

  /**
   * Persists a user to the database.
   * 
   * @param user The user to persist
   * @param connection The optional connection to use to perform the persist on
   * @param doNotNotifyCacheReplicators Disables notification to cache replicators, which is sent
   *          at the end of this method. If set to true, the framework is expected to handle cache
   *          replication
   * @throws PersistenceException
   * @throws ValidationException
   */
  private void persistInternal(User user, Connection connection, boolean doNotNotifyCacheReplicators) throws ValidationException,
      PersistenceException, MaxUsersLicenseLimitException
  {
    // Checked first, so a caller without persist permission fails before the user's UUID is
    // changed or any row is loaded.
    SecurityUtil.checkPermission(_persistPermission);

    if(StringUtil.isEmpty(user.getRawUuid()))
    {
      // if no UUID, then a new one is being created whether the user is added
      // or updated
      user.setUuid(UuidFactory.createUuid());
    }

    // check if insert or update
    boolean isUpdate = !PersistUtil.willRequireInsert(user.getId());
    // Stays null on insert; only the update branch hands it to handleUserModified.
    User oldUser = null;
    if(isUpdate)
    {
      // if update, load the existing user
      UserDbLoaderEx userLoader = UserDbLoaderEx.Default.getInstance();
      // Loaded before the write, so the modify event receives the stored values as they were
      // before this persist.
      oldUser = userLoader.loadByIdIgnoreRowStatus(user.getId());
    }

    try
    {
      // Decides insert versus update from the user's id and uses the caller's connection when one
      // was given.
      super.doPersist(UserDbMap.MAP, user, connection);

      // Events fire only after doPersist returns; a failed write throws before any event is
      // raised.
      final UserLifecycleEventManager eventManager = UserLifecycleEventManager.Factory.getInstance();
      if(isUpdate)
      {
        eventManager.handleUserModified(oldUser, user);
      }
      else
      {
        eventManager.handleUserCreated(user.getId());
      }
    }
    catch(PersistenceException e)
    {
      // License exhaustion is recognised only through the message text of an underlying
      // SQLException.
      final Throwable t = e.getCause();
      if(t instanceof SQLException)
      {
        SQLException sqle = (SQLException) t;
        String msg = sqle.getMessage();

        // Substring match on the database message; any other failure, including a null message,
        // falls through to rethrow the original exception unchanged.
        if(null != msg && msg.indexOf("Number of users has reached the maximum limit") > -1)
        {
          // The localized plural label is inserted into the platform message, so the error reads
          // in the user's language.
          final String usersLabel = BundleManagerFactory
              .getInstance()
              .getBundle("user")
              .getString("users.label.lowercase.plural");
          final String userFriendlyErrorMsg = BundleManagerFactory
              .getInstance()
              .getBundle("platform")
              .getString("db.persist.error.max.license.limit.reached", usersLabel);
          // Keeps the SQLException as the cause for logs while showing callers the friendly
          // message.
          throw new MaxUsersLicenseLimitException(userFriendlyErrorMsg, sqle);
        }
      }
      throw e;
    }
    finally
    {
      // Runs on success and on failure, so the cache is flushed even when the write threw.
      if(!doNotNotifyCacheReplicators)
      {
        _userCache.flush(user);
      }
    }
  }

  @Override
  public void deleteById(Id userId) throws KeyNotFoundException, PersistenceException
  {
    deleteById(userId, null);
  }

  @Override
  public void deleteById(Id userId, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    // Loads the whole user first so listeners and the deletion event receive the object, not just
    // its id.
    User user = UserDbLoader.Default.getInstance().loadById(userId, connection);
    delete(user, connection);
  }

  @Override
  public void delete(User user) throws KeyNotFoundException, PersistenceException
  {
    delete(user, null);
  }

  @Override
  public void delete(User user, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    // A null user is reported as a missing key rather than failing later on getId.
    if(user == null)
    {
      throw new KeyNotFoundException("No user specified to delete");
    }

    Id userId = user.getId();
    try
    {
      // Sits inside the try, so the cache flushes in the finally block run even when permission is
      // denied.
      SecurityUtil.checkPermission(_deletePermission1);

      // For an id that is not valid, listeners, the delete procedure and the event are all
      // skipped, yet the caches are still flushed.
      if(_pm.isValidId(userId))
      {
        // Lets go find all our listeners who need to delete their bits.
        Collection<UserManagerListener> listeners = ExtensionRegistryFactory.getInstance().getExtensions(
            "blackboard.platform.userManagerListener");
        // Listeners run before the delete procedure, while the user row still exists.
        for(UserManagerListener listener : listeners)
        {
          listener.processImmediatePreUserDeletion(user);
        }

        DeleteProcedureQuery query = new DeleteProcedureQuery(UserDbMap.MAP);
        query.addParameter("id", userId);
        // Runs on the caller's connection when one was given.
        super.runQuery(query, connection);

        // notify EventManager of user deletion
        UserLifecycleEventManager.Factory.getInstance().handleUserDeleted(user);
      }
    }
    catch(PersistenceRuntimeException e)
    {
      // Runtime persistence failures from listeners, the query or the event are passed to
      // convertToCheckedPE.
      e.convertToCheckedPE();
    }
    finally
    {
      // Flushes by id, since the finally block runs whether or not the row was deleted.
      _userCache.flushById(userId);
      UserPortalRoleCache.getInstance().flushEntry(userId);
    }
  }

  public void assignObserver(Id observerId, Id userId) throws PersistenceException
  {
    assignObserver(observerId, userId, null);
  }

  public void assignObserver(Id observerId, Id userId, Connection connection) throws PersistenceException
  {
    // Linking an observer needs the same persist permission as saving a user.
    SecurityUtil.checkPermission(_persistPermission);
    AssignObserverQuery query = new AssignObserverQuery(observerId, userId);
    _pm.runDbQuery(query, connection);
  }

  /**
   * Calls the observer_user_cr procedure with the observer and user ids as inputs and pk1 as an
   * output.
   */
  private static class AssignObserverQuery extends StoredProcedureQuery
  {
    private Id _observerId = null;
    private Id _userId = null;

    public AssignObserverQuery(Id observerId, Id userId)
    {
      super("observer_user_cr");
      _observerId = observerId;
      _userId = userId;
      addInputParameter("observer_pk1");
      addInputParameter("users_pk1");
      addOutputParameter("pk1");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("observer_pk1"), _observerId);
      Bb5Util.setId(stmt, getColumnPosition("users_pk1"), _userId);
      // The pk1 output is registered only when results are not read from a result set.
      if(!getUseResultSet())
      {
        stmt.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
      }
    }
  }
  
  @Override
  public void generateAndPersistUuid(User user)
  {
    // Any PersistenceException or unavailable connection is logged and rethrown unchecked.
    try
    {
      final Id id = user.getId();
      // Does nothing for a user without a valid stored primary key, because there is no row to
      // update.
      if(!Id.isValidPkId(id))
      {
        return;
      }
    
      String uuid = user.getRawUuid();
      // Does nothing when a UUID is already present.
      if(StringUtil.notEmpty(uuid))
      {
        return;
      }
    
      Connection con = null;
      final BbDatabase database = DatabaseContainer.getDefaultInstance().getBbDatabase();
      final ConnectionManager connectionManager = database.getConnectionManager();
    
      try
      {
        // The connection is obtained outside any current transaction and is released in the
        // finally block.
        con = connectionManager.getConnectionOutsideTransaction();
        // The "uuid is null" guard leaves a UUID set by another writer untouched; the read-back
        // below then returns that one.
        JdbcQueryHelper update = new JdbcQueryHelper(con, "update users set uuid=? where pk1=? and uuid is null");
        update.setString(1, UuidFactory.createUuid());
        update.setId(2, id);
        update.execute();
        // Flushes the cached copy so later loads see the new UUID.
        _userCache.flushById(id);
    
        JdbcQueryHelper confirm = new JdbcQueryHelper(con, "select uuid from users where pk1=?");
        confirm.setId(1, id);
        confirm.executeQuery();
        // Reads back whatever is now stored, whether it was written here or by another writer.
        uuid = confirm.getFirstString(null);
        if(StringUtil.isEmpty(uuid))
        {
          // An empty read-back means neither this update nor any other writer left a UUID.
          throw new PersistenceException("Failed to set/get uuid for " + id.toExternalString());
        }
        // Copies the stored value onto the passed object so it matches the row.
        user.setUuid(uuid);
      }
      finally
      {
        // con is still null if obtaining the connection threw.
        if(con != null)
        {
          connectionManager.releaseConnectionOutsideTransaction(con);
        }
      }
    }
    catch(PersistenceException | ConnectionNotAvailableException e)
    {
      LogServiceFactory.getInstance().logError("Error trying to persist user uuid", e);
      throw new PersistenceRuntimeException(e);
    }
  }

  private final PersistPermission _persistPermission = new PersistPermission("User",
      "persist");
  private final PersistPermission _deletePermission1 = new PersistPermission("User",
      "delete");
  /**
   * Shared cache instance, flushed after persists, deletes and UUID updates.
   */
  private final UserCache _userCache = UserCache.getInstance();
}

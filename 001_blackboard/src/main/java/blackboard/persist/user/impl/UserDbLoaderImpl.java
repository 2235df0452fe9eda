package blackboard.persist.user.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoaderEx;

import java.sql.Connection;

/**
 * Loads users through UserDbMap. Active users (row status 0) are returned unless a method says
 * otherwise. Full loads by id, batch uid and user name go through the {@link UserCache}, which the
 * persisters flush when a user changes.
 */
public class UserDbLoaderImpl extends NewBaseDbLoader<User> implements UserDbLoaderEx
{
  /** User name of the guest user. */
  private static final String GUEST_USER_NAME = "guest";

  private final UserCache _userCache = UserCache.getInstance();

  @Override
  public User loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public User loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, false);
  }

  @Override
  public User loadById(Id id, Connection con, boolean heavy) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, heavy, null);
  }

  /**
   * @param heavy true to attach the user's primary portal role object as well
   * @param map the columns to load, or null for all; a partial user is neither read from nor put
   *          in the cache
   */
  @Override
  public User loadById(Id id, Connection con, boolean heavy, FilteredDbObjectMap map) throws KeyNotFoundException,
      PersistenceException
  {
    // A filtered map yields a partial user, so filtered loads neither read the cache nor fill it.
    // Otherwise a user with missing fields could sit under the full-user key.
    User user = (map == null) ? _userCache.getById(id) : null;
    if (user == null)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(map == null ? UserDbMap.MAP : map);
      query.addWhere("id", id);
      // Only active rows are loaded from the database. A cache hit returns the cached user without
      // rechecking its status.
      query.addWhere("RowStatus", 0);
      user = super.loadObject(query, con);
      if (map == null)
      {
        _userCache.put(user);
      }
    }
    // With heavy true but no set portal role id, the user comes back without a role object.
    if (heavy && user.getPortalRoleId() != null && user.getPortalRoleId().isSet())
    {
      user.setPortalRole(PortalRoleDbLoader.Default.getInstance().loadById(user.getPortalRoleId()));
    }
    return user;
  }

  @Override
  public User loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException
  {
    // No status filter and no caching, so inactive users never enter the cache.
    SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, null);
  }

  @Override
  public User loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    User user = _userCache.getByBatchUid(batchUid);
    if (user == null)
    {
      user = loadActiveBy("BatchUid", batchUid);
      // The loaded user is stored under all its keys, so later loads by id or user name hit the
      // cache too.
      _userCache.put(user);
    }
    return user;
  }

  @Override
  public User loadByBatchUidIgnoreRowStatus(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
    query.addWhere("BatchUid", batchUid);
    return super.loadObject(query, null);
  }

  @Override
  public User loadByUserName(String userName) throws KeyNotFoundException, PersistenceException
  {
    User user = _userCache.getByUserName(userName);
    if (user == null)
    {
      user = loadByUserNameFromDB(userName);
      _userCache.put(user);
    }
    return user;
  }

  @Override
  public User loadByUserNameFromDB(String userName) throws KeyNotFoundException, PersistenceException
  {
    // Always reads the database and never fills the cache.
    return loadActiveBy("UserName", userName);
  }

  @Override
  public User loadGuestUser() throws KeyNotFoundException, PersistenceException
  {
    // Looked up by the fixed name "guest", so it goes through the cache like any other user name.
    return loadByUserName(GUEST_USER_NAME);
  }

  /**
   * @return the user of the course membership, whatever the row status of either.
   */
  public User loadUserByCourseMembership(Id courseMembershipId) throws KeyNotFoundException, PersistenceException
  {
    // Applies no row status filter on either table and does no caching.
    SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
    query.setSingleObject(true);
    // Joins cm.UserId to u.id, and the single-object setting expects exactly one row.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cm", "UserId", "id", false);
    query.getCriteria().add(query.getCriteria().createBuilder("cm").equal("id", courseMembershipId));
    return super.loadObject(query, null);
  }

  /** @return the active user whose property equals the value. */
  private User loadActiveBy(String property, String value) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
    query.addWhere(property, value);
    query.addWhere("RowStatus", 0);
    return super.loadObject(query, null);
  }
}

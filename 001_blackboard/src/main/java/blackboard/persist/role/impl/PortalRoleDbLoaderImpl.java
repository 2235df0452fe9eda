package blackboard.persist.role.impl;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.role.PortalRoleDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads portal (institution) roles from institution_roles through PortalRoleDbMap. The default
 * role is the one whose role id is the field name of the default institution role.
 */
public class PortalRoleDbLoaderImpl extends NewBaseDbLoader<PortalRole> implements PortalRoleDbLoader
{
  @Override
  public PortalRole loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public PortalRole loadDefault() throws KeyNotFoundException, PersistenceException
  {
    // The default role is found by its role id, which is the field name of User.InstRole.DEFAULT.
    // It is not looked up by primary key.
    return loadByRoleId(User.InstRole.DEFAULT.toFieldName());
  }

  @Override
  public PortalRole loadByRoleId(String roleId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    query.addWhere("RoleID", roleId);
    return loadObject(query, null);
  }

  @Override
  public PortalRole loadPrimaryRoleByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadPrimaryRoleByUserId(userId, null);
  }

  @Override
  public List<PortalRole> loadAllByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadAllByUserId(userId, null);
  }

  @Override
  public List<PortalRole> loadAllByUserId(Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // The primary role always comes first, followed by the secondary roles. If the primary role is
    // missing, the whole call throws, even when secondary roles exist.
    List<PortalRole> roles = new ArrayList<PortalRole>();
    roles.add(loadPrimaryRoleByUserId(userId, con));
    roles.addAll(loadSecondaryRolesByUserId(userId, con));
    return roles;
  }

  @Override
  public List<PortalRole> loadSecondaryRolesByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadSecondaryRolesByUserId(userId, null);
  }

  /**
   * This private overload takes a connection, so every role load in this class can run on the
   * caller's connection.
   */
  private PortalRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, con);
  }

  private PortalRole loadPrimaryRoleByUserId(Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    JdbcQueryHelper helper = new JdbcQueryHelper(con, "SELECT institution_roles_pk1 FROM users WHERE pk1 = ?");
    helper.setId(1, userId);
    Id roleId = helper.getFirstId(PortalRole.DATA_TYPE);
    // An unset id means the user has no primary role on record. It is reported as a missing key
    // instead of looking up an unset id.
    if (!roleId.isSet())
    {
      throw new KeyNotFoundException("No primary portal role for user " + userId.toExternalString());
    }
    return loadById(roleId, con);
  }

  private List<PortalRole> loadSecondaryRolesByUserId(Id userId, Connection con) throws PersistenceException
  {
    JdbcQueryHelper helper = new JdbcQueryHelper(con, "SELECT institution_roles_pk1 FROM user_roles WHERE users_pk1 = ?");
    helper.setId(1, userId);
    List<PortalRole> roles = new ArrayList<PortalRole>();
    // Loads each role id one at a time. If a role id has no institution_roles row, loadById throws
    // and the whole call fails.
    for (Id roleId : helper.getAllIds(PortalRole.DATA_TYPE))
    {
      roles.add(loadById(roleId, con));
    }
    return roles;
  }
}

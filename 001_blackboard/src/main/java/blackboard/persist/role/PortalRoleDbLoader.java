package blackboard.persist.role;

import blackboard.data.role.PortalRole;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Loads PortalRole objects.
 */
public interface PortalRoleDbLoader extends Loader
{
  String TYPE = "PortalRoleDbLoader";
  DbLoaderFactory<PortalRoleDbLoader> Default = DbLoaderFactory.newInstance(PortalRoleDbLoader.class, TYPE);

  PortalRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** @return the default portal (institution) role. */
  PortalRole loadDefault() throws KeyNotFoundException, PersistenceException;

  /**
   * roleId is a role_id value, such as the default role's field name. It is not the database id.
   */
  PortalRole loadByRoleId(String roleId) throws KeyNotFoundException, PersistenceException;

  /**
   * The primary role is read from the user's own row. An unset role throws KeyNotFoundException.
   */
  PortalRole loadPrimaryRoleByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  List<PortalRole> loadAllByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  /** Loads the primary and secondary roles of the user, on the connection (a new one if null). */
  List<PortalRole> loadAllByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Reads roles held through user_roles. Returns an empty list when the user has none.
   */
  List<PortalRole> loadSecondaryRolesByUserId(Id userId) throws KeyNotFoundException, PersistenceException;
}

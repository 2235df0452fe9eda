package blackboard.platform.security.persist;

import blackboard.data.user.User;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.SystemRole;
import java.sql.Connection;
import java.util.List;

/**
 * Loads system (institution) roles.
 */
public interface SystemRoleDbLoader extends Loader
{
  /**
   * TYPE is the key passed along with the interface to DbLoaderFactory to build Default.
   */
  public static final String TYPE = "SystemRoleDbLoader";
  public static final DbLoaderFactory<SystemRoleDbLoader> Default = DbLoaderFactory.newInstance(SystemRoleDbLoader.class, TYPE);

  public SystemRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public SystemRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Lookups of a single role declare KeyNotFoundException. The list loaders declare only
   * PersistenceException.
   */
  public SystemRole loadByIdentifier(String strIdentifier) throws KeyNotFoundException, PersistenceException;

  public SystemRole loadByIdentifier(String strIdentifier, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * This lookup takes the user's system role enum rather than an identifier string.
   */
  public SystemRole loadBySystemRole(User.SystemRole sysRole) throws KeyNotFoundException, PersistenceException;

  public SystemRole loadBySystemRole(User.SystemRole sysRole, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<SystemRole> loadAll() throws PersistenceException;

  public List<SystemRole> loadAll( Connection con) throws PersistenceException;

  public List<SystemRole> loadAllAdmin() throws PersistenceException;

  public List<SystemRole> loadAllAdmin(Connection con) throws PersistenceException;

  public List<SystemRole> loadAllManaged() throws PersistenceException;

  public List<SystemRole> loadAllManaged(Connection con) throws PersistenceException;

  public List<SystemRole> loadRemovable() throws PersistenceException;

  public List<SystemRole> loadRemovable(Connection con) throws PersistenceException;

  public List<SystemRole> loadWithEntitlement(String uid) throws PersistenceException;

  public List<SystemRole> loadWithEntitlement(String uid, Connection con) throws PersistenceException;

  /**
   * refreshCache declares no checked exception.
   */
  public void refreshCache();

  public String getCacheFileName();
}

package blackboard.portal.persist;

import blackboard.data.user.User;
import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleGroup;

import java.sql.Connection;
import java.util.List;

/**
 * Extension of the {@link CachingLoader} interface for the {@link ModuleGroup} data object
 */
public interface ModuleGroupDbLoader extends CachingLoader
{
  public static final String TYPE = "ModuleGroupDbLoader";
  /**
   * Default hands out the implementation registered under TYPE. This loader extends CachingLoader
   * rather than Loader.
   */
  public static final DbLoaderFactory<ModuleGroupDbLoader> Default = DbLoaderFactory.newInstance( ModuleGroupDbLoader.class, TYPE );

  public ModuleGroup loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  public ModuleGroup loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Deprecated. loadByPortalRoleId looks a group up by role id instead of an InstRole.
   */
  @Deprecated
  public ModuleGroup loadByInstRole( User.InstRole role ) throws KeyNotFoundException, PersistenceException;

  @Deprecated
  public ModuleGroup loadByInstRole( User.InstRole role, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a single group for the role. Declared to throw KeyNotFoundException when none matches.
   */
  public ModuleGroup loadByPortalRoleId( Id roleId ) throws KeyNotFoundException, PersistenceException;

  public ModuleGroup loadByPortalRoleId( Id roleId, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list because one module can belong to several groups.
   */
  public List<ModuleGroup> loadByModuleId( Id id ) throws KeyNotFoundException, PersistenceException;

  public List<ModuleGroup> loadByModuleId( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  public List<ModuleGroup> loadAll() throws KeyNotFoundException, PersistenceException;

  public List<ModuleGroup> loadAll( Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the group for everyone, as opposed to a role-specific group.
   */
  public ModuleGroup loadEveryoneModuleGroup() throws KeyNotFoundException, PersistenceException;

  public ModuleGroup loadEveryoneModuleGroup( Connection con ) throws KeyNotFoundException, PersistenceException;
}

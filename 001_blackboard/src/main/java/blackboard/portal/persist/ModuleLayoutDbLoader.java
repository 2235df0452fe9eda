package blackboard.portal.persist;

import blackboard.data.role.PortalRole;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleLayout;

import java.sql.Connection;
import java.util.List;

/**
 * DB Loader for {@link ModuleLayout}s.
 * This interface defines the methods used to load one or more {@link ModuleLayout}s
 * at a time.  Each layout set is specific to a module.
 */
public interface ModuleLayoutDbLoader extends Loader
{
  /**
   * TYPE is the key handed to the loader factory on the next line.
   */
  public static final String TYPE = "ModuleLayoutDbLoader";
  /**
   * Callers reach this loader through the shared factory.
   */
  public static final DbLoaderFactory<ModuleLayoutDbLoader> Default = DbLoaderFactory.newInstance(ModuleLayoutDbLoader.class, TYPE);
  
  /**
   * Load ModuleLayout by module layout id.
   *
   * @param moduleLayoutId The module layout id used to load the module layout.
   * @return the module layout requested
   * @throws KeyNotFoundException Thrown if the module layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while loading the data from the DB.
   */
  public ModuleLayout loadById(Id moduleLayoutId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load ModuleLayout by module ID.
   *
   * @param moduleId The module id used to load the module layouts.
   * @return The list of module layouts associated to the module id.
   * @throws KeyNotFoundException Thrown if the module cannot be found.
   * @throws PersistenceException Thrown if an error happens while loading the data from the DB.
   */
  public List<ModuleLayout> loadByModuleId(Id moduleId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load ModuleLayout by Layout ID.
   *
   * @param layoutId The layout id used to load the module layouts.
   * @return The list of modules associated to the layout id.
   * @throws KeyNotFoundException Thrown if the module cannot be found.
   * @throws PersistenceException Thrown if an error happens while loading the data from the DB.
   */
  public List<ModuleLayout> loadByLayoutId(Id layoutId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load ModuleLayout by Layout ID.
   *
   * @param layoutId The layout id used to load the module layouts.
   * @param conn The DataBase connection to use for accessing data.
   * @return The list of modules associated to the layout id.
   * @throws KeyNotFoundException Thrown if the module cannot be found.
   * @throws PersistenceException Thrown if an error happens while loading the data from the DB.
   */
  public List<ModuleLayout> loadByLayoutId(Id layoutId, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Load ModuleLayout by Layout ID & Module ID.
   *
   * @param layoutId The layout id used to load the module layout.
   * @param moduleId The module id used to load the module layout. 
   * @return the module layout associated to the ids.
   * @throws KeyNotFoundException Thrown if the module layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while loading the data from the DB.
   */
  public ModuleLayout loadByLayoutIdAndModuleId(Id layoutId, Id moduleId) throws KeyNotFoundException, PersistenceException;

  /**
   * Load ModuleLayout by Layout ID & Module ID.
   *
   * @param layoutId The layout id used to load the module layout.
   * @param moduleId The module id used to load the module layout.
   * @param conn The DataBase connection to use for accessing data.
   * @return the module layout associated to the ids.
   * @throws KeyNotFoundException Thrown if the module layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while loading the data from the DB.
   */
  public ModuleLayout loadByLayoutIdAndModuleId(Id layoutId, Id moduleId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load ModuleLayout by Tab ID & PortalRoles.
   *
   * @param tabId The tab id used to load the module layout.
   * @param portalRoles The list of portal roles the module is displayed in.
   * @return the module layouts associated to the ids.
   * @throws KeyNotFoundException Thrown if the module layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while loading the data from the DB.
   */
  public List<ModuleLayout> loadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> portalRoles) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load ModuleLayout by Tab ID & PortalRoles.
   *
   * @param tabId The tab id used to load the module layout.
   * @param portalRoles The list of portal roles to acquire the module layout.
   * @param conn The DataBase connection to use for accessing data.
   * @return the module layouts associated to the ids.
   * @throws KeyNotFoundException Thrown if the module layout cannot be found.
   * @throws PersistenceException Thrown if an error happens while loading the data from the DB.
   */
  public List<ModuleLayout> loadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> portalRoles, Connection conn) throws KeyNotFoundException, PersistenceException;
}

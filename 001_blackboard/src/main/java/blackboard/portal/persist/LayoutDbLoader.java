package blackboard.portal.persist;

import blackboard.data.role.PortalRole;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.Layout;

import java.sql.Connection;
import java.util.List;

/**
 * DB Loader for {@link Layout}s.
 * This interface defines the methods used to load one or more {@link Layout}s 
 * at a time.  Each layout set is specific to the tab to which it is attached. 
 */
public interface LayoutDbLoader extends Loader
{
  /**
   * TYPE is the key handed to the loader factory on the next line.
   */
  public static final String TYPE = "LayoutDbLoader";
  /**
   * Callers reach the layout loader through this shared factory.
   */
  public static final DbLoaderFactory<LayoutDbLoader> Default = DbLoaderFactory.newInstance(LayoutDbLoader.class, TYPE);
  /**
   * Load Layout by Layout Id.
   *
   * @param layoutId The identifier of the layout to load.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout loadById(Id layoutId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Layout Id.
   *
   * @param layoutId The identifier of the layout to load.
   * @param conn The DataBase connection to use for accessing data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout loadById(Id layoutId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Layout Family Id.
   *
   * @param familyLayoutId The identifier of the layout family to load.
   * 
   * @return List<Layout> The list of layouts specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public List<Layout> loadByFamilyLayoutId(Id familyLayoutId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Layout Family Id.
   *
   * @param familyLayoutId The identifier of the layout family to load.
   * @param conn The DataBase connection to use for accessing data.
   * 
   * @return List<Layout> The list of layouts specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public List<Layout> loadByFamilyLayoutId(Id familyLayoutId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Layout Id.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param layoutId The identifier of the layout to load.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadById(Id layoutId) throws KeyNotFoundException, PersistenceException;

  /**
   * Load Layout by Layout Id.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param layoutId The identifier of the layout to load.
   * @param conn The DataBase connection to use for accessing data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadById(Id layoutId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by User Id and Tab Id.
   *
   * @param userId The identifier of the user to load.
   * @param tabId The identifier of the tab to load.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout loadByUserIdAndTabId(Id userId, Id tabId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by User Id and Tab Id.
   *
   * @param userId The identifier of the user to load.
   * @param tabId The identifier of the tab to load.
   * @param conn The DataBase connection to use for accessing data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout loadByUserIdAndTabId(Id userId, Id tabId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by User Id and Tab Id.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param userId The identifier of the user to load.
   * @param tabId The identifier of the tab to load.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadByUserIdAndTabId(Id userId, Id tabId) throws KeyNotFoundException, PersistenceException;

  /**
   * Load Layout by User Id and Tab Id.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param userId The identifier of the user to load.
   * @param tabId The identifier of the tab to load.
   * @param conn The DataBase connection to use for accessing data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadByUserIdAndTabId(Id userId, Id tabId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id.
   *
   * @param tabId The identifier of the tab to load.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout loadDefaultByTabId(Id tabId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id.
   *
   * @param tabId The identifier of the tab to load.
   * @param conn The DataBase connection to use to query the data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout loadDefaultByTabId(Id tabId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param tabId The identifier of the tab to load.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadDefaultByTabId(Id tabId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param tabId The identifier of the tab to load.
   * @param conn The DataBase connection to use to query the data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadDefaultByTabId(Id tabId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id and PortalRoles.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param tabId The identifier of the tab to load.
   * @param portalRoles The portal roles the layout should be for.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> portalRoles) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id and PortalRole.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param tabId The identifier of the tab to load.
   * @param portalRole The portal role the layout should be for.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadDefaultByTabIdAndPortalRole(Id tabId, PortalRole portalRole) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id and UserId.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param tabId The identifier of the tab to load.
   * @param userId The user whose roles the layout should be for.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadDefaultByTabIdAndUserRoles(Id tabId, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Load Layout by Tab Id and PortalRoles.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param tabId The identifier of the tab to load.
   * @param portalRoles The portal roles the layout should be for.
   * @param conn The DataBase connection to use to query the data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> portalRoles, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id and PortalRole.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param tabId The identifier of the tab to load.
   * @param portalRole The portal role the layout should be for.
   * @param conn The DataBase connection to use to query the data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadDefaultByTabIdAndPortalRole(Id tabId, PortalRole portalRole, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Load Layout by Tab Id and UserId.
   * This method will perform a "heavy load", meaning it will retrieve the
   * layout and the modules data.
   *
   * @param tabId The identifier of the tab to load.
   * @param userId The user whose roles the layout should be for.
   * @param conn The DataBase connection to use to query the data.
   * 
   * @return Layout The layout specified by the id.
   * @throws KeyNotFoundException Thrown if the specified Layout cannot be found.
   * @throws PersistenceException Indicates a data access failure.
   */
  public Layout heavyLoadDefaultByTabIdAndUserRoles(Id tabId, Id userId, Connection conn) throws KeyNotFoundException, PersistenceException;
}

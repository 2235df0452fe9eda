package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Data persistence interface for loading staff information objects.
 */
@PublicAPI
public interface StaffInfoDbLoader extends Loader
{
  /**
   * Lookup key used by Default.getInstance; it must equal the name the loader implementation is
   * registered under.
   */
  public static final String TYPE = "StaffInfoDbLoader";

  /**
   * Loads a Staff Information item based on its Id.
   *
   * @param id The Id of the staff information item to load
   * @return The staff information item
   */
  public abstract StaffInfo loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Staff Information item based on its Id.
   *
   * @param id The Id of the staff information item to load
   * @param conn An open database connection
   * @return The staff information item
   */
  public abstract StaffInfo loadById(Id id, Connection conn)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all child items of the specified parent.
   *
   * @param parentId The Id of the staff information folder or item
   * @return The list of child staff information items, which may be empty
   */
  public abstract BbList<StaffInfo> loadByParentId(Id parentId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all child items of the specified parent.
   *
   * @param parentId The Id of the staff information folder or item
   * @param conn An open database connection
   * @return The list of child staff information items, which may be empty
   */
  public abstract BbList<StaffInfo> loadByParentId(Id parentId, Connection conn)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all staff information items belonging to the specified course.
   *
   * @param courseId The Id of the course whose staff information we seek
   * @return The list of staff information items, which may be empty
   */
  public abstract BbList<StaffInfo> loadByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all staff information items belonging to the specified course.
   *
   * @param courseId The Id of the course whose staff information we seek
   * @param conn An open database connection
   * @return The list of staff information items, which may be empty
   */
  public abstract BbList<StaffInfo> loadByCourseId(Id courseId, Connection conn)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all staff information items belonging to the specified course.
   *
   * @param courseId The Id of the course whose staff information we seek
   * @param conn An open database connection
   * @param nopersonnameflag
   * @return The list of staff information items, which may be empty
   */
  public abstract List<StaffInfo> loadByCourseId(Id courseId, Connection conn, boolean nopersonnameflag)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the top-level (folder) staff information for the specified course.
   *
   * @param courseId The Id of the course whose staff information we seek
   * @return The staff course information folder
   */
  public abstract StaffInfoFolder loadFolderByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the top-level (folder) staff information for the specified course.
   *
   * @param courseId The Id of the course whose staff information we seek
   * @param conn An open database connection
   * @return The staff course information folder
   */
  public abstract StaffInfoFolder loadFolderByCourseId(Id courseId, Connection conn)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the top-level (folder) staff information for the specified course.
   *
   * @param courseId The Id of the course whose staff information we seek
   * @param conn An open database connection
   * @param nopersonnameflag
   * @return The staff course information folder
   */
  public abstract StaffInfoFolder loadFolderByCourseId(Id courseId, Connection conn, boolean nopersonnameflag)
    throws PersistenceException;

  /**
   * Lookup the ID of the top-level (folder) staff information for the specified course.
   * 
   * This is a much lighter-weight method than loadFolderByCourseId().
   *
   * @param courseId The Id of the course whose staff information we seek
   * @return The Id of top-level folder
   */
  public abstract Id lookupTopFolderId(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Lookup the ID of the top-level (folder) staff information for the specified course.
   * 
   * This is a much lighter-weight method than loadFolderByCourseId().
   *
   * @param courseId The Id of the course whose staff information we seek
   * @param conn An open database connection
   * @return The Id of top-level folder
   */
  public abstract Id lookupTopFolderId(Id courseId, Connection conn)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Simple singleton class that provides easy access to a StaffInfoDbLoader
   * instance
   */
  public final static class Default
  {
    /**
     * @return Returns the singleton instance of StaffInfoDbLoader
     * @throws PersistenceException
     */
    public static StaffInfoDbLoader getInstance() throws PersistenceException
    {
      // The manager is resolved on every call, so the returned loader tracks the persistence
      // manager currently held by the service factory.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the loader registered under TYPE implementing StaffInfoDbLoader; a
      // wrong registration fails here with ClassCastException.
      return (StaffInfoDbLoader) pm.getLoader(TYPE);
    }
  }
}

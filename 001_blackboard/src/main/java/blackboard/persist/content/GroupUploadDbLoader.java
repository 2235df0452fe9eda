package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.GroupUpload;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Provides various retrieval methods for {@link GroupUpload}s.
 */
@PublicAPI
public interface GroupUploadDbLoader extends Loader
{
  /**
   * Lookup key passed to getLoader in Default below; it must stay equal to the name the
   * implementation is registered under.
   */
  public static final String TYPE = "GroupUploadDbLoader";

  /**
   * Returns an array list of {@link GroupUpload}s that have the specified course
   * Id. Returns an empty list if there are no {@link GroupUpload}s for the
   * specified course Id.
   * 
   * @param courseId Course Id associated with the GroupUpload to load. Must not be null.
   * @param connection Connection to database to use. Can be null.
   * @return Returns a valid array list of {@link GroupUpload}s
   * @throws PersistenceException
   */
  public BbList<GroupUpload> loadByCourseId(Id courseId, Connection connection)
    throws PersistenceException;

  /**
   * Simple singleton class that provides easy access to a GroupUploadDbLoader
   * instance
   */
  public final static class Default
  {
    /**
     * @return Returns the singleton instance of GroupUploadDbLoader
     * @throws PersistenceException
     */
    public static GroupUploadDbLoader getInstance() throws PersistenceException
    {
      // The manager is fetched on every call instead of being cached, so each call sees whichever
      // persistence manager the service factory currently holds.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the loader registered under TYPE implementing this interface; any other
      // registration fails here with ClassCastException.
      return (GroupUploadDbLoader) pm.getLoader(TYPE);
    }
  }
}

package blackboard.persist.content;

import blackboard.data.content.AggregateReviewStatus;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads AggregateReviewStatus objects from the data store.
 */
@PublicAPI
public interface AggregateReviewStatusDbLoader extends Loader
{

  /**
   * Public string constant identifying this loader.
   */
  public static final String TYPE = "AggregateReviewStatusDbLoader";

  /**
   * Returns a List that contains the aggregated review count for each
   * learning module within the Course identified by the courseId.
   * 
   * @param courseId The Id of the Course whose AggregateReviewStatus objects
   *          should be returned.
   * @param con The connection to use.
   * @return A list of AggregateReviewStatus objects.
   */
  List<AggregateReviewStatus> loadByCourseId(Id courseId, Connection con) throws PersistenceException;

  /**
   * Returns a List that contains the aggregated review count for each
   * learning module within the Course identified by the courseId.
   * 
   * @param courseId The Id of the Course whose AggregateReviewStatus objects
   *          should be returned.
   * @return A list of AggregateReviewStatus objects.
   */
  List<AggregateReviewStatus> loadByCourseId(Id courseId) throws PersistenceException;

  /**
   * Default accesses for <code>AggregateReviewStatusDbLoader</code>.
   */
  public static final class Default
  {
    /**
     * Returns a reference to AggregateReviewStatusDbLoader.
     * 
     * @return AggregateReviewStatusDbLoader of the AggregateReviewStatusDbLoader the caller requested.
     */
    public static AggregateReviewStatusDbLoader getInstance() throws PersistenceException
    {
      // The loader is looked up by its TYPE name in the database persistence manager. The cast
      // fails if a different class is registered under that name.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance()
          .getDbPersistenceManager();

      // Get a reference to the loader and return it.
      return ((AggregateReviewStatusDbLoader)pm.getLoader(TYPE));
    }
  }
}

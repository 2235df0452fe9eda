package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Conference;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.List;

/**
 * Loads Conference objects.
 */
public interface ConferenceDbLoader extends Loader
{
  String TYPE = "ConferenceDbLoader";
  /**
   * Callers get the loader through Default.getInstance(). TYPE names the implementation registered
   * for it.
   */
  DbLoaderFactory<ConferenceDbLoader> Default = DbLoaderFactory.newInstance(ConferenceDbLoader.class, TYPE);

  Conference loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * The implementation returns these ordered by position.
   */
  List<Conference> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /** The course's conferences, each with its status (counts) filled in. */
  List<Conference> loadWithStatusByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /** The course's conferences with the given user's unread message counts. */
  List<Conference> loadWithUnreadCountByCourseId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  /** The system (non-course) conferences, read through the given map. */
  List<Conference> loadSystemConferences(boolean bTSAmIT, DbObjectMap map) throws KeyNotFoundException, PersistenceException;

  /** The conference owned by the course itself. */
  Conference loadByCourseOwnerId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /** The conference owned by the group. */
  Conference loadByGroupOwnerId(Id groupId) throws KeyNotFoundException, PersistenceException;
}

package blackboard.collab.persist;

import blackboard.collab.data.CollabSession;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for collaboration (virtual classroom, chat) sessions of courses and groups.
 */
public interface CollabSessionDbLoader extends Loader
{
  public static final String TYPE = "CollabSessionDbLoader";
  public static final DbLoaderFactory<CollabSessionDbLoader> Default = DbLoaderFactory.newInstance( CollabSessionDbLoader.class, TYPE );

  /**
   * Restricts the sessions loaded: available now, available in the future, or having recordings.
   */
  public enum FilterCriteria
  {
    /**
     * Passed as filterBy to the loaders that take FilterCriteria.
     */
    AVAILABLE, FUTURE_AVAILABLE, HAS_ARCHIVES
  }

  /**
   * The field a search phrase is matched against.
   */
  public enum SearchCriteria
  {
    /**
     * Passed as searchBy; it picks the field that searchPhrase is matched against.
     */
    TITLE, START_DATE, END_DATE
  }

  public CollabSession loadById(Id sessionId) throws KeyNotFoundException, PersistenceException;

  /**
   * Each loader has a twin that takes a Connection, so the load can run on a connection the caller
   * already holds.
   */
  public CollabSession loadById(Id sessionId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * getAvailableOnly set to true limits the result to available sessions.
   */
  public List<CollabSession> loadByCourseIdAndToolTypeId(Id courseId, Id collabToolId, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByCourseIdAndToolTypeId(Id courseId, Id collabToolId, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByCourseId(Id courseId, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByCourseId(Id courseId, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadAvailableByCourseId(Id courseId, boolean heavy) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadAvailableByCourseId(Id courseId, boolean heavy, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadAllByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadAllByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByCourseIdAndSearchCriteria(Id courseId, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByCourseIdAndSearchCriteria(Id courseId, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Combines a filter with a phrase search on one course; the group variants below do the same for
   * a group.
   */
  public List<CollabSession> loadByCourseIdAndSearchCriteriaAndFilterCriteria(Id courseId, FilterCriteria filterBy, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByCourseIdAndSearchCriteriaAndFilterCriteria(Id courseId, FilterCriteria filterBy, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Group sessions are loaded by group id, separately from course sessions.
   */
  public List<CollabSession> loadByGroupId(Id groupId, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByGroupId(Id groupId, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByGroupIdAndSearchCriteria(Id groupId, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByGroupIdAndSearchCriteria(Id groupId, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByGroupIdAndSearchCriteriaAndFilterCriteria(Id groupId, FilterCriteria filterBy, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException;

  public List<CollabSession> loadByGroupIdAndSearchCriteriaAndFilterCriteria(Id groupId, FilterCriteria filterBy, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException;
}

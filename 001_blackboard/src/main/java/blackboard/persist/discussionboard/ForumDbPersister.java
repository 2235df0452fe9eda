package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * Saves, moves, copies and deletes Forum objects and their properties.
 */
public interface ForumDbPersister extends Persister
{
  String TYPE = "ForumDbPersister";
  /**
   * Callers get the persister through Default.getInstance(). TYPE names the registered
   * implementation.
   */
  DbPersisterFactory<ForumDbPersister> Default = DbPersisterFactory.newInstance(ForumDbPersister.class, TYPE);

  void persist(Forum forum) throws ValidationException, PersistenceException;

  /**
   * Called once per forum when a conference is deleted, before the conference row itself goes.
   */
  void deleteById(Id id) throws PersistenceException;

  /**
   * The loader reads these back as the rows named allow_forum_grading, allow_thread_grading and
   * forum_grade_lineitem_pk.
   */
  void persistProperties(ForumProperties properties) throws ValidationException, PersistenceException;

  /** Sets one named property of the forum. */
  void persistProperty(Id forumId, String name, String value) throws ValidationException, PersistenceException;

  /** Renumbers the forum positions so they run without gaps. */
  void resetPosition() throws ValidationException, PersistenceException;

  /** Moves the forum to the given position within its conference. */
  void reposition(Id id, int position) throws KeyNotFoundException, ValidationException, PersistenceException;

  /**
   * Copies the forum into the course, optionally with its threads and graded settings.
   *
   * @return the id of the new forum
   */
  Id copy(Id forumId, Id copyToCourseId, boolean copyThreads, boolean copyGraded, String copyName, String copyDesc)
      throws PersistenceException;
}

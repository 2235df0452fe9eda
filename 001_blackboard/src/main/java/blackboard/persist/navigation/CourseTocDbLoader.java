package blackboard.persist.navigation;

import blackboard.base.BbList;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Loads CourseToc objects.
 */
public interface CourseTocDbLoader extends Loader
{
  String TYPE = "CourseTocDbLoader";
  DbLoaderFactory<CourseTocDbLoader> Default = DbLoaderFactory.newInstance(CourseTocDbLoader.class, TYPE);

  /**
   * KeyNotFoundException when no entry has the id.
   */
  CourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * A single entry is returned for the content id, not a list.
   */
  CourseToc loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseToc> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as loadByCourseId(courseId), but run on the given connection.
   */
  BbList<CourseToc> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;
}

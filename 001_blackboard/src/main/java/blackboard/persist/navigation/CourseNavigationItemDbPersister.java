package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

public interface CourseNavigationItemDbPersister extends Persister
{
  String TYPE = "CourseNavigationItemDbPersister";
  /**
   * Default gives the persister registered under TYPE.
   */
  DbPersisterFactory<CourseNavigationItemDbPersister> Default = DbPersisterFactory.newInstance(CourseNavigationItemDbPersister.class, TYPE);

  void persist(CourseNavigationItem target) throws ValidationException, PersistenceException;

  /**
   * Same as persist(target), but run on the given connection.
   */
  void persist(CourseNavigationItem target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteById(id), but run on the given connection.
   */
  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteByCourseId(courseId), but run on the given connection.
   */
  void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  void updateByCourseIdAndApplication(Id courseId, String application, boolean enabled) throws PersistenceException;
}

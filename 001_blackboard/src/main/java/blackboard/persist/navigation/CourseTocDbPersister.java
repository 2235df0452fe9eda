package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Stores CourseToc objects.
 */
public interface CourseTocDbPersister extends Persister
{
  String TYPE = "CourseTocDbPersister";
  DbPersisterFactory<CourseTocDbPersister> Default = DbPersisterFactory.newInstance(CourseTocDbPersister.class, TYPE);
  /**
   * Built the same way as Default, from the same interface and TYPE.
   */
  DbPersisterFactory<CourseTocDbPersister> Default_2 = DbPersisterFactory.newInstance(CourseTocDbPersister.class, TYPE);

  void persist(CourseToc courseToc) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletion by course exists only in this form, so the caller supplies the connection.
   */
  void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;
}

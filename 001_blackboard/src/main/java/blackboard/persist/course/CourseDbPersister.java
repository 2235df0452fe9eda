package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

public interface CourseDbPersister extends Persister
{
  String TYPE = "CourseDbPersister";
  /**
   * CourseDbPersisterEx builds its factories with this same TYPE key.
   */
  DbPersisterFactory<CourseDbPersister> Default = DbPersisterFactory.newInstance(CourseDbPersister.class, TYPE);

  void persist(Course target) throws PersistenceException, ValidationException;

  void persist(Course target, Connection con) throws PersistenceException, ValidationException;

  void persist(Course target, Id nodeId) throws PersistenceException, ValidationException;

  void persist(Course target, Id nodeId, Connection con) throws PersistenceException, ValidationException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  void persistAssessmentUpgradeInfo(Course course);

  void generateAndPersistUuid(Course course);
}

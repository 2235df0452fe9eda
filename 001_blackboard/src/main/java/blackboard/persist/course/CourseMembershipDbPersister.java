package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Writes and deletes CourseMembership rows. Deletes can go by id, by course, by batch UID, or by
 * course and user together.
 */
public interface CourseMembershipDbPersister extends Persister
{
  String TYPE = "CourseMembershipDbPersister";
  DbPersisterFactory<CourseMembershipDbPersister> Default = DbPersisterFactory.newInstance(CourseMembershipDbPersister.class, TYPE);

  void persist(CourseMembership target) throws ValidationException, PersistenceException;

  void persist(final CourseMembership target, Connection con) throws ValidationException, PersistenceException;


  void persistLastAccess(CourseMembership target) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;


  void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  void deleteByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException;

  void deleteByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseIdAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseIdAndUserId(Id courseId, Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

}

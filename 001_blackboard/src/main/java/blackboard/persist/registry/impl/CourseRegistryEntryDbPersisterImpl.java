package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;

import java.sql.Connection;

/**
 * Writes course registry entries to course_registry through CourseRegistryEntryDbMap.
 */
public class CourseRegistryEntryDbPersisterImpl extends NewBaseDbPersister<CourseRegistryEntry> implements
    CourseRegistryEntryDbPersister
{
  @Override
  public void persist(CourseRegistryEntry registryEntry) throws ValidationException, PersistenceException
  {
    // Passes null for the connection, which leaves the choice of connection to the base persister.
    persist(registryEntry, null);
  }

  @Override
  public void persist(CourseRegistryEntry registryEntry, Connection connection) throws ValidationException,
      PersistenceException
  {
    super.doPersist(CourseRegistryEntryDbMap.MAP, registryEntry, connection);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    // The id is bound as a named parameter of the delete procedure built from
    // CourseRegistryEntryDbMap.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseRegistryEntryDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, connection);
  }

  @Override
  public void deleteByKeyAndCourseId(String key, Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByKeyAndCourseId(key, courseId, null);
  }

  @Override
  public void deleteByKeyAndCourseId(String key, Id courseId, Connection connection) throws KeyNotFoundException,
      PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseRegistryEntryDbMap.MAP);
    // Key and CourseId together select the entries to remove. Both names are properties of
    // CourseRegistryEntryDbMap.
    query.addParameter("Key", key);
    query.addParameter("CourseId", courseId);
    super.runQuery(query, connection);
  }
}

package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.EntityContentFile;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Data persistence interface for revising attached files of all content types.
 */
public interface EntityContentFileDbPersister extends Persister
{
  /**
   * Registration key for the implementation; it must match what the Default factory below passes
   * in, or the persister cannot be resolved.
   */
  public static final String TYPE = "EntityContentFileDbPersister";

  /**
   * Factory bound to TYPE. Both the overloads with a connection and those without are reached
   * through the instance it supplies.
   */
  public static final DbPersisterFactory<EntityContentFileDbPersister> Default =
    DbPersisterFactory.newInstance(EntityContentFileDbPersister.class, TYPE);

  /**
   * Persists data for the given EntityContentFile object.
   *
   * @param ecf The EntityContentFile object to persist
   */
  public abstract void persist(EntityContentFile ecf) throws ValidationException, PersistenceException;

  /**
   * Persists data for the given EntityContentFile object.
   *
   * @param ecf The EntityContentFile object to persist
   * @param conn An open database connection
   */
  public abstract void persist(EntityContentFile ecf, Connection conn)
    throws ValidationException, PersistenceException;

  /**
   * Deletes an EntityContentFile record based on its Id.
   *
   * @param id The EntityContentFile.Id property
   */
  public abstract void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes an EntityContentFile record based on its Id.
   *
   * @param id The EntityContentFile.Id property
   * @param conn An open database connection
   */
  public abstract void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes EntityContentFile records by Id of the corresponding content item.
   *
   * @param contentId The content Id
   */
  public abstract void deleteByEntityId(Id contentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes EntityContentFile records by Id of the corresponding content item.
   *
   * @param contentId The content Id
   * @param conn An open database connection
   */
  public abstract void deleteByEntityId(Id contentId, Connection conn)
    throws KeyNotFoundException, PersistenceException;
}

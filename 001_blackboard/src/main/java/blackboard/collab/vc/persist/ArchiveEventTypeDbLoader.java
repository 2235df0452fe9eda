package blackboard.collab.vc.persist;

import blackboard.collab.vc.data.ArchiveEventType;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads ArchiveEventType objects from the datastore.
 * 
 * @responsibility - Know how to load ArchiveEventType objects from datastore.
 * @see Loader
 * @see DbLoaderFactory
 * @see ArchiveEventType
 */
public interface ArchiveEventTypeDbLoader extends Loader
{
  /**
   * TYPE is the registry key for the factory below, so renaming it breaks the lookup.
   */
  public static final String TYPE = "ArchiveEventTypeDbLoader";
  /**
   * Shared factory instance used to obtain the loader implementation.
   */
  public static final DbLoaderFactory<ArchiveEventTypeDbLoader> Default = DbLoaderFactory.newInstance(
      ArchiveEventTypeDbLoader.class, TYPE);

  /**
   * Loads the ArchiveEventType with the given Id from the datastore
   * 
   * @param id
   *          The Id of the desired ArchiveEventType object.
   * @return The loaded ArchiveEventType object.
   * @throws KeyNotFoundException
   *           If the requested ArchiveEventType object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be loaded from the datastore.
   */
  public ArchiveEventType loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the ArchiveEventType with the given Id from the datastore using the given connection.
   * 
   * @param id
   *          The Id of the desired ArchiveEventType object.
   * @param con
   *          The java.sql.Connection to use.
   * @return The loaded ArchiveEventType object.
   * @throws KeyNotFoundException
   *           If the requested ArchiveEventType object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be loaded from the datastore.
   */
  public ArchiveEventType loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all ArchiveEventType objects from the datastore
   * 
   * @return The loaded list of ArchiveEventType objects.
   * @throws KeyNotFoundException
   *           If the ArchiveEventType objects are not found in the datastore.
   * @throws PersistenceException
   *           If the objects could not be loaded from the datastore.
   */
  public List<ArchiveEventType> loadAll() throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all ArchiveEventType objects from the datastore using the given connection.
   * 
   * @param con
   *          The java.sql.Connection to use.
   * @return The loaded list of ArchiveEventType objects.
   * @throws KeyNotFoundException
   *           If the ArchiveEventType objects are not found in the datastore.
   * @throws PersistenceException
   *           If the objects could not be loaded from the datastore.
   */
  public List<ArchiveEventType> loadAll(Connection con) throws KeyNotFoundException, PersistenceException;

}

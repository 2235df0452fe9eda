package blackboard.collab.vc.persist;

import blackboard.collab.vc.data.ArchiveEvent;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads ArchiveEvent objects from the datastore.
 * 
 * @responsibility - Know how to load ArchiveEvent objects from datastore.
 * @see Loader
 * @see DbLoaderFactory
 * @see ArchiveEvent
 */
public interface ArchiveEventDbLoader extends Loader
{
  /**
   * TYPE is the key DbLoaderFactory uses to find the implementation, so it must stay the same as
   * the registered loader name.
   */
  public static final String TYPE = "ArchiveEventDbLoader";
  /**
   * Default is a shared factory; callers use Default.getInstance() instead of constructing the
   * implementation directly.
   */
  public static final DbLoaderFactory<ArchiveEventDbLoader> Default = DbLoaderFactory.newInstance(
      ArchiveEventDbLoader.class, TYPE);

  /**
   * Loads the ArchiveEvent with the given Id from the datastore
   * 
   * @param id
   *          The Id of the desired ArchiveEvent object.
   * @return The loaded ArchiveEvent object.
   * @throws KeyNotFoundException
   *           If the requested ArchiveEvent object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be loaded from the datastore.
   */
  public ArchiveEvent loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the ArchiveEvent with the given Id from the datastore using the given connection.
   * 
   * @param id
   *          The Id of the desired ArchiveEvent object.
   * @param con
   *          The java.sql.Connection to use.
   * @return The loaded ArchiveEvent object.
   * @throws KeyNotFoundException
   *           If the requested ArchiveEvent object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be loaded from the datastore.
   */
  public ArchiveEvent loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the ArchiveEvent with the given Id and event id from the datastore
   * 
   * @param archiveId
   *          The Id of the ArchiveEvent's related archive.
   * @param eventId
   *          The id of the desired event (relative to the archive it exists in)
   * @return The loaded ArchiveEvent object.
   * @throws KeyNotFoundException
   *           If the requested ArchiveEvent object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be loaded from the datastore.
   */
  public ArchiveEvent loadByArchiveAndEventId(Id archiveId, int eventId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads the ArchiveEvent with the given Id and event id from the datastore using the given connection.
   * 
   * @param archiveId
   *          The Id of the ArchiveEvent's related archive.
   * @param eventId
   *          The id of the desired event (relative to the archive it exists in)
   * @param con
   *          The java.sql.Connection to use.
   * @return The loaded ArchiveEvent object.
   * @throws KeyNotFoundException
   *           If the requested ArchiveEvent object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be loaded from the datastore.
   */
  public ArchiveEvent loadByArchiveAndEventId(Id archiveId, int eventId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a list of ArchiveEvent objects for the given Id from the datastore
   * 
   * @param archiveId
   *          The Id of ArchiveEvent's related archive.
   * @return The loaded list of ArchiveEvent objects.
   * @throws KeyNotFoundException
   *           If the ArchiveEvent objects do not exist in the datastore.
   * @throws PersistenceException
   *           If the objects could not be loaded from the datastore.
   */
  public List<ArchiveEvent> loadByArchiveId(Id archiveId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a list of ArchiveEvent objects for the given Id from the datastore using the given connection.
   * 
   * @param archiveId
   *          The Id of ArchiveEvent's related archive.
   * @param con
   *          The java.sql.Connection to use.
   * @return The loaded list of ArchiveEvent objects.
   * @throws KeyNotFoundException
   *           If the ArchiveEvent objects do not exist in the datastore.
   * @throws PersistenceException
   *           If the objects could not be loaded from the datastore.
   */
  public List<ArchiveEvent> loadByArchiveId(Id archiveId, Connection con) throws KeyNotFoundException,
      PersistenceException;

}

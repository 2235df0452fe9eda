package blackboard.persist.registry;

import blackboard.data.registry.FileRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * Loader for registry entries attached to files.
 */
public interface FileRegistryEntryDbLoader
  extends Loader
{

  /**
   * Lookup name used by Default.
   */
  public static final String TYPE = "FileRegistryEntryDbLoader";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbLoaderFactory<FileRegistryEntryDbLoader> Default = DbLoaderFactory.newInstance(FileRegistryEntryDbLoader.class, TYPE);

  /**
   * Load file registry entry by Id.
   * 
   * @param the Id
   * @return the FileRegistryEntry object
   * @throws KeyNotFoundException if the Id is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see FileRegistryEntry#getId()
   * @see KeyNotFoundException
   */
  public FileRegistryEntry loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load file registry entry by Id.
   * 
   * @param the Id
   * @param connection Connection to use
   * @return the FileRegistryEntry object
   * @throws KeyNotFoundException if the Id is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see FileRegistryEntry#getId()
   * @see KeyNotFoundException
   */
  public FileRegistryEntry loadById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load a file registry entry by fileId and given key string.
   * 
   * @param key the key
   * @param fileId the file id
   * @return an FileRegistryEntry object
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see FileRegistryEntry#getKey()
   * @see KeyNotFoundException
   */
  public FileRegistryEntry loadByKeyAndFileId(String key, Id fileId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Same as loadByKeyAndFileId above, but runs on the given connection.
   */
  public FileRegistryEntry loadByKeyAndFileId(String key, Id fileId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load file registry for a given file as a Registry object
   * 
   * @param fileId the file id
   * @return the Registry object
   * @throws KeyNotFoundException if the file id not found.
   * @throws PersistenceException if there is an error accessing the database.
   * 
   * @see FileRegistryEntry#getFileId()
   * @see KeyNotFoundException
   */
  public Registry loadRegistryByFileId(Id fileId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Same as loadRegistryByFileId above, but runs on the given connection.
   */
  public Registry loadRegistryByFileId(Id fileId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

}

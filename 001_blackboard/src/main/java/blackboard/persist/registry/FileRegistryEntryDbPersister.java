package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.FileRegistryEntry;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persister for file registry entries, each operation with a Connection overload.
 */
public interface FileRegistryEntryDbPersister
  extends Persister
{

  /**
   * Lookup name used by Default.
   */
  public static final String TYPE = "FileRegistryEntryDbPersister";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbPersisterFactory<FileRegistryEntryDbPersister> Default = DbPersisterFactory.newInstance(FileRegistryEntryDbPersister.class, TYPE);

  /**
   * Persist an entry in the file registry.
   * 
   * @param RegistryEntry the entry
   * @throws ValidationException if there are validation errors
   * @throws PersistenceException if there are errors accessing the database
   * @see ValidationException
   */
  void persist(FileRegistryEntry RegistryEntry)
    throws ValidationException, PersistenceException;
  
  /**
   * Same as persist above, but runs on the given connection.
   */
  void persist(FileRegistryEntry RegistryEntry, Connection connection)
    throws ValidationException, PersistenceException;

  /**
   * Deletes a registry entry specified by id.
   * 
   * @param id the id
   * @throws KeyNotFoundException if the id is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * @see KeyNotFoundException
   */
  void deleteById(Id id)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Same as deleteById above, but runs on the given connection.
   */
  void deleteById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a registry entry specified by key and file id.
   * 
   * @param key
   * @throws KeyNotFoundException if the key is not found.
   * @throws PersistenceException if there is an error accessing the database.
   * @see KeyNotFoundException
   */
  void deleteByKeyAndFileId(String key, Id fileId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteByKeyAndFileId above, but runs on the given connection.
   */
  void deleteByKeyAndFileId(String key, Id fileId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

}

package blackboard.persist.registry;

import java.sql.Connection;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loads SystemRegistryEntry objects.
 */
public interface SystemRegistryEntryDbLoader extends Loader
{
  String TYPE = "SystemRegistryEntryDbLoader";
  DbLoaderFactory<SystemRegistryEntryDbLoader> Default = DbLoaderFactory.newInstance(SystemRegistryEntryDbLoader.class, TYPE);

  SystemRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException;

  SystemRegistryEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Lookups by key may be served from the system registry cache. loadByKeyFromDb always reads the
   * table.
   */
  SystemRegistryEntry loadByKey(String key) throws KeyNotFoundException, PersistenceException;

  SystemRegistryEntry loadByKeyFromDb(String key) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns null instead of throwing when no entry has the key. Other persistence failures still
   * propagate.
   */
  SystemRegistryEntry loadByKeyNoException(String key) throws PersistenceException;
}

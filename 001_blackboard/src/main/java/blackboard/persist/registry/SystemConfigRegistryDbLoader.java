package blackboard.persist.registry;

import blackboard.data.registry.SystemConfigRegistry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for per-host system configuration records.
 */
public interface SystemConfigRegistryDbLoader
  extends Loader
{

  /**
   * Lookup name used by Default.
   */
  public static final String TYPE = "SystemConfigRegistryDbLoader";

  /**
   * Factory for the configured implementation registered under TYPE.
   */
  public static final DbLoaderFactory<SystemConfigRegistryDbLoader> Default = DbLoaderFactory.newInstance(SystemConfigRegistryDbLoader.class, TYPE);

  /**
   * Load system config registry by Id.
   * 
   * @param id
   *          the Id
   * @return the SystemConfigRegistry object
   * @throws KeyNotFoundException
   *           if the Id is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * @see SystemConfigRegistry#getId()
   * @see KeyNotFoundException
   */
  public SystemConfigRegistry loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load system config registry by Id.
   * 
   * @param id
   *          the Id
   * @param connection
   *          Connection to use
   * @return the SystemConfigRegistry object
   * @throws KeyNotFoundException
   *           if the Id is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * @see SystemConfigRegistry#getId()
   * @see KeyNotFoundException
   */
  public SystemConfigRegistry loadById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load a system config registry by a system hostName.
   * 
   * @param hostName
   *          the system host name
   * @return an SystemConfigRegistry object
   * @throws KeyNotFoundException
   *           if the key is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * @see SystemConfigRegistry#getHost()
   * @see KeyNotFoundException
   */
  public SystemConfigRegistry loadByHostName(String hostName)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load a system config registry by a system hostName.
   * 
   * @param hostName
   *          the system host name
   * @param connection
   * @return an SystemConfigRegistry object
   * @throws KeyNotFoundException
   *           if the key is not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * @see SystemConfigRegistry#getHost()
   * @see KeyNotFoundException
   */
  public SystemConfigRegistry loadByHostName(String hostName, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Return all the registry entries found
   * 
   * @param connection
   *          the connection
   * @return the registry List
   * @throws KeyNotFoundException
   *           if not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * @see KeyNotFoundException
   */
  List<SystemConfigRegistry> loadAll(Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Return all the registry entries found
   * 
   * @return the registry List
   * @throws KeyNotFoundException
   *           if not found.
   * @throws PersistenceException
   *           if there is an error accessing the database.
   * @see KeyNotFoundException
   */
  List<SystemConfigRegistry> loadAll()
    throws KeyNotFoundException, PersistenceException;

}

package blackboard.collab.vc.persist;

import blackboard.collab.vc.data.VcServer;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads VcServer objects from the datastore.
 * 
 * @responsibility - Know how to load VcServer objects from datastore.
 * @see Loader
 * @see DbLoaderFactory
 * @see VcServer
 */
public interface VcServerDbLoader extends Loader
{
  /**
   * Registry key for the factory; it must match the name the implementation is registered under.
   */
  public static final String TYPE = "VcServerDbLoader";
  /**
   * Callers get the loader through this shared factory.
   */
  public static final DbLoaderFactory<VcServerDbLoader> Default = DbLoaderFactory.newInstance(VcServerDbLoader.class,
      TYPE);

  /**
   * Loads the VcServer with the given Id from the datastore
   * 
   * @param id
   *          The Id of the desired VcServer object.
   * @return The loaded VcServer object.
   * @throws KeyNotFoundException
   *           If the requested VcServer object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be loaded from the datastore.
   */
  public VcServer loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the VcServer with the given Id from the datastore using the given connection.
   * 
   * @param id
   *          The Id of the desired VcServer object.
   * @param con
   *          The java.sql.Connection to use.
   * @return The loaded VcServer object.
   * @throws KeyNotFoundException
   *           If the requested VcServer object does not exist in the datastore.
   * @throws PersistenceException
   *           If the object could not be loaded from the datastore.
   */
  public VcServer loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all online VcServer objects from the datastore
   * 
   * @return The loaded list of servers.
   * @throws KeyNotFoundException
   *           If the requested VcServer objects do not exist in the datastore.
   * @throws PersistenceException
   *           If the objects could not be loaded from the datastore.
   */
  public List<VcServer> loadOnlineServers() throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all online VcServer objects from the datastore using the given connection.
   * 
   * @param con
   *          The java.sql.Connection to use.
   * @return The loaded list of servers.
   * @throws KeyNotFoundException
   *           If the requested VcServer objects do not exist in the datastore.
   * @throws PersistenceException
   *           If the objects could not be loaded from the datastore.
   */
  public List<VcServer> loadOnlineServers(Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all VcServer objects from the datastore
   * 
   * @return The loaded list of servers.
   * @throws KeyNotFoundException
   *           If the requested VcServer objects do not exist in the datastore.
   * @throws PersistenceException
   *           If the objects could not be loaded from the datastore.
   */
  public List<VcServer> loadAllServers() throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all VcServer objects from the datastore using the given connection
   * 
   * @param con
   *          The java.sql.Connection to use.
   * @return The loaded list of servers.
   * @throws KeyNotFoundException
   *           If the requested VcServer objects do not exist in the datastore.
   * @throws PersistenceException
   *           If the objects could not be loaded from the datastore.
   */
  public List<VcServer> loadAllServers(Connection con) throws KeyNotFoundException, PersistenceException;

}

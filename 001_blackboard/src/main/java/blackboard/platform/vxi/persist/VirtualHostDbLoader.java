/*
 * Declares the lookups for VirtualHost records: by Id, by hostname, every host, or every host
 * under one virtual installation Id. Each lookup comes in a pair, one taking only its key and one
 * that also takes a java.sql.Connection supplied by the caller. Callers get an implementation
 * through the static Default factory instead of constructing one.
 */
package blackboard.platform.vxi.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualHost;

import java.sql.Connection;
import java.util.List;

/**
 * DB Loader for Virtual Host
 */
public interface VirtualHostDbLoader extends Loader
{
  public static final String TYPE = "VirtualHostDbLoader";
  /**
   * Built by pairing this interface's class with the TYPE string.
   */
  public static final DbLoaderFactory<VirtualHostDbLoader> Default = DbLoaderFactory.newInstance(VirtualHostDbLoader.class, VirtualHostDbLoader.TYPE);
  
  public VirtualHost loadById(Id installationId) throws KeyNotFoundException,
      PersistenceException;

  public VirtualHost loadById(Id installationId, Connection rawConn)
      throws KeyNotFoundException, PersistenceException;

  public VirtualHost loadByHostname(String hostname) throws KeyNotFoundException,
      PersistenceException;
  
  public VirtualHost loadByHostname(String name, Connection rawConn)
      throws KeyNotFoundException, PersistenceException;
  
  public List<VirtualHost> loadAll() throws PersistenceException;
  
  public List<VirtualHost> loadAll(Connection rawConn) throws PersistenceException;
  
  /**
   * Returns a List and declares no KeyNotFoundException, unlike the single-record lookups.
   */
  public List<VirtualHost> loadAllByVirtualInstallationId(Id virtualInstallationId) throws PersistenceException;

  public List<VirtualHost> loadAllByVirtualInstallationId(Id virtualInstallationId, Connection rawConn) throws PersistenceException;
}

/*
 * Declares the reads for VirtualInstallation records: loading one by Id or loading every record.
 * Both come with and without a java.sql.Connection supplied by the caller, and implementations
 * come from the static Default factory.
 */
package blackboard.platform.vxi.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.util.List;

/**
 * DB Loader for VirtualInstallation.
 */
public interface VirtualInstallationDbLoader extends Loader
{
  public static final String TYPE = "VirtualInstallationDbLoader";
  public static final DbLoaderFactory<VirtualInstallationDbLoader> Default = DbLoaderFactory.newInstance(VirtualInstallationDbLoader.class, VirtualInstallationDbLoader.TYPE);
  
  /**
   * Can throw KeyNotFoundException as well as PersistenceException.
   */
  public VirtualInstallation loadById(Id installationId) throws KeyNotFoundException,
      PersistenceException;

  public VirtualInstallation loadById(Id installationId, Connection rawConn)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a List and declares no KeyNotFoundException.
   */
  public List<VirtualInstallation> loadAll() throws PersistenceException;
  
  public List<VirtualInstallation> loadAll(Connection rawConn) throws PersistenceException;
}

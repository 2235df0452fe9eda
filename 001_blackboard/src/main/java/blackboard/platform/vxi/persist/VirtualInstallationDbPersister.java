/*
 * Declares the writes for VirtualInstallation records: persist stores one installation and
 * deleteById removes one by its Id. Each has an overload that also takes a java.sql.Connection
 * supplied by the caller. Implementations come from the static Default factory, the same pattern
 * VirtualHostDbPersister uses for hosts.
 */
package blackboard.platform.vxi.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;

/**
 * DB Persister for Virtual Installation.
 */
public interface VirtualInstallationDbPersister extends Persister
{
  public static final String TYPE = "VirtualInstallationDbPersister";
  /**
   * Built by pairing this interface's class with the TYPE string.
   */
  public static final DbPersisterFactory<VirtualInstallationDbPersister> Default = DbPersisterFactory.newInstance(VirtualInstallationDbPersister.class, VirtualInstallationDbPersister.TYPE);
  
  public void persist(VirtualInstallation virtualInstallation)
      throws ValidationException, PersistenceException;

  public void persist(VirtualInstallation virtualInstallation, Connection rawConn)
      throws ValidationException, PersistenceException;

  /**
   * Can throw KeyNotFoundException as well as PersistenceException.
   */
  public void deleteById(Id installationId) throws KeyNotFoundException,
      PersistenceException;

  public void deleteById(Id installationId, Connection rawConn)
      throws KeyNotFoundException, PersistenceException;
}

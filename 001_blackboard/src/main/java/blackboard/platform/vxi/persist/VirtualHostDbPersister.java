/*
 * Declares how VirtualHost records are written and removed: persist stores a given host and
 * deleteById removes one by its Id. Each operation has a second form that also takes a
 * java.sql.Connection supplied by the caller. Implementations come from the static Default
 * factory.
 */
package blackboard.platform.vxi.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.vxi.data.VirtualHost;

import java.sql.Connection;

/**
 * DB persister for Virtual Host.
 */
public interface VirtualHostDbPersister extends Persister
{
  public static final String TYPE = "VirtualHostDbPersister";
  /**
   * Built by pairing this interface's class with the TYPE string.
   */
  public static final DbPersisterFactory<VirtualHostDbPersister> Default = DbPersisterFactory.newInstance(VirtualHostDbPersister.class, VirtualHostDbPersister.TYPE);
  
  /**
   * Can reject the host with ValidationException as well as fail with PersistenceException.
   */
  public void persist(VirtualHost virtualHost) throws ValidationException,
      PersistenceException;

  public void persist(VirtualHost virtualHost, Connection rawConn) throws ValidationException,
      PersistenceException;

  public void deleteById(Id virtualHostId) throws KeyNotFoundException,
      PersistenceException;

  public void deleteById(Id virtualHostId, Connection rawConn)
      throws KeyNotFoundException, PersistenceException;
}

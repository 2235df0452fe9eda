/*
 * Implements DataSourcePersister by sending each operation as a SOAP call rather than touching
 * local storage. Each method fills a fresh ClientUtility with a method name and string arguments,
 * then passes it to the inherited executeSoapCall. Operations that target an existing data source
 * by batch UID first pass a PersistenceException to checkForKeyNotFoundException and then rethrow
 * it. beginSnapshotSession comes in two forms: one takes a caller's session ID, and the other
 * creates the ID and returns it.
 */
package blackboard.admin.persist.datasource.impl;

import blackboard.admin.data.TemporarySnapshotSession;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.persist.datasource.DataSourcePersister;
import blackboard.admin.persist.datasource.impl.soap.ClientUtility;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Calendar;

/**
 * The remote DataSource persister, which performs its operations through SOAP calls.
 */
public class DataSourceRemotePersister extends AdminPersister implements DataSourcePersister
{
  public DataSourceRemotePersister()
  {
    super();
  }

  public void create(DataSource dataSource) throws PersistenceException
  {
    // A new ClientUtility is made per call because it holds only the last method and arguments
    // that were set on it.
    ClientUtility req = new ClientUtility();
    req.create(dataSource);
    executeSoapCall(req);
  }

  public void modify(DataSource dataSource) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.modify(dataSource);
    executeSoapCall(req);
  }

  public void removeById(Id id) throws PersistenceException, KeyNotFoundException
  {
    // Does nothing remotely.
  }

  public void removeByBatchUid(String dataSourceBatchUid) throws PersistenceException, KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    req.remove(dataSourceBatchUid);
    try {
      executeSoapCall(req);
    } catch (PersistenceException pe) {
      // If checkForKeyNotFoundException returns normally, the original exception is rethrown
      // unchanged.
      checkForKeyNotFoundException(pe);
      // Rethrow the old exception.
      throw pe;
    }
  }

  public void disableAllAdminObjects(String dataSourceBatchUid, Calendar cal) throws PersistenceException, KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    // A null Calendar sends only the batch UID; otherwise the cutoff follows as a second argument.
    req.disableAll(dataSourceBatchUid, cal);
    try {
      executeSoapCall(req);
    } catch (PersistenceException pe) {
      checkForKeyNotFoundException(pe);
      // Rethrow the old exception.
      throw pe;
    }
  }

  public void disableAdminObjectsByDataType(String dataSourceBatchUid, DataType dataType, Calendar cal) throws PersistenceException, KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    // The data type travels by its name, between the batch UID and the optional cutoff.
    req.disable(dataSourceBatchUid, dataType, cal);
    try {
      executeSoapCall(req);
    } catch (PersistenceException pe) {
      checkForKeyNotFoundException(pe);
      // Rethrow the old exception.
      throw pe;
    }
  }

  public void purgeAllAdminObjects(String dataSourceBatchUid, Calendar cal) throws PersistenceException, KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    req.purgeAll(dataSourceBatchUid, cal);
    try {
      executeSoapCall(req);
    } catch (PersistenceException pe) {
      checkForKeyNotFoundException(pe);
      // Rethrow the old exception.
      throw pe;
    }
  }

  public void purgeAdminObjectsByDataType(String dataSourceBatchUid, DataType dataType, Calendar cal) throws PersistenceException,
      KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    req.purge(dataSourceBatchUid, dataType, cal);
    try {
      executeSoapCall(req);
    } catch (PersistenceException pe) {
      checkForKeyNotFoundException(pe);
      // Rethrow the old exception.
      throw pe;
    }
  }

  public void purgeSnapshotSessions() throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // The request carries no arguments.
    req.purgeSnapshotSessions();
    executeSoapCall(req);
  }

  public String beginSnapshotSession() throws PersistenceException
  {
    // The session ID is generated locally, so the caller gets back the same ID it must later pass
    // to endSnapshotSession.
    String uuid = TemporarySnapshotSession.generateSnapshotSessionId();

    beginSnapshotSession(uuid);

    return uuid;
  }

  public void beginSnapshotSession(String sessionId) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.beginSnapshotSession(sessionId);
    executeSoapCall(req);
  }

  public void endSnapshotSession(String sessionId) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // The session ID is the only argument sent.
    req.endSnapshotSession(sessionId);
    executeSoapCall(req);
  }

}

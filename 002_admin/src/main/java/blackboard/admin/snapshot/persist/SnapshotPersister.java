/*
 * Declares how snapshot data of type E is stored under a session. createSession either returns a
 * session id for a data source batch uid or takes a tag and a session id from the caller; save and
 * closeSession take that id, and remove takes none. A single save reports failure by exceptions,
 * while list saves and removes return Results.
 */
package blackboard.admin.snapshot.persist;

import blackboard.admin.data.IAdminObject;
import blackboard.data.ValidationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

public interface SnapshotPersister<E>
{
    public String createSession( String dataSourceBatchUid ) throws PersistenceException;
    
    public void createSession(String tag, String sessionId) throws PersistenceException;

    public void closeSession(String strSessionId)
    throws PersistenceException, KeyNotFoundException;

    public void save(IAdminObject obj, String strSessionId)
    throws PersistenceException, KeyNotFoundException, ValidationException;

    public Results save(List<E> lst, String strSessionId) throws PersistenceException;

    public Results remove(List<E> lst) throws PersistenceException;
}

/*
 * Client-side persister that forwards every observer association operation to a remote server as a
 * SOAP call: each method fills a ClientUtility request, runs executeSoapCall and reads the
 * ServerResponse. Save, insert and update send the object and then let resolveInternalId read back
 * the internal ids the server assigned; list saves return a Results built the same way, while list
 * removes deserialize a Results object from the response string. Failures arrive as
 * PersistenceException, which is passed to the key-not-found or constraint-violation checks and
 * then rethrown unchanged.
 */
package blackboard.admin.persist.user.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.persist.user.ObserverAssociationPersister;
import blackboard.admin.persist.user.impl.soap.observer.ClientUtility;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

public class ObserverAssociationRemotePersister extends AdminPersister
      implements ObserverAssociationPersister
{
  @Override
  public String createSession(String dataSourceBatchUid)
      throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid);

    ServerResponse response = executeSoapCall(req);
    // The results carry the id of the session the server opened, which later save and closeSession
    // calls must pass back.
    return ((String)response.getResults());
  }

  @Override
  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, sessionId);

    // The response is not read, since the caller already supplied the session id.
    executeSoapCall(req);
  }

  @Override
  public void closeSession(String strSessionId) throws PersistenceException,
      KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    req.closeSession(strSessionId);

    try
    {
      executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      // If the check returns normally, the original exception is rethrown, so a failed close
      // always ends in an exception.
      checkForKeyNotFoundException(pe); 
      throw pe; 
    }
  }

  @Override
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    try
    {
      // Delegates to the session save below, which validates and sends the object; an IAdminObject
      // that is not an ObserverAssociation fails here with ClassCastException.
      save((ObserverAssociation)obj, strSessionId);
    }
    catch (PersistenceException pe) 
    {
      checkForKeyNotFoundException(pe); 
      throw pe; 
    }
  }
  
  @Override
  public Results save(List<ObserverAssociation> objList, String strSessionId)
      throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.save(objList, strSessionId);
    
    ServerResponse response = executeSoapCall(req);
    // The list and the id key go to resolveInternalId, which builds the returned Results from the
    // response; the key matches the one used for single session saves.
    return (resolveInternalId(objList, response, "observerassociation.id.list"));
  }
  @Override
  public Results remove(List<ObserverAssociation> objList)
      throws PersistenceException 
  {
    ClientUtility req = new ClientUtility();
    req.remove(objList);
    
    ServerResponse response = executeSoapCall(req);

    // The remove response holds a serialized Results string rather than an id list, so it is
    // deserialized and cast directly.
    return ((Results)ObjectSerializer.deSerializeObject((String)response.getResults()));
  }
  
  @Override
  public void save(ObserverAssociation objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
  {
    // Validation runs before the request is built, so an invalid object raises ValidationException
    // without any network round trip.
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave);
    
    try
    {
      ServerResponse response = executeSoapCall(req);
      
      // The single-object form of resolveInternalId reads the id for this one association from the
      // response.
      resolveInternalId(objToSave, response); 
    }
    catch (PersistenceException pe) 
    {
      checkForConstraintViolationException(pe); 
      throw pe; 
    }
  }

  @Override
  public void save(ObserverAssociation objToSave, String strSessionId) 
      throws PersistenceException, ValidationException
  {
    objToSave.validate();
    
    ClientUtility req = new ClientUtility();
    req.save(objToSave, strSessionId);
    
    ServerResponse response = executeSoapCall(req); 

    // Wrapping the object in a one-element list lets it reuse the list form with the same key; the
    // Results it returns is not used here.
    List<ObserverAssociation> bList = new ArrayList<ObserverAssociation>();
    bList.add(objToSave);
    resolveInternalId(bList, response, "observerassociation.id.list");
  }

  @Override
  public void insert(ObserverAssociation objToSave)
      throws PersistenceException, ConstraintViolationException, ValidationException 
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.insert(objToSave);

    try
    {
      ServerResponse response = executeSoapCall(req);
      
      resolveInternalId(objToSave, response); 
    }
    catch (PersistenceException pe)
    {
      checkForConstraintViolationException(pe); 
      throw pe; 
    }
  }

  @Override
  public void update(ObserverAssociation objToSave)
      throws PersistenceException, ConstraintViolationException,
      KeyNotFoundException, ValidationException 
  {
    objToSave.validate();
    
    ClientUtility req = new ClientUtility();
    req.update(objToSave);
    
    try
    {
      ServerResponse response = executeSoapCall(req); 
      
      resolveInternalId(objToSave, response); 
    }
    catch (PersistenceException pe) 
    {
      // The constraint check runs before the key check, so for an exception matching both, the
      // constraint-violation check is applied first.
      checkForConstraintViolationException(pe); 
      checkForKeyNotFoundException(pe); 
      throw pe; 
    }
  }

  @Override
  public void remove(ObserverAssociation objToRemove)
      throws KeyNotFoundException, PersistenceException 
  {
    ClientUtility req = new ClientUtility();
    req.remove(objToRemove);
    
    try
    {
      executeSoapCall(req); 
    }
    catch (PersistenceException pe) 
    {
      checkForKeyNotFoundException(pe); 
      throw pe; 
    }

  }
}

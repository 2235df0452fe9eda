/*
 * Sends membership writes and session calls to a remote server over SOAP, following the same
 * interface as the database persister. Each method builds a ClientUtility request and runs it with
 * executeSoapCall; where the server returns ids, resolveInternalId applies them to the sent
 * objects. Single-object writes validate locally before sending. Most single-object calls pass a
 * PersistenceException to checkForKeyNotFoundException, or checkForConstraintViolationException
 * for insert, before rethrowing it. The list calls and session creation pass errors through
 * unchecked.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.persist.category.CourseCategoryMembershipPersister;
import blackboard.admin.persist.category.impl.soap.categorymembership.ClientUtility;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * SOAP CourseCategoryMembership Persister 
 * @see CourseCategoryMembershipRemoteLoader
 * @see CourseCategoryMembershipDbPersister
 *
 */
public class CourseCategoryMembershipRemotePersister extends AdminPersister implements
    CourseCategoryMembershipPersister {
	
  /**
  * primary construstor
  */
  public CourseCategoryMembershipRemotePersister() {
  }

  public String createSession(String dataSourceBatchUid) throws PersistenceException {
    ClientUtility req = new ClientUtility();
    // The session is requested under the persister name, and the server's result is read as the
    // new session id string.
    req.createSession(dataSourceBatchUid, "CourseCategoryMembershipPersister");
    ServerResponse response = executeSoapCall(req);
    return (String)response.getResults();
  }

  public void createSession(String dataSourceBatchUid, 
                            String sessionId) throws PersistenceException {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, "CourseCategoryMembershipPersister", sessionId);
    // The response is ignored; only a failure matters.
    executeSoapCall(req);
  }

  public void closeSession(String strSessionId) throws PersistenceException, 
                                                       KeyNotFoundException {
    ClientUtility req = new ClientUtility();
    req.closeSession(strSessionId, "CourseCategoryMembershipPersister");
    try {
      executeSoapCall(req);
    } catch (PersistenceException pe) {
      // The check runs before the rethrow, and the original exception is rethrown whenever the
      // check returns normally.
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }

  public void save(IAdminObject obj, String strSessionId) throws PersistenceException, 
                                                                 KeyNotFoundException, 
                                                                 ValidationException {
    try {
      // The typed session save already runs the same check, so an exception reaching this catch
      // has passed through it once.
      save((CourseCategoryMembership)obj, strSessionId);
    } catch (PersistenceException pe) {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }

  public Results save(List<CourseCategoryMembership> objList, String strSessionId) throws PersistenceException {
    ClientUtility req = new ClientUtility();
    req.save(objList, strSessionId);
    ServerResponse response = executeSoapCall(req);
    // resolveInternalId reads the ids returned under "categorymembership.id.list" for the list
    // items and produces the Results given back to the caller.
    return resolveInternalId(objList, response, "categorymembership.id.list");
  }

  public Results remove(List<CourseCategoryMembership> objList) throws PersistenceException {
    ClientUtility req = new ClientUtility();
    req.remove(objList);
    ServerResponse response = executeSoapCall(req);
    // The server returns the removal Results serialized as a string, and it is deserialized
    // directly; no ids are resolved.
    return (Results)ObjectSerializer.deSerializeObject((String)response.getResults());
  }

  public void save(CourseCategoryMembership objToSave, 
                   String strSessionId) throws PersistenceException, 
                                               ValidationException, 
                                               KeyNotFoundException {
    // Validation happens before any request is built, so an invalid object is never sent.
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave, strSessionId);
    ServerResponse response = null;
    try {
      response = executeSoapCall(req);
    } catch (PersistenceException pe) {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
    // The object is wrapped in a one-item list so the list form of resolveInternalId can be used;
    // the Results it returns is discarded.
    List<CourseCategoryMembership> bList = new ArrayList<CourseCategoryMembership>();
    bList.add(objToSave);
    resolveInternalId(bList, response, "categorymembership.id.list");
  }

  public void insert(CourseCategoryMembership objToSave) throws PersistenceException,
                                                                ConstraintViolationException, 
                                                                ValidationException {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.insert(objToSave);
    ServerResponse response = null;
    try {
      response = executeSoapCall(req);
    } catch (PersistenceException pe) {
      // Insert checks for a constraint violation instead of a missing key, matching its declared
      // exceptions.
      checkForConstraintViolationException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
  }

  public void save(CourseCategoryMembership objToSave) throws PersistenceException, 
                                                              ValidationException {
    // No exception check is made here, in line with a signature that declares no
    // KeyNotFoundException.
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave);
    ServerResponse response = executeSoapCall(req);
    resolveInternalId(objToSave, response);
  }
  
  public void update(CourseCategoryMembership objToSave) throws PersistenceException, 
                                                              KeyNotFoundException,
                                                              ValidationException {
    objToSave.validate(); 
    ClientUtility req = new ClientUtility();
    req.update(objToSave);
    ServerResponse response = null;
    try {
      response = executeSoapCall(req);
    } catch (PersistenceException pe) {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
    // The update response is applied to the object in the same way as after a save or an insert.
    resolveInternalId(objToSave, response);
  }

  public void remove(CourseCategoryMembership objToRemove) throws KeyNotFoundException, 
                                                                 PersistenceException {
    ClientUtility req = new ClientUtility();
    req.remove(objToRemove);
    try {
      // Nothing is read from the response; the only outcome is success or the checked exception.
      executeSoapCall(req);
    } catch (PersistenceException pe) {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
}

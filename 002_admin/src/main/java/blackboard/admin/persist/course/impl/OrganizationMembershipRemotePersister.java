/*
 * Implements the organization membership persister by forwarding each call to a remote server as a
 * request named for OrganizationMembershipPersister. Each method builds a membership ClientUtility
 * request and sends it through executeSoapCall. Where a reply carries ids, resolveInternalId
 * copies them back onto the caller's objects. Remote failures arrive as PersistenceException and
 * are passed through checkForKeyNotFoundException or checkForConstraintViolationException. If
 * those return, the original exception is rethrown.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.persist.course.OrganizationMembershipPersister;
import blackboard.admin.persist.course.impl.soap.membership.ClientUtility;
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

public class OrganizationMembershipRemotePersister extends AdminPersister
    implements OrganizationMembershipPersister
{

  public String createSession(String dataSourceBatchUid)
      throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, "OrganizationMembershipPersister");

    ServerResponse response = executeSoapCall(req);

    // The body of the server's reply is the new session id as a string.
    return (String)response.getResults();
  }
  
  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, "OrganizationMembershipPersister", 
        sessionId);

    executeSoapCall(req);
    return;
  }
  
  public void closeSession(String strSessionId)
      throws PersistenceException, KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    req.closeSession(strSessionId, "OrganizationMembershipPersister");

    try
    {
      executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      // If the check returns normally, the original exception is rethrown, so the failure still
      // reaches the caller.
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
  
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    try
    {
      // Casts to OrganizationMembership, so any other IAdminObject fails with ClassCastException,
      // which the catch below does not handle.
      save((OrganizationMembership)obj, strSessionId);
    }
    catch (PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
  
  public Results save(List<OrganizationMembership> objList, String strSessionId)
      throws PersistenceException
  {
	ClientUtility req = new ClientUtility();
	// Unlike the single-object saves, this sends the list without calling validate on its items.
	req.save(objList, strSessionId);

    ServerResponse response = executeSoapCall(req);
    // Ids in the response under the "membership.id.list" key are mapped back onto the list items.
    // The method returns whatever Results resolveInternalId builds.
    return resolveInternalId(objList, response, "membership.id.list");
  }
  
  public Results remove(List<OrganizationMembership> objList)
      throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.remove(objList);
    
    ServerResponse response = executeSoapCall(req);
    // The server returns the Results object serialized as a string, which ObjectSerializer turns
    // back into an object.
    return (Results)ObjectSerializer.deSerializeObject((String)response.getResults());
  }
  
  public void save(OrganizationMembership objToSave) throws PersistenceException,
      ConstraintViolationException, ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave);

    ServerResponse response = null;

    try
    {
      response = executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      checkForConstraintViolationException(pe);
      throw pe;
    }
    // Copies the id from the reply onto objToSave, so the caller's object matches the saved row.
    resolveInternalId(objToSave, response);
  }

  public void save(OrganizationMembership objToSave, String strSessionId)
      throws PersistenceException, ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave, strSessionId);

    ServerResponse response = executeSoapCall(req);

    // Wraps the single object in a list so the list form of resolveInternalId can be reused with
    // the same id key as the bulk save.
    List<OrganizationMembership> bList = new ArrayList<OrganizationMembership>();
    bList.add(objToSave);
    resolveInternalId(bList, response, "membership.id.list");
  }
  
  public void insert(OrganizationMembership objToSave) throws PersistenceException,
      ConstraintViolationException, ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.insert(objToSave);

    ServerResponse response = null;

    try
    {
      response = executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      checkForConstraintViolationException(pe);
      throw pe;
    }

    resolveInternalId(objToSave, response);
  }

  public void update(OrganizationMembership objToSave)
      throws PersistenceException, ConstraintViolationException,
      KeyNotFoundException, ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.update(objToSave);

    ServerResponse response = null;
    try
    {
      response = executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      // Both checks run in turn, constraint check first. If neither replaces the exception, the
      // original is rethrown.
      checkForConstraintViolationException(pe);
      checkForKeyNotFoundException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
  }

  public void remove(OrganizationMembership objToRemove) throws KeyNotFoundException,
      PersistenceException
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

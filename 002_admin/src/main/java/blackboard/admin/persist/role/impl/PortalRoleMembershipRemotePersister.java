/*
 * Meets the persister contract by sending each call over SOAP through a ClientUtility request and
 * executeSoapCall. Failures come back as PersistenceException; each method lets the check helpers
 * look at it first and rethrows it unchanged if they return. Save, insert and update validate the
 * object locally before anything is sent, then pass the server response to resolveInternalId
 * together with the sent objects.
 */
package blackboard.admin.persist.role.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.persist.role.PortalRoleMembershipPersister;
import blackboard.admin.persist.role.impl.soap.portalrolemembership.ClientUtility;
import blackboard.admin.snapshot.persist.Results;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

public class PortalRoleMembershipRemotePersister extends AdminPersister implements PortalRoleMembershipPersister
{
  //
  // Snapshot methods
  //
  public String createSession(String dataSourceBatchUid)
      throws PersistenceException
      {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid);
    ServerResponse response = executeSoapCall(req);
    // The server creates the session, and its id comes back as the response result.
    return (String)response.getResults();
      }
  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
      {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, sessionId);
    // The caller supplies the session id here, so the response is not read.
    executeSoapCall(req);
      }
  public void closeSession(String strSessionId)
      throws PersistenceException, KeyNotFoundException
      {
    ClientUtility req = new ClientUtility();
    req.closeSession(strSessionId);
    try
    {
      executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      // checkForKeyNotFoundException gets the first chance to act on the failure; if it returns,
      // the original exception is rethrown.
      checkForKeyNotFoundException(pe);
      throw pe;
    }
      }
  @Override
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException, KeyNotFoundException
      {
    try
    {
      // Any other IAdminObject type fails the cast with a ClassCastException before a request is
      // sent.
      this.save((PortalRoleMembership)obj, strSessionId);
    }
    catch(PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
      }
  @Override
  public Results save(List<PortalRoleMembership> objList, String strSessionId)
      throws PersistenceException
      {
    ClientUtility req = new ClientUtility();
    req.save(objList, strSessionId);
    ServerResponse response = executeSoapCall(req);
    // resolveInternalId reads the response under the key portalrolemembership.id.list against
    // objList and produces the Results returned to the caller.
    Results results = resolveInternalId(objList, response, "portalrolemembership.id.list");
    return results;
      }
  @Override
  public Results remove(List<PortalRoleMembership> objList) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.remove(objList);
    ServerResponse response = executeSoapCall(req);
    // Removal results arrive as a serialized string and are rebuilt with ObjectSerializer.
    return (Results)ObjectSerializer.deSerializeObject((String)response.getResults());
  }

  //
  // Persister methods
  //

  @Override
  public void save(PortalRoleMembership objToSave) throws PersistenceException, ConstraintViolationException
      {
    // validate the SOAP object.
    objToSave.validate();     
    ClientUtility req = new ClientUtility();
    req.save(objToSave);
    ServerResponse response = null;

    try
    {
      response = executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      // Constraint violations are checked first; if the helper returns, the PersistenceException
      // is rethrown.
      checkForConstraintViolationException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
      }

  public void save(PortalRoleMembership objToSave, String strSessionId)
      throws PersistenceException
      {
    // validate the SOAP object.
    objToSave.validate();  
    ClientUtility req = new ClientUtility();
    req.save(objToSave, strSessionId);
    ServerResponse response = executeSoapCall(req);
    // The single object is wrapped in a list so that the list form of resolveInternalId can be
    // used, with the same response key as the batch save.
    List<PortalRoleMembership> bList = new ArrayList<PortalRoleMembership>();
    bList.add(objToSave);
    resolveInternalId(bList, response, "portalrolemembership.id.list");
      }

  public void insert(PortalRoleMembership objToSave)
      throws PersistenceException, ConstraintViolationException
      {

    // validate the SOAP object.
    objToSave.validate();           

    ClientUtility req = new ClientUtility();
    req.insert(objToSave);
    ServerResponse response = null;

    try
    {
      response = executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      checkForConstraintViolationException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);

      }

  public void update(PortalRoleMembership objToSave)
      throws PersistenceException, ConstraintViolationException, KeyNotFoundException
      {

    // validate the SOAP object.
    objToSave.validate();           

    ClientUtility req = new ClientUtility();
    req.update(objToSave);
    ServerResponse response = null;

    try
    {
      response = executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      // Both checks run in order, constraint violation before key not found, and the original
      // exception is rethrown only if neither one acts.
      checkForConstraintViolationException(pe);
      checkForKeyNotFoundException(pe);
      throw pe;
    }

    resolveInternalId(objToSave, response);

      }

  public void remove(PortalRoleMembership objToRemove)
      throws KeyNotFoundException, PersistenceException
      {
    ClientUtility req = new ClientUtility();
    req.remove(objToRemove);

    try
    {
      // No response is read on removal, so no ids are resolved.
      executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }

      }
}

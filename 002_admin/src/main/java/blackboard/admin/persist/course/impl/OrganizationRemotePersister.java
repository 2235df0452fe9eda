/*
 * Implements the organization persister by forwarding each operation to a remote server as an
 * admincourse request through executeSoapCall. Most methods first call checkApiLicensing; the list
 * save and clone do not. Remote failures arrive as PersistenceException and pass through
 * checkForKeyNotFoundException or checkForConstraintViolationException before the original is
 * rethrown. Replies that carry ids are applied to the caller's objects with resolveInternalId.
 * changeKey is built on update rather than on a request of its own.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.Organization;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.OrganizationPersister;
import blackboard.admin.persist.course.impl.soap.admincourse.ClientUtility;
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

public class OrganizationRemotePersister extends AdminPersister
    implements OrganizationPersister
{

  public String createSession(String dataSourceBatchUid)
      throws PersistenceException
  {
	super.checkApiLicensing();
	  
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, "OrganizationPersister");

    ServerResponse response = executeSoapCall(req);

    // Returns the string body of the reply as the session id. In this form the server picks the
    // id; the two-argument form below sends the caller's id and discards the reply.
    return (String)response.getResults();
  }
  
  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
  {
    super.checkApiLicensing();
		  
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, "OrganizationPersister", sessionId);

    executeSoapCall(req);
    return;
  }
  
  public void closeSession(String strSessionId)
      throws PersistenceException, KeyNotFoundException
  {
	super.checkApiLicensing();
	
    ClientUtility req = new ClientUtility();
    req.closeSession(strSessionId, "OrganizationPersister");

    try
    {
      executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
  
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
	// Licensing is checked here and again inside save(Organization, String), so this path checks
	// it twice.
	super.checkApiLicensing();
	  
    try
    {
      // A non-Organization argument fails the cast with ClassCastException, which the catch does
      // not map.
      save((Organization)obj, strSessionId);
    }
    catch (PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
  
  public Results save(List<Organization> objList, String strSessionId)
      throws PersistenceException
  {
    // This bulk save neither checks licensing nor validates the items before sending them.
    ClientUtility req = new ClientUtility();
    req.save(objList, strSessionId);

    ServerResponse response = executeSoapCall(req);
    // Ids returned under "admincourse.id.list" are applied to the list items, and the resulting
    // Results is returned.
    return resolveInternalId(objList, response, "admincourse.id.list");
  }
  
  public Results remove(List<Organization> objList)
      throws PersistenceException
  {
	super.checkApiLicensing();
    ClientUtility req = new ClientUtility();
    req.remove(objList);
    
    ServerResponse response = executeSoapCall(req);
    // The body of the reply is a serialized Results object, which ObjectSerializer turns back into
    // an object.
    return (Results)ObjectSerializer.deSerializeObject((String)response.getResults());
  }
  
  public void save(Organization objToSave) throws PersistenceException,
      ConstraintViolationException, ValidationException
  {
	super.checkApiLicensing();
	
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
      checkForConstraintViolationException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
  }

  public void save(Organization objToSave, String strSessionId)
      throws PersistenceException, ValidationException
  {
	super.checkApiLicensing();
	  
    objToSave.validate();
    
    ClientUtility req = new ClientUtility();
    req.save(objToSave, strSessionId);

    ServerResponse response = executeSoapCall(req);

    // Wrapping the single object lets the list form of resolveInternalId and the bulk save's id
    // key be reused.
    List<Organization> bList = new ArrayList<Organization>();
    bList.add(objToSave);
    resolveInternalId(bList, response, "admincourse.id.list");
  }

  public void insert(Organization objToSave) throws PersistenceException, ConstraintViolationException,
      ValidationException
  {
	  super.checkApiLicensing();
		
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

  public void update(Organization objToSave)
      throws PersistenceException, ConstraintViolationException,
      KeyNotFoundException, ValidationException
  {
	super.checkApiLicensing();
	  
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
      // The constraint check runs before the key check. If neither replaces the exception, the
      // original is rethrown.
      checkForConstraintViolationException(pe);
      checkForKeyNotFoundException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
  }

  public void remove(Organization objToRemove) throws KeyNotFoundException, PersistenceException
  {
   super.checkApiLicensing();
    ClientUtility req = new ClientUtility();
    req.remove(objToRemove);

    try
    {
      executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
  
  public void changeKey(Organization objToSave, String newKey)
      throws PersistenceException, ValidationException,
      ConstraintViolationException, KeyNotFoundException
  {
	  super.checkApiLicensing();
	  // Sets the replacement batch uid on the caller's object before the update, so the object
	  // keeps the new key even if the update then fails.
	  objToSave.setReplacementBatchUid(newKey);
	  // All of update's licensing check, validation, error mapping and id resolution apply to the
	  // key change as well.
	  update(objToSave);
  }
  
  public void clone(String srcOrgBatchUid, String tgtOrgBatchUid, CloneConfig cfg)
                throws PersistenceException, KeyNotFoundException,
                ConstraintViolationException
  {
	ClientUtility req = new ClientUtility();
    // Sends the source and target batch uids with the clone settings in one request; no licensing
    // check is made first.
    req.clone(srcOrgBatchUid, tgtOrgBatchUid, cfg);
    
    try
    {
      executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      checkForConstraintViolationException(pe);
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
}

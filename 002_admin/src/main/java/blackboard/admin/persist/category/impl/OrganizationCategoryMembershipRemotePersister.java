/*
 * Mirrors the database persister's operations by sending each one as a web service request built
 * with ClientUtility and sent through executeSoapCall from AdminPersister. The single-object save,
 * insert and update validate locally first, so an invalid object never leaves this side. Several
 * methods pass a failed call's PersistenceException to checkForKeyNotFoundException, or for insert
 * to checkForConstraintViolationException, before rethrowing the original. Successful saves,
 * inserts and updates hand the response to resolveInternalId.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.persist.category.OrganizationCategoryMembershipPersister;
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

public class OrganizationCategoryMembershipRemotePersister extends AdminPersister implements OrganizationCategoryMembershipPersister
{

	public String createSession(String dataSourceBatchUid) throws PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.createSession(dataSourceBatchUid, "OrganizationCategoryMembershipPersister");
		ServerResponse response = executeSoapCall(req);
		// The session id is the string the server returns.
		return (String)response.getResults();
	}

	public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.createSession(dataSourceBatchUid, "OrganizationCategoryMembershipPersister", sessionId);
		// The response is ignored; only a failure matters here.
		executeSoapCall(req);
	}

	public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
	{
		ClientUtility req = new ClientUtility();
		req.closeSession(strSessionId, "OrganizationCategoryMembershipPersister");
		try 
		{
			executeSoapCall(req);
		}
		catch (PersistenceException pe )
		{
			// If the check does not throw, the original exception propagates unchanged.
			checkForKeyNotFoundException(pe);
			throw pe;
		}
	}

	public void save(IAdminObject obj, String strSessionId) throws PersistenceException,
			KeyNotFoundException, ValidationException
	{
		try 
		{
			// The cast raises ClassCastException for objects that are not memberships; the
			// delegate already runs the same key check.
			save((OrganizationCategoryMembership)obj, strSessionId);
		}
		catch (PersistenceException pe )
		{
			checkForKeyNotFoundException(pe);
			throw pe;
		}
	}

	public Results save(List<OrganizationCategoryMembership> objList, String strSessionId) throws PersistenceException
	{
       ClientUtility req = new ClientUtility();
       req.save(objList,strSessionId);
       ServerResponse response = executeSoapCall(req);
       // resolveInternalId receives the sent list and the response under the key
       // "categorymembership.id.list" and its Results are returned.
       return resolveInternalId(objList, response, "categorymembership.id.list");

	}

    public Results remove(List<OrganizationCategoryMembership> objList) throws PersistenceException
    {
        ClientUtility req = new ClientUtility();
        req.remove(objList);
        ServerResponse response = executeSoapCall(req);
        // The server sends back a serialized Results, which is rebuilt here with ObjectSerializer.
        return (Results)ObjectSerializer.deSerializeObject((String)response.getResults());
    }
	
	
	public void save(OrganizationCategoryMembership objToSave, String strSessionId)
			throws PersistenceException, ValidationException,
				KeyNotFoundException
	{
		objToSave.validate();
		ClientUtility req = new ClientUtility();
		req.save(objToSave,strSessionId);
		ServerResponse response = null;
		try 
		{
			response = executeSoapCall(req);
		}
		catch (PersistenceException pe )
		{
			checkForKeyNotFoundException(pe);
			throw pe;
		}
		
		// The object is wrapped in a one-element list so the list form of resolveInternalId with
		// the same key can be reused; its Results are discarded.
		List<OrganizationCategoryMembership> bList = new ArrayList<OrganizationCategoryMembership>();
		bList.add(objToSave);
		resolveInternalId(bList,response,"categorymembership.id.list");				
	}
	
	public void save(OrganizationCategoryMembership objToSave)
			throws PersistenceException, ValidationException
	{
		objToSave.validate();
		ClientUtility req = new ClientUtility();
		// This request carries no session id, unlike the overload above.
		req.save(objToSave);
		ServerResponse response = executeSoapCall(req);
		resolveInternalId(objToSave,response);		
	}	
	

	public void insert(OrganizationCategoryMembership objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
	{
		objToSave.validate();
		ClientUtility req = new ClientUtility();
		req.insert(objToSave);
		ServerResponse response = null;
		try 
		{
			response = executeSoapCall(req);
		}
		catch (PersistenceException pe )
		{
			// Insert failures are checked for a constraint violation rather than a missing key.
			checkForConstraintViolationException(pe); 
			throw pe;
		}
		resolveInternalId(objToSave,response);		
	}	
	

	public void update(OrganizationCategoryMembership objToSave)
			throws PersistenceException, KeyNotFoundException,
				ValidationException
	{
		objToSave.validate();
		ClientUtility req = new ClientUtility();
		req.update(objToSave);
		ServerResponse response = null;
		try 
		{
			response = executeSoapCall(req);
		}
		catch (PersistenceException pe )
		{
			checkForKeyNotFoundException(pe);
			throw pe;
		}		
		resolveInternalId(objToSave,response);		
	}	
	

	public void remove(OrganizationCategoryMembership objToRemove)
			throws KeyNotFoundException, PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.remove(objToRemove);
		try 
		{
			executeSoapCall(req);
		}
		catch (PersistenceException pe )
		{
			checkForKeyNotFoundException(pe);
			throw pe;
		}		
	}

}

package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.persist.course.StaffAssignmentPersister;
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

/**
 * The StaffAssignmentRemotePersister contains only the methods to facilitate working with
 * StaffAssignment objects in a distributed manner. It allows for save/insert/update/remove
 * of a single StaffAssignment.
 */
public class StaffAssignmentRemotePersister extends AdminPersister implements StaffAssignmentPersister
	{

    /**
     * Constructor for the StaffAssignmentRemotePersister object
     */
    public StaffAssignmentRemotePersister()
	{
	super();
	}


    //
    //StaffAssignmentPersister implementation
    //
    
    /**
     * Remote method to createSession
     * 
     * @param strDataSourceBatchUid the data source batch uid
     * @return String the session id
     */    
    public String createSession(String strDataSourceBatchUid) throws PersistenceException
    {
        ClientUtility req = new ClientUtility();
        // The persister name tells the server which persister should own the session; the other
        // session calls must pass the same name.
        req.createSession(strDataSourceBatchUid, "StaffAssignmentPersister");
        ServerResponse response = executeSoapCall(req);
        return (String)response.getResults();
    }

    /**
     * Remote method to createSession
     * 
     * @param strDataSourceBatchUid the data source batch uid
     * @param strId the session id to use
     */    
    public void createSession(String strDataSourceBatchUid, String strId) throws PersistenceException
    {
        ClientUtility req = new ClientUtility();
        req.createSession(strDataSourceBatchUid, "StaffAssignmentPersister", strId);
        executeSoapCall(req);
    }     


    /**
     * Closes the existing session
     * 
     * Note: Caller must pass in the same sessionId which was received from the createSession call. Otherwise,
     * a KeyNotFound Exception is generated. 
     * 
     * @param strSessionId a string that identifies the session.
     */
    public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
    {
        ClientUtility req = new ClientUtility();
        req.closeSession(strSessionId, "StaffAssignmentPersister");

        try
	    {
	    executeSoapCall(req);
	    }
	catch (PersistenceException pe)
	    {
	    // Rethrows as KeyNotFoundException when the failure reports an unknown session; any other
	    // failure is rethrown unchanged.
	    checkForKeyNotFoundException(pe);
	    throw pe;
	    }
    }


    /**
     * Remote method to save one StaffAssignment object to the server
     * 
     * @param obj StaffAssignment object to save
     * @param strSessionId A identifier that associates calls in the transaction.
     * @throws blackboard.persist.PersistenceException
     * @throws blackboard.persist.KeyNotFoundException
     * @throws blackboard.data.ValidationException
     */
    public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException, ValidationException
	{
	try
	    {
	    // Delegates to the typed session save, which validates on the client before sending.
	    save((StaffAssignment)obj, strSessionId);
	    }
	catch (PersistenceException pe)
	    {
	    checkForKeyNotFoundException(pe);
	    throw pe;
	    }
	}
    

    /**
     * Remote method to save a list of StaffAssignment objects
     *
     * @param objList The List of StaffAssignment objects to save
     * @param strSessionId is a id used to create a transaction uniquely
     * @throws blackboard.persist.PersistenceException
     * @return blackboard.admin.snapshot.persist.Results Errors object
     */
    public Results save(List<StaffAssignment> objList, String strSessionId) throws PersistenceException
	{
	ClientUtility req = new ClientUtility();
	req.save(objList, strSessionId);

	ServerResponse response = executeSoapCall(req);
	// Ids the server assigned come back under "membership.id.list" and are written back into the
	// objects of objList.
	return resolveInternalId(objList, response, "membership.id.list");
	}



    /**
     * Remote method to remove one or more StaffAssignment object
     *
     * @param objList the StaffAssignment objects to remove
     * @return Results Errors object
     */
    public Results remove(List<StaffAssignment> objList) throws PersistenceException
    {
	ClientUtility req = new ClientUtility();
	req.remove(objList);

	ServerResponse response = executeSoapCall(req);

	// The server sends Results back as a serialized string, not as a list of ids.
	return (Results) ObjectSerializer.deSerializeObject((String) response.getResults());
    }

	    
    //
    //DbPersister implementation
    //    
    /**
     *
     * Remote method to save one StaffAssignment object to the server.
     */
    public void save(StaffAssignment objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
	{
	//NOTE : Client side validation for obj
	objToSave.validate();
	
	ClientUtility req = new ClientUtility();
	req.save(objToSave);
	
	
	//NOTE : handling ConstraintViolationException in Catch block
	ServerResponse response = null;
	try
	    {
	    response = executeSoapCall(req);
	    }
	catch (PersistenceException pe)
	    {
	    // A constraint violation reported by the server is rethrown as
	    // ConstraintViolationException; any other failure falls through to the rethrow below.
	    checkForConstraintViolationException(pe);
	    throw pe;
	    }
	// Copies the server-assigned id back onto objToSave so later update or remove calls can use
	// it.
	resolveInternalId(objToSave, response);
	}


    /**
     * Remote method to save one StaffAssignment object to the server.
      */
    public void save(StaffAssignment objToSave, String strSessionId) throws PersistenceException, ValidationException
	{
	//NOTE : Client side validation for obj
	objToSave.validate();
	
	ClientUtility req = new ClientUtility();
	req.save(objToSave, strSessionId);
	
	ServerResponse response = executeSoapCall(req);
	
	// Wraps the single object in a list so the list form of resolveInternalId can read the same
	// "membership.id.list" key as the batch save.
	List<StaffAssignment> bList = new ArrayList<StaffAssignment>();
	bList.add(objToSave);
	resolveInternalId(bList, response, "membership.id.list");
	}


    /**
     * Remote method to insert one StaffAssignment object to the server.
      */
    public void insert(StaffAssignment objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
	{
	//NOTE : Client side validation for obj
	objToSave.validate();
	
	ClientUtility req = new ClientUtility();
	req.insert(objToSave);
	
	//NOTE : handling ConstraintViolationException in Catch block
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


    /**
     * Remote method to update one StaffAssignment object from the client.
      */
    public void update(StaffAssignment objToSave)
            throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException
    {
	//NOTE : Client side validation for obj
	objToSave.validate();
	
	ClientUtility req = new ClientUtility();
	req.update(objToSave);
	
	//NOTE : handling ConstraintViolationException and KeyNotFoundException in Catch block
	ServerResponse response = null;
	try
	    {
	    response = executeSoapCall(req);
	    }
	catch (PersistenceException pe)
	    {
	    // The constraint check runs before the missing-key check, so a failure matching both is
	    // reported as ConstraintViolationException.
	    checkForConstraintViolationException(pe);
	    checkForKeyNotFoundException(pe);
	    throw pe;
	    }
	
	resolveInternalId(objToSave, response);

    }

    /**
     * Remote method to remove one StaffAssignment object from the client.
      */
    public void remove(StaffAssignment objToRemove) throws KeyNotFoundException, PersistenceException
	{
	ClientUtility req = new ClientUtility();
	req.remove(objToRemove);
	
	try
	    {
	    executeSoapCall(req);
	    }
	catch (PersistenceException pe)
	    {
	    // Missing-key failures come back as KeyNotFoundException; anything else is rethrown as is.
	    checkForKeyNotFoundException(pe);
	    throw pe;
	    }
	}


}

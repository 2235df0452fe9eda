/*
 * Carries out every PersonPersister operation by sending a ClientUtility request to a remote
 * server through the inherited executeSoapCall. Nothing is written locally. Single-object save,
 * insert and update validate the Person before building the request. When a call fails, the
 * PersistenceException is first handed to the inherited check helpers, and the original exception
 * is rethrown if they return. Save responses are passed to resolveInternalId together with the
 * objects that were sent. The list save first fills in missing passwords through the remote
 * loader.
 */
package blackboard.admin.persist.user.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.admin.persist.user.impl.soap.ClientUtility;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote implementation of the PersonPersister interface.
 */
public class PersonRemotePersister extends AdminPersister implements PersonPersister
{
	/**
	 * @see blackboard.admin.persist.AdminPersister#createSession(java.lang.String)
	 */
	@Override
	public String createSession(String dataSourceBatchUid)
			throws PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.createSession(dataSourceBatchUid);
		ServerResponse response = executeSoapCall(req);
		// The server returns the new session id as the response result.
		return (String)response.getResults();
	}

	/**
	 * @see blackboard.admin.persist.user.PersonPersister#createSession(java.lang.String, java.lang.String)
	 */
	@Override
	public void createSession(String dataSourceBatchUid,
			String sessionId) throws PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.createSession(dataSourceBatchUid, sessionId);
		// The caller supplies the session id, so the response is not read.
		executeSoapCall(req);
	}
	
	/**
	 * @see blackboard.admin.persist.AdminPersister#closeSession(java.lang.String)
	 */
	@Override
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
		  // The helper sees the failure first; if it returns normally, the original exception is
		  // rethrown.
		  checkForKeyNotFoundException(pe);
		  throw pe;
		}
	}

	/**
	 * @see blackboard.admin.persist.AdminPersister#save(IAdminObject, String)
	 */
	@Override
	public void save(IAdminObject obj, String strSessionId)
			throws PersistenceException, KeyNotFoundException, ValidationException
	{
    try
    {
  		// A non-Person argument fails with ClassCastException, which this catch does not handle.
  		save( (Person)obj, strSessionId );
    }
    catch(PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
	}

	/**
	 * @see blackboard.admin.persist.AdminPersister#save(List, java.lang.String)
	 */
	@Override
	public Results save(List<Person> objList, String strSessionId)
			throws PersistenceException
	{
	  // This expects the loader registered as "PersonLoader" to be a PersonRemoteLoader; any other
	  // type causes a ClassCastException.
	  PersonRemoteLoader loader = (PersonRemoteLoader)_pm.getLoader("PersonLoader");
	  // Use the existing password if none is included
	  for(Person p : objList)
	  {
	    // A person whose Password attribute was never set gets the stored password copied in, so
	    // the remote save carries that password.
	    if(!p.getBbAttributes().getBbAttribute("Password").getIsDirty())
	    {
        try
        {
          Person oldPerson = loader.load(p.getBatchUid());
          p.setPassword(oldPerson.getPassword());
        }
        catch(Exception e)
        {
          // Any failure of the lookup, not just a missing record, is treated as a new user. The
          // person is then sent unchanged.
          LogServiceFactory.getInstance().logDebug("This is a new user: " + p.getBatchUid());
        }
	    }
	       
	  }

		ClientUtility req = new ClientUtility();
		req.save(objList, strSessionId);
		ServerResponse response = executeSoapCall(req);
		// resolveInternalId gets the sent list, the response and the "person.id.list" key, and its
		// Results are returned.
		return resolveInternalId(objList, response, "person.id.list");
	}

	/**
	 * @see blackboard.admin.persist.AdminPersister#remove(List)
	 */
	@Override
	public Results remove(List<Person> objList)
			throws PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.remove(objList);
		ServerResponse response = executeSoapCall(req);
		// The server sends Results back as a serialized string. Unlike save(List), no id
		// resolution happens here.
		return (Results)ObjectSerializer.deSerializeObject((String)response.getResults());
	}

	/**
	 * @see blackboard.admin.persist.AdminPersister#save(blackboard.data.BbObject)
	 */
	@Override
	public void save(Person objToSave)
			throws PersistenceException, ConstraintViolationException, ValidationException
	{
		objToSave.validate();
		ClientUtility req = new ClientUtility();
		req.save(objToSave);
    // The response stays null only when the call throws, and the catch always ends in a throw, so
    // resolveInternalId never receives null.
    ServerResponse response = null;
    try
    {
      response = executeSoapCall(req);
    }
    catch(PersistenceException pe)
    {
      // Constraint violations are checked before the original exception is rethrown.
      checkForConstraintViolationException(pe);
      throw pe;
    }
		resolveInternalId(objToSave, response);
	}

	/**
	 * @see blackboard.admin.persist.user.PersonPersister#save(blackboard.admin.data.user.Person, java.lang.String)
	 */
	@Override
	public void save(Person objToSave, String strSessionId)
			throws PersistenceException, ValidationException
	{
		objToSave.validate();
		ClientUtility req = new ClientUtility();
		req.save(objToSave, strSessionId);
		ServerResponse response = executeSoapCall(req);
		// The single person is wrapped in a one-element list so the list form of resolveInternalId
		// can be used with the same "person.id.list" key as save(List).
		List<Person> bList = new ArrayList<Person>();
		bList.add(objToSave);
		resolveInternalId(bList, response, "person.id.list");
	}

	/**
	 * @see blackboard.admin.persist.AdminPersister#insert(blackboard.data.BbObject)
	 */
	@Override
	public void insert(Person objToSave)
			throws PersistenceException, ConstraintViolationException, ValidationException
	{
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

	/**
	 * @see blackboard.admin.persist.AdminPersister#update(blackboard.data.BbObject)
	 */
	@Override
	public void update(Person objToSave)
			throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException
	{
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
      // The constraint check runs before the key-not-found check; if neither helper throws, the
      // original exception is rethrown.
      checkForConstraintViolationException(pe);
      checkForKeyNotFoundException(pe);
      throw pe;
    }
		resolveInternalId(objToSave, response);
	}

	/**
	 * @see blackboard.admin.persist.AdminPersister#remove(blackboard.data.BbObject)
	 */
	@Override
	public void remove(Person objToRemove)
			throws KeyNotFoundException, PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.remove(objToRemove);
		try
		{
		  // Failures go to the key-not-found check before the original exception is rethrown.
		  executeSoapCall(req);
		}
		catch(PersistenceException pe)
		{
		  checkForKeyNotFoundException(pe);
		  throw pe;
		}
	}

	@Override
	public void changeKey(Person objToSave, String newKey)
			throws PersistenceException, ValidationException, ConstraintViolationException, KeyNotFoundException
	{
		// The replacement key is set on the caller's object itself, so it stays set even if the
		// update then fails validation or the remote call.
		objToSave.setReplacementBatchUid(newKey);
		update(objToSave);
	}
}

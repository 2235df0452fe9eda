/*
 * Loads Person records from a remote server instead of the local database. Each method builds a
 * request with ClientUtility, sends it through the inherited executeSoapCall, and turns the
 * response's string result into Person objects with ServerUtility. The two methods differ only in
 * what the request carries: a batch uid or a template Person.
 */
package blackboard.admin.persist.user.impl;

import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.admin.persist.user.PersonLoader;
import blackboard.admin.persist.user.impl.soap.ClientUtility;
import blackboard.admin.persist.user.impl.soap.ServerUtility;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

/**
 * Loads Person objects from a remote server.
 */
public class PersonRemoteLoader extends AdminLoader implements PersonLoader
{
	/**
	 * @see blackboard.admin.persist.AdminLoader#load(java.lang.String)
	 */
	@Override
	public Person load(String batchUid)
			throws KeyNotFoundException, PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.load(batchUid);
		ServerResponse response = executeSoapCall(req);
		List<Person> bList = ServerUtility.unMarshallObjects((String)response.getResults());
		// Only the first unmarshalled person is returned; any further entries in the list are
		// ignored.
		return bList.get(0);
	}

	/**
	 * @see blackboard.admin.persist.AdminLoader#load(blackboard.data.BbObject)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public BbList<Person> load(Person template) throws PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.load(template);
		ServerResponse response = executeSoapCall(req);
		// The cast is unchecked, so it is not verified at compile time. It fails at runtime only
		// if the unmarshalled object is not a BbList.
		return (BbList<Person>)(Object)ServerUtility.unMarshallObjects((String)response.getResults());
	}

	
}

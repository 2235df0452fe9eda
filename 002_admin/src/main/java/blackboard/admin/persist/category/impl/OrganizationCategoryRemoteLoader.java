/*
 * Loads organization categories through a web service call instead of the database. Each method
 * builds an admincategory ClientUtility request, sends it with executeSoapCall inherited from
 * AdminLoader, and unmarshals the string result with ServerUtility.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.persist.category.OrganizationCategoryLoader;
import blackboard.admin.persist.category.impl.soap.admincategory.ClientUtility;
import blackboard.admin.persist.category.impl.soap.admincategory.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

/**
 * A web service version of the organization category loader.
 */
public class OrganizationCategoryRemoteLoader extends AdminLoader implements OrganizationCategoryLoader
{
	/**
	 * @param batchUid
	 */
	public OrganizationCategory load(String batchUid) throws KeyNotFoundException, PersistenceException
	{
		ClientUtility req = new ClientUtility();
		// The loader name is sent along with the category batch uid.
		req.load(batchUid, "OrganizationCategoryLoader");
		ServerResponse response = executeSoapCall(req);

		// The list cast is unchecked; List.get(0) returns the first category and throws
		// IndexOutOfBoundsException when the list is empty.
		List<OrganizationCategory> bList = (List<OrganizationCategory>)ServerUtility.unMarshallObjects((String)response.getResults());
		return bList.get(0);
	}
	
	/**
	 * @param template
	 */
	public BbList<OrganizationCategory> load(OrganizationCategory template) throws PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.load(template);
		ServerResponse response = executeSoapCall(req);
		// Returned through an unchecked raw BbList cast of the unmarshalled result.
		return (BbList)ServerUtility.unMarshallObjects((String)response.getResults());
	}
}

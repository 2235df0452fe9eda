/*
 * Loads organization-category memberships through a web service call instead of the database. Each
 * method builds a ClientUtility request, sends it with executeSoapCall inherited from AdminLoader,
 * and unmarshals the string result with ServerUtility.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.persist.category.OrganizationCategoryMembershipLoader;
import blackboard.admin.persist.category.impl.soap.categorymembership.ClientUtility;
import blackboard.admin.persist.category.impl.soap.categorymembership.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

/**
 * A web service version of the organization category membership loader.
 */
public class OrganizationCategoryMembershipRemoteLoader extends AdminLoader implements OrganizationCategoryMembershipLoader
{
	/**
	 * @param crsBatchUid
	 * @param catBatchUid
	 */
	public OrganizationCategoryMembership load(String crsBatchUid, String catBatchUid) throws KeyNotFoundException, PersistenceException
	{
		ClientUtility req = new ClientUtility();
		// The loader name is sent together with the course and category batch uids.
		req.load(crsBatchUid, catBatchUid, "OrganizationCategoryMembershipLoader");
		ServerResponse response = executeSoapCall(req);

		// The cast through the raw List type is unchecked, so elements are only type-checked when
		// used; List.get(0) returns the first match and throws IndexOutOfBoundsException if the
		// list is empty.
		List<OrganizationCategoryMembership> bList = (List<OrganizationCategoryMembership>)(List)ServerUtility.unMarshallObjects((String)response.getResults());
		return bList.get(0);
	}
	
	/**
	 * @param template
	 */
	public BbList<OrganizationCategoryMembership> load(OrganizationCategoryMembership template) throws PersistenceException
	{
		ClientUtility req = new ClientUtility();
		req.load(template);
		ServerResponse response = executeSoapCall(req);
		// Returned through an unchecked raw BbList cast of the unmarshalled result.
		return (BbList)ServerUtility.unMarshallObjects((String)response.getResults());
	}
}

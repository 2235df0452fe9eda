/*
 * Loads organization memberships from a remote server. Each method builds a membership
 * ClientUtility request, sends it with executeSoapCall, and unmarshals the string result into
 * OrganizationMembership objects.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.persist.course.OrganizationMembershipLoader;
import blackboard.admin.persist.course.impl.soap.membership.ClientUtility;
import blackboard.admin.persist.course.impl.soap.membership.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

public class OrganizationMembershipRemoteLoader extends AdminLoader
    implements OrganizationMembershipLoader
{

  public OrganizationMembership load(String crsBatchUid, String personBatchUid)
      throws KeyNotFoundException, PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // The request carries both batch uids and names the remote loader as
    // "OrganizationMembershipLoader".
    req.load(crsBatchUid, personBatchUid, "OrganizationMembershipLoader");

    ServerResponse response = executeSoapCall(req);

    List<OrganizationMembership> bList = (List<OrganizationMembership>)ServerUtility
        .unMarshallObjects((String)response.getResults(),
            OrganizationMembership.DATA_TYPE);
    // Takes only the first unmarshalled item. If the list is empty, get(0) throws
    // IndexOutOfBoundsException.
    return bList.get(0);
  }

  public BbList<OrganizationMembership> load(OrganizationMembership template)
      throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.load(template);

    ServerResponse response = executeSoapCall(req);

    // The raw cast expects the unmarshalled list to be a BbList; any other list type throws
    // ClassCastException.
    return (BbList)ServerUtility.unMarshallObjects((String)response.getResults(),
        OrganizationMembership.DATA_TYPE);
  }

}

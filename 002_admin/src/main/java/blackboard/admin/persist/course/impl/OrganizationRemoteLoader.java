/*
 * Loads organizations from a remote server. It sends admincourse ClientUtility requests through
 * executeSoapCall and unmarshals the string reply into Organization objects.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.Organization;
import blackboard.admin.persist.course.OrganizationLoader;
import blackboard.admin.persist.course.impl.soap.admincourse.ClientUtility;
import blackboard.admin.persist.course.impl.soap.admincourse.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

public class OrganizationRemoteLoader extends AdminLoader implements OrganizationLoader
{
  public Organization load(String batchUid)
      throws KeyNotFoundException, PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // The request carries the batch uid and names the remote loader as "OrganizationLoader".
    req.load(batchUid, "OrganizationLoader");

    ServerResponse response = executeSoapCall(req);

    List<Organization> bList = (List<Organization>)ServerUtility
        .unMarshallObjects((String)response.getResults(),
            Organization.DATA_TYPE);

    // Returns the first item only. An empty reply list makes get(0) throw
    // IndexOutOfBoundsException.
    return bList.get(0);
  }
  
  public BbList<Organization> load(Organization template)
      throws PersistenceException
  {
	// Only the template lookup checks API licensing before the remote call; the batch-uid load
	// above does not.
	super.checkApiLicensing();

    ClientUtility req = new ClientUtility();
    req.load(template);

    ServerResponse response = executeSoapCall(req);

    return (BbList<Organization>)ServerUtility
        .unMarshallObjects((String)response.getResults(),
            Organization.DATA_TYPE);
  }
}

/*
 * Loads course sites through SOAP instead of the database. Each method builds a ClientUtility
 * request and runs it with the base class's executeSoapCall. It then unmarshals the returned
 * string into a list of CourseSite.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.impl.soap.admincourse.ClientUtility;
import blackboard.admin.persist.course.impl.soap.admincourse.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

public class CourseSiteRemoteLoader extends AdminLoader implements CourseSiteLoader
{
	public CourseSite load(String batchUid) throws KeyNotFoundException, PersistenceException {

		ClientUtility req = new ClientUtility();
		req.load(batchUid, "CourseSiteLoader");

		ServerResponse response = executeSoapCall(req);
		List<CourseSite> bList = (List<CourseSite>)ServerUtility.unMarshallObjects((String)response.getResults(), CourseSite.DATA_TYPE);
		// Returns the first unmarshalled site; an empty result throws IndexOutOfBoundsException.
		return bList.get(0);
	}

	public BbList<CourseSite> load(CourseSite template) throws PersistenceException
	{
	    // Only the template load performs the licensing check before the remote call.
	    super.checkApiLicensing();

		ClientUtility req = new ClientUtility();
		req.load(template);

		ServerResponse response = executeSoapCall(req);

		return(BbList<CourseSite>) ServerUtility.unMarshallObjects((String)response.getResults(), CourseSite.DATA_TYPE);
	}

}

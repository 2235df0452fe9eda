package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.persist.course.StaffAssignmentLoader;
import blackboard.admin.persist.course.impl.soap.membership.ClientUtility;
import blackboard.admin.persist.course.impl.soap.membership.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

/**
 * The StaffAssignmentRemoteLoader contains only the methods to facilitate loading
 * StaffAssignment objects in a distributed manner. It allows for loading based on batchUid
 * A StaffAssignment BbList is returned.
 */
public class StaffAssignmentRemoteLoader extends AdminLoader implements StaffAssignmentLoader
{

    /**
     * Constructor for the StaffAssignmentRemoteLoader object.
     */
    public StaffAssignmentRemoteLoader()
    {
	super();
    }
    
    /**
     * Load a single StaffAssignment by course and person batch uid from the remote server
     */
    public StaffAssignment load(String crsBatchUid, String personBatchUid) throws KeyNotFoundException, PersistenceException
    {
        ClientUtility req = new ClientUtility();
        req.load(crsBatchUid, personBatchUid, "StaffAssignmentLoader");

        ServerResponse response = executeSoapCall(req);
        // The response results are a marshalled string that is unpacked into StaffAssignment
        // objects.
        List<StaffAssignment> bList = (List<StaffAssignment>)ServerUtility.unMarshallObjects((String)response.getResults(), StaffAssignment.DATA_TYPE);
        // Only the first match is returned; an empty result throws IndexOutOfBoundsException, not
        // KeyNotFoundException.
        return bList.get(0);        
    }

    /**
     * Load a StaffAssignmentList from the remote server
     * @see blackboard.admin.persist.course.impl.soap.membership.ClientUtility#load(StaffAssignment)
      */
    public BbList<StaffAssignment> load(StaffAssignment template) throws PersistenceException
    {
	ClientUtility req = new ClientUtility();
	req.load(template);

	ServerResponse response = executeSoapCall(req);
	// The unmarshalled list is cast to BbList, so the server result must unpack into a BbList or
	// this throws ClassCastException.
	return (BbList)ServerUtility.unMarshallObjects((String)response.getResults(), StaffAssignment.DATA_TYPE);        
    }
}

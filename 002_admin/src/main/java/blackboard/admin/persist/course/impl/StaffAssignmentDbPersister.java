package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.persist.course.StaffAssignmentPersister;
import blackboard.admin.persist.course.impl.mapping.MembershipDeleteDbMap;
import blackboard.admin.persist.course.impl.mapping.StaffAssignmentDbMap;
import blackboard.admin.persist.course.impl.mapping.StaffAssignmentInsertDbMap;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Iterator;
import java.util.List;

/**
 * The DbPersister implementation class that handles all
 * CRU operations for StaffAssignment.
 */
public class StaffAssignmentDbPersister extends SnapshotDbPersister<StaffAssignment>implements StaffAssignmentPersister
	{

    /**
     * Constructs a StaffAssignmentDbPersister object.
     */
    public StaffAssignmentDbPersister()
	{
	super();
	}

    
    //
    //StaffAssignmentPersister implementation
    //
    
    /**
     * @param strDataSourceBatchUid the data source batch uid
     */
    public String createSession(String strDataSourceBatchUid) throws PersistenceException
    {
        // "cu" is passed to every session call in this class; closeSession must use the same value
        // as createSession.
        return super._createSession(strDataSourceBatchUid, "cu");
    }

    /**
     * @param strDataSourceBatchUid the data source batch uid
     * @param strId the session id to use
     */
    public void createSession(String strDataSourceBatchUid, String strId) throws PersistenceException
    {
        super._createSession(strDataSourceBatchUid, "cu", strId);
    }     


/**
 * Closes the existing session
 * 
 * Note: Caller must pass in the same sessionId which was received from the createSession call. Otherwise,
 * a KeyNotFound Exception is generated. 
 * 
 * @param strSessionId a string that identifies the session.
 * @throws blackboard.persist.PersistenceException
 * @throws blackboard.persist.KeyNotFoundException
 */
public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
    {
    super.closeSession(strSessionId, "cu");
    }


/**
 * @param obj The StaffAssignment object to save
 * @param strSessionId A identifier that associates calls in the transaction.
 * @throws blackboard.persist.PersistenceException
 * @throws blackboard.persist.KeyNotFoundException
 * @throws blackboard.data.ValidationException
 */
public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException, ValidationException
{
//insert batch uid data to local attributes if not already present
resolveBatchUid( (StaffAssignment)obj);

// save StaffAssignment object
super.save(StaffAssignmentDbMap.MAP, obj, strSessionId);
}




/**
 * Saves a list of StaffAssignment objects
 *
 * @param objList List of StaffAssignment objects to save
 * @param strSessionId A identifier that associates calls in the transaction.
 * @throws blackboard.persist.PersistenceException
 * @return Results Errors object
 */
public Results save(List<StaffAssignment> objList, String strSessionId) throws PersistenceException
    {
    //insert batch uid data and id to list
    resolveBatchUid(objList);
    
    // save StaffAssignmentList
    Results results =  super.save(StaffAssignmentDbMap.MAP, objList, strSessionId);

	// posting events only if the save reported no errors
	if (results.getErrorCount() == 0)
	    {
	    // Enrollment events go out only when the whole batch saved without a single error; a
	    // partly failed batch posts no events, even for the rows that succeeded.
	    sendPostEnrollmentEvents(objList);
	    }
    return results;
    }


/**
 * Remove StaffAssignment objects
 *
 * @param objList the StaffAssignment objects to remove
 * @return Results Errors object
 * @throws blackboard.persist.PersistenceException
 */
public Results remove(List<StaffAssignment> objList) throws PersistenceException
    {
    // Removal goes through the membership delete map, so a staff assignment is removed as a course
    // membership row.
    return super.remove(MembershipDeleteDbMap.MAP, objList);
    }



    //
    //DbPersister implementation
    //
    /**
     * @param objToSave StaffAssignment object to save
     */
    public void save(StaffAssignment objToSave) throws PersistenceException, ConstraintViolationException,  ValidationException
	{
	//insert batch uid data to local attributes  if not present
	resolveBatchUid(objToSave);
	// Attribute tokens are handled after batch uids are resolved and before validation, so
	// validate() sees the final attribute values.
	handleAttributeTokens(objToSave);
	
	objToSave.validate();
	
	AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(StaffAssignmentDbMap.MAP, objToSave);
	try
	    {
	    super.runQuery(query, null);
	    }
	 catch (PersistenceException exc)
	    {
	    // Only failures naming one of the CONSTRAINTS keys are turned into a constraint violation;
	    // how any other failure is reported is left to the base class.
	    super._checkForConstraintViolation(exc, CONSTRAINTS);
	    }
	}


    /**
     * @param objToSave StaffAssignment object to save
     * @param strSessionId A identifier that associates calls in the transaction.
     */
    public void save(StaffAssignment objToSave, String strSessionId) throws PersistenceException, ValidationException
	{
	//insert batch uid data to local attributes if not already present
	resolveBatchUid(objToSave);
	
	super.save(StaffAssignmentDbMap.MAP, objToSave, strSessionId);
	}


    /**
     * @param objToSave StaffAssignment object to insert
     */
    public void insert(StaffAssignment objToSave) throws PersistenceException, ConstraintViolationException,    ValidationException
	{
	objToSave.validate();
	
	// Insert uses its own insert map and, unlike save and update, neither resolves batch uids nor
	// handles attribute tokens first.
	AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(StaffAssignmentInsertDbMap.MAP, objToSave);
	try
	    {
	    super.runQuery(query, null);
	    }
	 catch (PersistenceException exc)
	    {
	    super._checkForConstraintViolation(exc, CONSTRAINTS);
	    }
	}


    /**
     * @param objToSave StaffAssignment object to update
     */
    public void update(StaffAssignment objToSave) throws PersistenceException, ConstraintViolationException,
			    KeyNotFoundException,  ValidationException
	{
	//insert batch uid data to local attributes if not already present
	resolveBatchUid(objToSave);
	
	objToSave.validate();
	
	AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(StaffAssignmentDbMap.MAP, objToSave);
	try
	    {
	    super.runQuery(query, null);
	    }
	 catch (PersistenceException exc)
	    {
	    super._checkForConstraintViolation(exc, CONSTRAINTS);
	    }
	}


    /**
     * @param objToRemove StaffAssignment object to remove
     */
    public void remove(StaffAssignment objToRemove) throws KeyNotFoundException, PersistenceException
	{
	//delete for Course membership
	AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(MembershipDeleteDbMap.MAP, objToRemove);
	super.runQuery(query, null);
	}


    //
    //Private methods
    //

    /**
     * This method looks for the presence of BatchUid Data in StaffAssignment object. if not present loads it from
     * database
     * 
     * @param objInput
     * @throws PersistenceException
     */
    private void resolveBatchUid(StaffAssignment objInput) throws PersistenceException
	{
	// Returns early only when both the person and group batch uid attributes are already dirty; if
	// either is unset, both course site and person batch uids are reloaded and overwritten from
	// the stored row.
	if (objInput.getBbAttributes().getBbAttribute("PersonBatchUid").getIsDirty() && objInput.getBbAttributes().getBbAttribute("GroupBatchUid").getIsDirty())
	    {
	    return;
	    }
	
	//batchUids are not present with this object. fetch it from database
	if (!_pm.isValidId(objInput.getId()))
	    {
	    return;
	    }	
	StaffAssignmentDbLoader loader = (StaffAssignmentDbLoader)_pm.getLoader("StaffAssignmentLoader");  //$NON-NLS-1$
	StaffAssignment obj = new StaffAssignment();
	obj.setId(objInput.getId());
	// The template carries only the id, so the loader matches on the primary key and the result is
	// expected to hold a single assignment.
	List<StaffAssignment> list = loader.load(obj);

	//should be only one item in the list
	StaffAssignment existing = getSingleItem(list,obj);
	
	// Course site and person batch uids are copied from the stored row, replacing any partial
	// values the caller supplied.
	objInput.setCourseSiteBatchUid(existing.getCourseSiteBatchUid());
	objInput.setPersonBatchUid(existing.getPersonBatchUid());
	}


    /**
     * @param list the StaffAssignment objects to resolve
     * @throws PersistenceException
     */
    private void resolveBatchUid(List<StaffAssignment> list) throws PersistenceException
	{
	Iterator<StaffAssignment> iter = list.iterator();
	while (iter.hasNext())
	    {
	    StaffAssignment obj = iter.next();
	    resolveBatchUid(obj);
	    }
	}


    /**
     * Primary and alternate key names of the course users table; a database failure naming either
     * is reported as a constraint violation.
     */
    String[] CONSTRAINTS = new String[] { "COURSE_USERS_PK", "COURSE_USERS_AK1" };
	
	}

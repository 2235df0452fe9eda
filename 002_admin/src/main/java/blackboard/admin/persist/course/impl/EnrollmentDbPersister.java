/*
 * Writes enrollments to the database, singly through admin insert, save, update and remove
 * procedure queries, or in session-bound batches through SnapshotDbPersister with EnrollmentDbMap.
 * Before saves and updates, resolveBatchUid fills the course site and person batch uids from the
 * stored enrollment when the caller did not set both and the id is valid. Sessions use the name
 * "cu". The batch save refreshes "CourseMembershipDbLoader" and sends post-enrollment events only
 * when the batch had no errors.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.persist.course.EnrollmentPersister;
import blackboard.admin.persist.course.impl.mapping.EnrollmentDbMap;
import blackboard.admin.persist.course.impl.mapping.EnrollmentInsertDbMap;
import blackboard.admin.persist.course.impl.mapping.MembershipDeleteDbMap;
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

public class EnrollmentDbPersister
	extends SnapshotDbPersister<Enrollment>
	implements EnrollmentPersister
{

    
    
    /////////////////////////////////////////////////////////////
    //   Attributes
    /////////////////////////////////////////////////////////////
    
    // constraints
    String[] CONSTRAINTS = { "COURSE_USERS_PK", "COURSE_USERS_AK1" };

    
    /////////////////////////////////////////////////////////////
    //   Public Methods
    /////////////////////////////////////////////////////////////
    
    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#createSession
     */
    public String createSession(String dataSrcBatchUid) throws PersistenceException {
    	// "cu" is the same name passed by both createSession forms and closeSession.
    	return super._createSession(dataSrcBatchUid, "cu");
    }

    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#createSession
     */
	public void createSession(String dataSrcBatchUid, String sessionId) throws PersistenceException {
		super._createSession(dataSrcBatchUid, "cu", sessionId);
	}
    
    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#closeSession
     */
    public void closeSession(String strSessionID) throws PersistenceException, KeyNotFoundException
    {
    	super.closeSession(strSessionID, "cu");
    }
	
    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#save(IAdminObject, String)
     */
    public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException, ValidationException
    {
    	// Casts to Enrollment; the overload reached resolves batch uids before the session save.
    	save( (Enrollment)obj, strSessionId );
    }

    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#save(List, String)
     */
    public Results save(List<Enrollment> objList, String strSessionId) throws PersistenceException
    {
    	// Resolution runs per object before the batch is saved, and each object may need its own
    	// database lookup.
    	resolveBatchUid( objList );
    	
    	Results results = super.save( EnrollmentDbMap.MAP, objList, strSessionId );
    	// Refreshed after every batch save, whether or not it had errors.
    	_pm.refreshLoader( "CourseMembershipDbLoader" );
    	
    	// Events are all or nothing: one failed entry means no events for any entry, including the
    	// ones that were saved.
    	if (results.getErrorCount() == 0)
    		sendPostEnrollmentEvents(objList);
    	return results;
    }

    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#remove(List)
     */
	public Results remove(List<Enrollment> objList) throws PersistenceException
	{
		// Unlike save, no batch uid resolution happens before removal.
		return super.remove( MembershipDeleteDbMap.MAP, objList );
	}

	
	
    /////////////////////////////////////////////////////////////
    //   Single object methods
    /////////////////////////////////////////////////////////////
    
    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#save(Enrollment)
     */
    public void save(Enrollment objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
    {
    	// Batch uids are filled in before attribute tokens are handled and before validation, so
    	// validate sees the resolved values.
    	resolveBatchUid( objToSave );
    	handleAttributeTokens( objToSave );
    	objToSave.validate();
    	
        AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(EnrollmentDbMap.MAP, objToSave);
        try {
        	super.runQuery(query, null);
        } catch (PersistenceException exc) {
        	// Both names in CONSTRAINTS, "COURSE_USERS_PK" and "COURSE_USERS_AK1", are passed so a
        	// matching violation can be reported as a constraint violation.
        	super._checkForConstraintViolation(exc, CONSTRAINTS);
        }
    }

    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#save(Enrollment, String)
     */
	public void save(Enrollment objToSave, String strSessionId) throws PersistenceException, ValidationException {
		// No token handling or validation here; the superclass session save gets the object with
		// its resolved uids.
		resolveBatchUid( objToSave );
		super.save( EnrollmentDbMap.MAP, objToSave, strSessionId );
	}

    
    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#insert(Enrollment)
     */
    public void insert(Enrollment objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
    {
    	// Insert skips batch uid resolution, so only the uids the caller set are used, and it runs
    	// with the insert-specific map.
    	objToSave.validate();
    	
        AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(EnrollmentInsertDbMap.MAP, objToSave);
        try {
        	super.runQuery(query, null);
        } catch (PersistenceException exc) {
        	super._checkForConstraintViolation(exc, CONSTRAINTS);
        }
    }

    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#update(Enrollment)
     */
    public void update(Enrollment objToSave) throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException
    {
    	resolveBatchUid( objToSave );
    	objToSave.validate();
    	
        // Same resolve-then-validate order and constraint names as save, but with the update
        // procedure.
        AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(EnrollmentDbMap.MAP, objToSave);
        try {
        	super.runQuery(query, null);
        } catch (PersistenceException exc) {
        	super._checkForConstraintViolation(exc, CONSTRAINTS);
        }
    }

    /**
     * @see blackboard.admin.persist.course.EnrollmentPersister#remove(Enrollment)
     */
    public void remove(Enrollment objToRemove) throws KeyNotFoundException, PersistenceException
    {
        AdminRemoveProcedureQuery query =
        	new AdminRemoveProcedureQuery(MembershipDeleteDbMap.MAP, objToRemove);
        // Nothing is mapped here: any PersistenceException from the query propagates as is.
        super.runQuery(query, null);
    }

    
    
    /////////////////////////////////////////////////////////////
    //   Private methods
    /////////////////////////////////////////////////////////////
    
    private void resolveBatchUid( Enrollment objInput )
    	throws PersistenceException
    {
    	// The lookup is skipped only when the caller set both uids. If just one was set and the id
    	// is valid, both are overwritten with stored values, so a newly set PersonBatchUid is
    	// replaced.
    	if (objInput.getBbAttributes().getBbAttribute("PersonBatchUid").getIsDirty() &&
    		objInput.getBbAttributes().getBbAttribute("GroupBatchUid").getIsDirty())
    		return;
    	// Without a valid id there is nothing to look up, so the uids stay as given.
    	if (!_pm.isValidId( objInput.getId() ))
    		return;
    	
    	// The loader registered as "EnrollmentLoader" must be an EnrollmentDbLoader, or this cast
    	// throws ClassCastException.
    	EnrollmentDbLoader loader = (EnrollmentDbLoader) _pm.getLoader( "EnrollmentLoader" );
    	Enrollment obj = new Enrollment();
    	obj.setId( objInput.getId() );
    	// A fresh Enrollment carrying only the id serves as the query template.
    	List<Enrollment> list = loader.load( obj );
    	
    	Enrollment enrollment = getSingleItem( list, obj );
    	// The uids of the stored enrollment are copied onto the caller's object, which is what the
    	// later save or update then uses.
    	objInput.setCourseSiteBatchUid( enrollment.getCourseSiteBatchUid() );
    	objInput.setPersonBatchUid( enrollment.getPersonBatchUid() );
    }
    
    private void resolveBatchUid( List<Enrollment> list )
    	throws PersistenceException
    {
    	for( Iterator<Enrollment> iter=list.iterator(); iter.hasNext(); )
    		resolveBatchUid( iter.next() );	// logic in this method will not retrieve obj if present
    }
    
}

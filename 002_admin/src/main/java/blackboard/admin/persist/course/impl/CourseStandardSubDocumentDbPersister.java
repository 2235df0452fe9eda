/*
 * Persists CourseStandardSubDocument batches to the database by passing
 * CourseStandardSubDocumentDbMap.MAP to the matching SnapshotDbPersister save and remove methods.
 * Sessions are not supported. closeSession and the two-argument createSession do nothing, and
 * createSession(String) returns null, so callers of that form get no session id.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.persist.course.CourseStandardSubDocumentPersister;
import blackboard.admin.persist.course.impl.mapping.CourseStandardSubDocumentDbMap;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.data.ValidationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * The system administrator uses the persister to handle the CRUD activities for a CourseStandardSubDocument 
 * object.
 */

public class CourseStandardSubDocumentDbPersister
	extends SnapshotDbPersister<CourseStandardSubDocument>
	implements CourseStandardSubDocumentPersister
{

	public CourseStandardSubDocumentDbPersister()
	{
		// Set in the constructor so the insert-procedure setting is already off before any save or
		// remove runs on this instance.
		setUseInsertProcedure(false);
	}
	
    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#closeSession(String)
     */
    public void closeSession(String strSessionID) throws PersistenceException, KeyNotFoundException
    {
    	// no session support
    }
    
    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#createSession(String, String)
     */
	public void createSession(String dataSrcBatchUid, String sessionId)
		throws PersistenceException
	{
    	// no session support
	}

    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#createSession(String)
     */
	public String createSession(String dataSrcBatchUid) throws PersistenceException
	{
		// no session support
		return null;
	}
	
    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#remove(List)
     */
	public Results remove(List<CourseStandardSubDocument> objList) throws PersistenceException
	{
		// The superclass removes the whole list using this type's map, and its Results are
		// returned unchanged.
		return super.remove( CourseStandardSubDocumentDbMap.MAP, objList );
	}

    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#save(blackboard.admin.data.IAdminObject, String)
     */
	public void save(IAdminObject obj, String strSessionId)
		throws PersistenceException, KeyNotFoundException, ValidationException
	{
		// The session id is passed through as given, even though createSession hands out none.
		super.save( CourseStandardSubDocumentDbMap.MAP, obj, strSessionId );
	}
	
    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#save(java.util.List, String)
     */
    public Results save(List<CourseStandardSubDocument> objList, String strSessionId) throws PersistenceException
    {
    	// Batch form of the save above; a single Results covers every object in the list.
    	return super.save( CourseStandardSubDocumentDbMap.MAP, objList, strSessionId );
    }
    
}

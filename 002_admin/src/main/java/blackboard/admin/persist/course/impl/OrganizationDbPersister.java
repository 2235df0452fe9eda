/*
 * Persists organizations to the database through admin stored-procedure queries, both for direct
 * calls and for snapshot sessions tagged with the "org" type. A typical write first fills in the
 * batch uid from the stored record when the caller left it unset, then validates and runs a query
 * built from a course persister map. It then maps SQL constraint failures to exceptions, copies
 * any replacement batch uid into the object and flushes the cache entry. Removal archives content
 * first and logs any archiving failure as a warning instead of stopping. A key change sets a
 * replacement batch uid and then goes through update.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.data.course.Organization;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.OrganizationPersister;
import blackboard.admin.persist.course.impl.mapping.AdminCourseDeleteDbMap;
import blackboard.admin.persist.course.impl.mapping.AdminCourseInsertDbMap;
import blackboard.admin.persist.course.impl.mapping.AdminCoursePersisterDbMap;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.data.ImmutableException;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * This is the Organization bb-admin and snapshot persister.
 */
public class OrganizationDbPersister extends SnapshotDbPersister<Organization>
    implements OrganizationPersister
{
    /**
     * Database constraint names passed to _checkForConstraintViolation when a write fails, so
     * those failures can be reported as constraint violations.
     */
    String[] CONSTRAINTS = {"COURSE_MAIN_PK", "COURSE_MAIN_AK1", "COURSE_MAIN_AK2", "COURSE_MAIN_AK3"};
    /**
     * Constraint name that, when matched in a failed save or update, is turned into an
     * ImmutableException saying the organization id cannot be modified.
     */
    String[] IMMUTABLE = { "immutable" };
    /**
     * Constructor for the OrganizationDbPersister object
     */
    public OrganizationDbPersister()
    {
    }

    
    @Override
    public String createSession(String dataSourceBatchUid) throws PersistenceException
    {
        super.checkApiLicensing();
        // The "org" type tag must match the one closeSession passes, so sessions opened here are
        // closed as organization sessions.
        return super._createSession(dataSourceBatchUid, "org");
    }
    
    
    @Override
    public void createSession(String dataSourceBatchUid, String sessionId)
            throws PersistenceException
    {
        super.checkApiLicensing();
        super._createSession(dataSourceBatchUid, "org", sessionId);
    }
    
    /**
     * Close a session.
     */
    @Override
    public void closeSession( String strSessionId )
            throws PersistenceException, KeyNotFoundException
        {
            super.checkApiLicensing();
            
        super.closeSession( strSessionId, "org" );
    }

    /**
     * Save the data.
     *
     * @param obj The object to persist
     */
    @Override
    public void save( IAdminObject obj, String strSessionId )
        throws PersistenceException, KeyNotFoundException, ValidationException
    {
        save((Organization)obj, strSessionId);
    }

    /**
     * Save object(s) for a given pending session.
     *
     * @param objList A list of objects to associate with a session
     * @param strSessionId The session id
     * @return A list of results or error messages
     * @throws PersistenceException
     */
    @Override
    public Results save( List<Organization> objList,  String strSessionId )
        throws PersistenceException
    {
        // Each element gets its batch uid filled in before the session save, because the save runs
        // on the integration map for the whole list at once.
        resolveBatchUid(objList);
        Results res = super.save( AdminCoursePersisterDbMap.PROCESS_INTEGRATION_MAP, objList, strSessionId );
        //Clear cache
        flushCacheById(objList);
        return res;
    }
    
    /**
     * Remove object(s), archiving their content first.
     *
     * @param objList A list of objects to remove
     * @return A list of results or error messages
     * @throws PersistenceException
     */
    @Override
    public Results remove( List<Organization> objList )
        throws PersistenceException
    {
        super.checkApiLicensing();
        
        try
        {
            // Archiving happens before the delete. Any exception it throws, including IO and
            // file-system ones, is logged and the removal continues.
            archiveOrganizationContent( objList );
        }
        catch (Exception exc)
        {
            // Don't fail outright.
            LogServiceFactory.getInstance().logWarning("Failure occurred during organization archival", exc);
        }
        
        
        Results res = super.remove( AdminCourseDeleteDbMap.MAP, objList );
        //Clear Cache
        flushCacheById(objList);
        return res;
    }
    
    


    /**
     * Save the data.
     *
     * @param objToSave The object to persist
     */
    @Override
    public void save(Organization objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
    {
        // Order matters here: the batch uid is resolved before validate so that validation sees
        // the looked-up value, and the replacement uid is applied only after the query succeeds.
        // If the query fails, the in-memory object keeps its old key.
        super.checkApiLicensing();
        resolveBatchUid(objToSave);
        handleAttributeTokens(objToSave);
        objToSave.validate();
        AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(AdminCoursePersisterDbMap.MAP, objToSave);
        try
        {
            super.runQuery(query, null);
            resolveReplacementBatchUid(objToSave);
            flushCacheById(objToSave);
        }
        catch(PersistenceException e)
        {
            // A violation of the immutable constraint becomes an ImmutableException. Other
            // failures are passed to the shared constraint check against CONSTRAINTS.
            if (ExceptionUtil.isSqlConstraintViolation(e, IMMUTABLE))
            {
                throw new ImmutableException("Organization id cannot be modified.");
            }
            _checkForConstraintViolation(e, CONSTRAINTS);
        }
    }

    
    
    /**
     * Save the data.
     *
     * @param objToSave The object to persist
     * @throws ValidationException 
     */
    @Override
    public void save(Organization objToSave, String strSessionId) throws  PersistenceException, ValidationException
    {
        super.checkApiLicensing();
        resolveBatchUid(objToSave);
        try
        {
            super.save(AdminCoursePersisterDbMap.PROCESS_INTEGRATION_MAP, objToSave, strSessionId);
            flushCacheById(objToSave);
        }
        catch(PersistenceException pe)
        {
            if (ExceptionUtil.isSqlConstraintViolation(pe, IMMUTABLE))
                throw new ImmutableException("Organization id cannot be modified.");
            // Any failure other than the immutable-constraint case is rethrown unchanged; there is
            // no constraint mapping on this session path.
            throw pe;
        }
        resolveReplacementBatchUid(objToSave);
        flushCacheById(objToSave);
    }

    /**
     * Insert an organization.
     *
     * @param objToSave The object to persist
     * @throws ValidationException 
     * @throws ConstraintViolationException 
     */
    @Override
    public void insert(Organization objToSave ) 
            throws PersistenceException, ConstraintViolationException, ValidationException
    {
        // Unlike save and update, insert does not look up the batch uid first, because there is no
        // stored record yet; it validates and runs the insert map directly.
        super.checkApiLicensing();
        objToSave.validate();
        AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(AdminCourseInsertDbMap.MAP, objToSave);
        try
        {
            super.runQuery(query, null);
        }
        catch(PersistenceException exc)
        {
            super._checkForConstraintViolation(exc, CONSTRAINTS);
        }
    }

    /**
     * Update an organization.
     *
     * @param objToSave The object to persist
     * @throws ValidationException 
     * @throws ConstraintViolationException 
     */
    @Override
    public void update(Organization objToSave )
        throws PersistenceException, ConstraintViolationException, KeyNotFoundException, ValidationException
    {
        super.checkApiLicensing();
        resolveBatchUid(objToSave);
        objToSave.validate();
        AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(AdminCoursePersisterDbMap.MAP, objToSave);
        try
        {
            super.runQuery(query, null);
            resolveReplacementBatchUid(objToSave);
            flushCacheById(objToSave);
        }
        catch(PersistenceException e)
        {
            if (ExceptionUtil.isSqlConstraintViolation(e, IMMUTABLE))
            {
                throw new ImmutableException("Organization id cannot be modified.");
            }
            _checkForConstraintViolation(e, CONSTRAINTS);
        }
    }

    
    /**
     * Only when ReplacementBatchUid has been marked dirty is it copied into the batch uid, so the
     * object carries the new key afterwards. For example, changeKey(org, "X") sets the replacement
     * to "X", update runs, and the batch uid then reads "X".
     */
    private void resolveReplacementBatchUid(Organization objToModify)
    {
        if (objToModify.getBbAttributes().getBbAttribute("ReplacementBatchUid").getIsDirty())
            objToModify.setBatchUid(objToModify.getReplacementBatchUid());
    }
    
    /**
     * Remove an organization.
     *
     * @param objToRemove The object to remove
     */
    @Override
    public void remove(Organization objToRemove )
        throws KeyNotFoundException, PersistenceException
    {
        super.checkApiLicensing();
        
       
        try
        {
            archiveOrganizationContent( objToRemove );
        }
        catch (Exception exc)
        {
            // Don't fail outright.
            LogServiceFactory.getInstance().logWarning("Failure occurred during organization archival", exc);
        } 
        
        
        // The delete query is run without the constraint mapping that the write paths use, so a
        // PersistenceException here reaches the caller as is.
        AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(AdminCourseDeleteDbMap.MAP, objToRemove);
        super.runQuery(query, null);
        flushCacheById(objToRemove);
    }

    /**
     * Inserts a new key for an existing organization.
     *
     * @param objToSave The org to change the key for
     * @param newKey The new key to associate with the given organization object
     * @throws PersistenceException 
     * @throws ValidationException 
     * @throws ConstraintViolationException 
     */
    @Override
    public void changeKey(Organization objToSave, String newKey)
            throws PersistenceException, ValidationException, ConstraintViolationException, KeyNotFoundException
    {
        super.checkApiLicensing();
        // The new key is only recorded as a replacement; update performs the database change and,
        // on success, moves it into the batch uid.
        objToSave.setReplacementBatchUid(newKey);
        try
        {
            update(objToSave);
        }
        catch(PersistenceException e)
        {
            _checkForConstraintViolation(e, CONSTRAINTS);
        }
    }

    /**
     * Delegates to the course site persister's clone. Its ConstraintViolationException and
     * ValidationException are wrapped in PersistenceException, so callers see only the declared
     * exceptions.
     */
    @Override
    public void clone(String srcOrgBatchUid, String tgtOrgBatchUid, CloneConfig cfg)
            throws PersistenceException, KeyNotFoundException
    {
        CourseSitePersister csp = CourseSitePersister.Default.getInstance();
        try
        {
            csp.clone(srcOrgBatchUid, tgtOrgBatchUid, cfg);
        }
        catch (ConstraintViolationException e)
        {
            throw new PersistenceException(e);
        }
        catch (ValidationException e)
        {
            throw new PersistenceException(e);
        }
    }

    
    
    
    /**
     * Raw List overload so the same course archiving routine can take a list of organizations.
     */
    protected static void archiveOrganizationContent( List list )
        throws PersistenceException, IOException, FileSystemException
    {
        CourseSiteDbPersister.archiveCourseContent(list);
     
    }    
    
    
    protected static void archiveOrganizationContent( AdminCourse crs )
            throws PersistenceException, IOException, FileSystemException
    {
        CourseSiteDbPersister.archiveCourseContent(crs);
    }    
    
    
    /**
     * Fills the batch uid only when the caller has not set it (not dirty) and the object has a
     * valid id. An organization passed with just an id therefore picks up the batch uid from the
     * record loaded by that id.
     */
    private void resolveBatchUid(Organization objInput) throws PersistenceException
    {
        if (!objInput.getBbAttributes().getBbAttribute("BatchUid").getIsDirty()
            && _pm.isValidId(objInput.getId()))
        {
            // Look up the stored batch uid by id
            OrganizationDbLoader loader = (OrganizationDbLoader) _pm.getLoader("OrganizationLoader");
            Organization obj = new Organization();
            obj.setId(objInput.getId());
            List<Organization> list = loader.load(obj);
            Organization organization = getSingleItem(list, obj);
            objInput.setBatchUid(organization.getBatchUid());
        }
    }
    
    
    
    /**
     * Applies the single-object lookup to each element in turn; the elements are updated in place.
     */
    private void resolveBatchUid(List<Organization> list) throws PersistenceException
    {
        Iterator<Organization> iter = list.iterator();
        while (iter.hasNext())
        {
            Organization obj = iter.next();
            resolveBatchUid(obj);
        }
    }
    
    
    
}

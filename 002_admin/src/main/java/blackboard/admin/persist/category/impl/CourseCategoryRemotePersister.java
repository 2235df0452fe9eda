package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.persist.category.CourseCategoryPersister;
import blackboard.admin.persist.category.impl.soap.admincategory.ClientUtility;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class performs remote calls to persist a Course Category object. It implements the
 * Transaction Snapshot Framework.
 */
public class CourseCategoryRemotePersister extends AdminPersister implements CourseCategoryPersister
{
    /**
     * Creates a unique persistence session ID for the CourseCategoryPersister. Note that the
     * caller MUST close the session when the caller is finished with the session.
     * 
     * @param dataSourceBatchUid
     *              The DataSource BatchUid
     * 
     * @return  The ID that uniquely identifies the persistence session.
     * 
     * @throws PersistenceException
     */
    @Override
    public String createSession(String dataSourceBatchUid) throws PersistenceException
    {
        ClientUtility req = new ClientUtility();
        // The persister name tells the remote side which persister owns the session; closeSession
        // sends the same name.
        req.createSession(dataSourceBatchUid, "CourseCategoryPersister");

        ServerResponse response = executeSoapCall(req);

        // The session ID comes back as the raw result string and must later be passed to
        // closeSession.
        return (String) response.getResults();
    }
    
    /**
     * Creates a unique persistence session for the CourseCategoryPersister using the sessionId 
     * supplied. Note that the caller must close the session when finished with the session.
     * 
     * @param dataSourceBatchUid
     *            The DataSource BatchUid
     * @param sessionId
     *            the previously obtained session ID as returned by a call to SnapshotPersister.createSession()
     * 
     * @throws PersistenceException
     */
    @Override
    public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
    {
        ClientUtility req = new ClientUtility();
        req.createSession(dataSourceBatchUid, "CourseCategoryPersister", sessionId);
        executeSoapCall(req);
    }
    
    /**
     * Closes a persistence session. This must be called when the session is no longer needed.
     * 
     * @param strSessionId  The unique ID that identifies the persistence session.
     * 
     * @throws KeyNotFoundException
     * @throws PersistenceException
     *              Any errors with the underlying persistence-mechanism.
     */
    @Override
    public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
    {
        ClientUtility req = new ClientUtility();
        req.closeSession(strSessionId, "CourseCategoryPersister");

        try
        {
            executeSoapCall(req);
        }
        catch (PersistenceException pe)
        {
            // This gives a missing session the chance to surface as KeyNotFoundException; any
            // other failure is rethrown unchanged.
            checkForKeyNotFoundException(pe);
            throw pe;
        }
    }
    
    /**
     * Persist an IAdminObject to the DB for the current session. The object being persisted must
     * be a CourseCategory as no other object types are supported by this Persister.
     *
     * @param obj           The object to persist.
     * @param strSessionId
     *
     * @throws PersistenceException
     *              If any errors arise during the processing of the object.
     * @throws KeyNotFoundException
     *              If the object being updated doesn't exist.
     * @throws ValidationException
     *              If the object being saved contains invalid data that doesn't allow the
     *              object to be saved.
     */
    @Override
    public void save(IAdminObject obj, String strSessionId)
        throws PersistenceException, KeyNotFoundException, ValidationException
    {
        try
        {
            // The cast throws ClassCastException for any object that is not a CourseCategory,
            // because only that type is supported here.
            save((CourseCategory) obj, strSessionId);
        }
        catch (PersistenceException pe)
        {
            // A PersistenceException that stands for a missing object is turned into
            // KeyNotFoundException before the original is rethrown.
            checkForKeyNotFoundException(pe);
            throw pe;
        }
    }
    
    /**
     * Persist a List of CourseCategory to the DB for the current session.
     *
     * @param objList   The object/objects to persist.
     * @param strSessionId
     *
     * @return   A results object that contains the TransactionResult
     *
     * @throws PersistenceException
     *              If any errors arise during the processing of the list/object.
     */
    @Override
    public Results save(List<CourseCategory> objList, String strSessionId) throws PersistenceException
    {
        ClientUtility req = new ClientUtility();
        // The list is sent without local validation, unlike the single-object saves, so invalid
        // entries are only caught by the remote side.
        req.save(objList, strSessionId);

        ServerResponse response = executeSoapCall(req);

        // Resolve the internal ID's
        return resolveInternalId(objList, response, "admincategory.id.list");
    }
    
    /**
     * Remove a List of CourseCategory from the DB for the current session.
     *
     * @param objList   The object/objects to remove.
     *
     * @return   A results object that contains the TransactionResult
     *
     * @throws PersistenceException
     *              If any errors arise during the processing of the list/object.
     */
    @Override
    public Results remove(List<CourseCategory> objList) throws PersistenceException
    {
        ClientUtility req = new ClientUtility();
        req.remove(objList);

        ServerResponse response = executeSoapCall(req);

       // The remote side returns a serialized Results object, which is deserialized here.
       return (Results) ObjectSerializer.deSerializeObject((String) response.getResults());
    }

    /**
     * Persists a CourseCategory to the DB for the current session.
     *
     * @param objToSave     The object to save
     * @param strSessionId
     *
     * @throws PersistenceException
     *              If any errors arise during the processing of the object.
     * @throws ValidationException
     *              If the object being saved contains invalid data that doesn't allow the
     *              object to be saved.
     */
    @Override
    public void save(CourseCategory objToSave, String strSessionId) throws PersistenceException, ValidationException
    {
        // Validation runs before any remote call, so invalid data fails locally with
        // ValidationException and no request is sent.
        objToSave.validate();

        ClientUtility req = new ClientUtility();
        req.save(objToSave, strSessionId);

        ServerResponse response = executeSoapCall(req);

        // Resolve the internal ID's
        List<CourseCategory> bList = new ArrayList<CourseCategory>();
        bList.add(objToSave);
        resolveInternalId(bList, response, "admincategory.id.list");
    }
    
    /**
     * Insert the CourseCategory into the system. The batchUid MUST NOT be already used
     * by another object or a ConstraintViolation will occur.
     *
     * @param objToSave
     *            The object to insert
     *
     * @throws PersistenceException
     *             If any errors arise during the processing of the object.
     * @throws ConstraintViolationException
     *             If a unique constraint is violated (i.e. duplicate batchUid)
     * @throws ValidationException
     *             If the object being saved contains invalid data that doesn't allow the
     *             object to be saved.
     */
    @Override
    public void insert(CourseCategory objToSave)
        throws PersistenceException, ConstraintViolationException, ValidationException
    {
        objToSave.validate();

        ClientUtility req = new ClientUtility();
        req.insert(objToSave);

        ServerResponse response = null;
        try
        {
            response = executeSoapCall(req);
        }
        catch(PersistenceException pe)
        {
            // A duplicate batchUid becomes ConstraintViolationException before the original
            // exception is rethrown.
            checkForConstraintViolationException(pe);
            throw pe;
        }

        // Resolve the internal ID's
        resolveInternalId(objToSave, response);
    }

    /**
     * Saves a CourseCategory to the DB. If a CourseCategory with the specified batchUid
     * exists, then the CourseCategory will be updated, otherwise one will be inserted.
     *
     * @param objToSave   The object to save
     *
     * @throws PersistenceException
     *              If any errors arise during the processing of the object.
     * @throws ValidationException
     *              If the object being saved contains invalid data that doesn't allow the
     *              object to be saved.
     */
    @Override
    public void save(CourseCategory objToSave) throws PersistenceException, ValidationException
    {
        objToSave.validate();

        ClientUtility req = new ClientUtility();
        req.save(objToSave);

        ServerResponse response = executeSoapCall(req);

        // Resolve the internal ID's
        resolveInternalId(objToSave, response);
    }

    /**
     * Updates the CourseCategory in the system. The batchUid MUST exist.
     *
     * @param objToSave   The object to update
     *
     * @throws PersistenceException
     *              If any errors arise during the processing of the object.
     * @throws KeyNotFoundException
     *              If the object being updated doesn't exist.
     * @throws ValidationException
     *              If the object being saved contains invalid data that doesn't allow the
     *              object to be saved.
     */
    @Override
    public void update(CourseCategory objToSave) throws PersistenceException, KeyNotFoundException, ValidationException
    {
        objToSave.validate();

        ClientUtility req = new ClientUtility();
        req.update(objToSave);

        ServerResponse response = null;
        try
        {
            response = executeSoapCall(req);
        }
        catch(PersistenceException pe)
        {
            checkForKeyNotFoundException(pe);
            throw pe;
        }

        // Resolve the internal ID's
        resolveInternalId(objToSave, response);
    }

    /**
     * Remove a CourseCategory from the DB. The object must exist in order to be deleted.
     *
     * @param objToRemove   The object to remove.
     *
     * @throws KeyNotFoundException
     *              If no object exists with the id specified in the object.
     * @throws PersistenceException
     *              If any errors arise during the processing of the list/object.
     */
    @Override
    public void remove(CourseCategory objToRemove)
        throws KeyNotFoundException, PersistenceException
    {
        ClientUtility req = new ClientUtility();
        req.remove(objToRemove);

        try
        {
            executeSoapCall(req);
        }
        catch (PersistenceException pe)
        {
            checkForKeyNotFoundException(pe);
            throw pe;
        }
    }
    
    @Override
    public void changeKey(CourseCategory objToSave, String newKey)
        throws PersistenceException, ValidationException, KeyNotFoundException
    {
        // The new key travels as the replacement batchUid, so update() renames the object instead
        // of needing a separate remote operation.
        objToSave.setReplacementBatchUid(newKey);
        update(objToSave);
    }
}

package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.persist.category.OrganizationCategoryPersister;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryDeleteDbMap;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryInsertDbMap;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryPersisterDbMap;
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

import java.util.List;

/**
 * A database persister for Organization Category objects that works inside snapshot sessions.
 */
public class OrganizationCategoryDbPersister extends SnapshotDbPersister<OrganizationCategory> implements
    OrganizationCategoryPersister
{
    /**
     * These constraint names are checked so that primary-key or alternate-key violations are
     * reported as ConstraintViolationException.
     */
    String[] CONSTRAINTS = {"COMMUNITY_CATEGORIES_PK", "COMMUNITY_CATEGORIES_AK1"};

    /**
     * Creates a unique persistence session ID for this persister and persist context. Note that the
     * caller MUST close the session when the caller is finished with the session.
     * 
     * @param dataSourceBatchUid
     *            The DataSource BatchUid
     * 
     * @return The ID that uniquely identifies the persistence session.
     * 
     * @throws PersistenceException
     */
    @Override
    public String createSession(String dataSourceBatchUid) throws PersistenceException
    {
        // The "cc" context must match the one given to closeSession for the same session.
        return super._createSession(dataSourceBatchUid, "cc");
    }

    /**
     * Creates a unique persistence session for this persister and persist context using the
     * sessionId supplied. Note that the caller must close the session when finished with the
     * session.
     * 
     * @param dataSourceBatchUid
     *            DataSource BatchUid
     * @param sessionId
     *            the previously obtained session ID as returned by a call to
     *            Persister.createSession()
     * 
     * @throws PersistenceException
     */
    @Override
    public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
    {
        super._createSession(dataSourceBatchUid, "cc", sessionId);
    }

    /**
     * Closes a persistence session. This must be called when the session is no longer needed.
     * 
     * @param strSessionId
     *            The unique ID that identifies the persistence session.
     * 
     * @throws KeyNotFoundException
     * @throws PersistenceException
     *             Any errors with the underlying persistence-mechanism.
     */
    @Override
    public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
    {
        super.closeSession(strSessionId, "cc");
    }

    /**
     * Persist an IAdminObject to the DB for the current session.
     * 
     * @param obj
     *            The object to persist.
     * @param strSessionId
     * 
     * @throws PersistenceException
     *             If any errors arise during the processing of the object.
     * @throws KeyNotFoundException
     *             If the object being updated doesn't exist.
     * @throws ValidationException
     *             If the object being saved contains invalid data that doesn't allow the object to
     *             be saved.
     */
    @Override
    public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException,
        ValidationException
    {
        // A batchUid is filled in from the stored row before saving; the ReplacementBatchUid step
        // afterwards depends on the save having succeeded.
        resolveBatchUid((OrganizationCategory) obj);
        super.save(OrganizationCategoryPersisterDbMap.MAP, obj, strSessionId);
        // After a key change, the object carries its new batchUid, so later calls find the renamed
        // row.
        resolveReplacementBatchUid((OrganizationCategory) obj);
    }

    /**
     * Persist a List of objects to the DB for the current session.
     * 
     * @param objList
     *            The object/objects to persist.
     * @param strSessionId
     * 
     * @return A results object that contains the TransactionResult
     * 
     * @throws PersistenceException
     *             If any errors arise during the processing of the list/object.
     */
    @Override
    public Results save(List<OrganizationCategory> objList, String strSessionId) throws PersistenceException
    {
        return super.save(OrganizationCategoryPersisterDbMap.MAP, objList, strSessionId);
    }

    /**
     * Remove a List of objects from the DB for the current session.
     * 
     * @param objList
     *            The object/objects to remove.
     * 
     * @return A results object that contains the TransactionResult
     * 
     * @throws PersistenceException
     *             If any errors arise during the processing of the list/object.
     */
    @Override
    public Results remove(List<OrganizationCategory> objList) throws PersistenceException
    {
        return super.remove(OrganizationCategoryDeleteDbMap.MAP, objList);
    }

    /**
     * Persists an object to the DB for the current session.
     * 
     * @param objToSave
     *            The object to save
     * @param strSessionId
     * 
     * @throws PersistenceException
     *             If any errors arise during the processing of the object.
     * @throws ValidationException
     *             If the object being saved contains invalid data that doesn't allow the object to
     *             be saved.
     */
    @Override
    public void save(OrganizationCategory objToSave, String strSessionId) throws PersistenceException,
        ValidationException
    {
        super.save(OrganizationCategoryPersisterDbMap.MAP, objToSave, strSessionId);
    }

    @Override
    public void insert(OrganizationCategory objToSave) throws PersistenceException, ConstraintViolationException,
        ValidationException
    {
        // need to validate the organization category object
        objToSave.validate();

        AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(OrganizationCategoryInsertDbMap.MAP, objToSave);
        try
        {
            super.runQuery(query, null);
        }
        catch (PersistenceException exc)
        {
            // If the failure is not a listed constraint violation, this call alone decides whether
            // anything is rethrown.
            super._checkForConstraintViolation(exc, CONSTRAINTS);
        }
    }

    @Override
    public void save(OrganizationCategory objToSave) throws PersistenceException, ValidationException
    {
        resolveBatchUid(objToSave);
        // Attribute tokens are handled before validation, so validation sees the resolved values.
        handleAttributeTokens(objToSave);
        // need to validate the organization category object
        objToSave.validate();

        AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(OrganizationCategoryPersisterDbMap.MAP, objToSave);

        super.runQuery(query, null);

        // This only runs after the save query succeeds, so a failed rename leaves the old batchUid
        // on the object.
        resolveReplacementBatchUid(objToSave);
    }

    @Override
    public void update(OrganizationCategory objToSave) throws PersistenceException, KeyNotFoundException,
        ValidationException
    {
        resolveBatchUid(objToSave);
        objToSave.validate();

        AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(OrganizationCategoryPersisterDbMap.MAP,
            objToSave);

        super.runQuery(query, null);
        resolveReplacementBatchUid(objToSave);
    }

    private void resolveReplacementBatchUid(OrganizationCategory objToModify)
    {
        // A dirty ReplacementBatchUid means a key change was asked for; a clean one leaves the
        // batchUid as it is.
        if (objToModify.getBbAttributes().getBbAttribute("ReplacementBatchUid").getIsDirty())
        {
            objToModify.setBatchUid(objToModify.getReplacementBatchUid());
        }
    }

    @Override
    public void remove(OrganizationCategory objToRemove) throws KeyNotFoundException, PersistenceException
    {
        AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(OrganizationCategoryDeleteDbMap.MAP,
            objToRemove);
        super.runQuery(query, null);
    }

    @Override
    public void changeKey(OrganizationCategory objToSave, String newKey) throws PersistenceException,
        ValidationException, ConstraintViolationException, KeyNotFoundException
    {
        objToSave.setReplacementBatchUid(newKey);

        try
        {
            update(objToSave);
        }
        catch (PersistenceException pe)
        {
            // A duplicate new key becomes ConstraintViolationException; note that the
            // ReplacementBatchUid set above stays on the object.
            _checkForConstraintViolation(pe, CONSTRAINTS);
        }
    }

    /**
     * When the batchUid has not been set but the id is valid, fills in the batchUid from the
     * stored Organization Category with that id.
     *
     * @param objInput
     *            OrganizationCategory object to resolve
     * @throws PersistenceException
     */
    private void resolveBatchUid(OrganizationCategory objInput) throws PersistenceException
    {
        // A batchUid set explicitly by the caller is never overwritten; a lookup happens only when
        // it was left unset.
        if (!objInput.getBbAttributes().getBbAttribute("BatchUid").getIsDirty())
        {
            if (_pm.isValidId(objInput.getId()))
            {
                OrganizationCategoryDbLoader loader = (OrganizationCategoryDbLoader)_pm.getLoader("OrganizationCategoryLoader");
                OrganizationCategory obj = new OrganizationCategory();
                obj.setId(objInput.getId());

                List<OrganizationCategory> list = loader.load(obj);
                // getSingleItem takes the single match for this ID out of the loaded list.
                OrganizationCategory category = getSingleItem(list, obj);

                objInput.setBatchUid(category.getBatchUid());
            }
        }
    }
}

package blackboard.admin.persist.user.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.persist.user.ObserverAssociationLoader;
import blackboard.admin.persist.user.ObserverAssociationPersister;
import blackboard.admin.persist.user.impl.mapping.ObserverAssociationDbMap;
import blackboard.admin.persist.user.impl.mapping.ObserverAssociationDeleteDbMap;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.ObserverAssociationUID;
import blackboard.persist.user.impl.ObserverAssociationUIDDAO;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Persists observer-to-user associations directly to the database and keeps a separate batch UID
 * record for each association in step with the main row.
 */
public class ObserverAssociationDbPersister extends SnapshotDbPersister<ObserverAssociation>
    implements ObserverAssociationPersister
{
  /**
   * Constraint names checked by insert so a database failure on any of them is reported as a
   * constraint violation.
   */
  private static final String[] CONSTRAINTS = new String[] { "OBSERVER_USER_PK", 
      "OBSERVER_USER_FK1", "OBSERVER_USER_FK2", "OBSERVER_USER_FK3" };

  
  /**
   * Creates a new Session 
   * @param dataSourceBatchUid A new instance of {@link String}
   * @return A batchUid directly related to the session that was created.
   * @throws PersistenceException
   */
  @Override
  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    return _createSession(dataSourceBatchUid, "obs_user");
  }

  /**
   * Creates a new Session with a known batchUid
   * @param dataSourceBatchUid
   * @param sessionId
   * @throws PersistenceException
   */
  @Override
  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
  {
    _createSession( dataSourceBatchUid, "obs_user", sessionId);
  }
  /**
   * 
   * @param strSessionId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public void closeSession(String strSessionId) throws PersistenceException,
      KeyNotFoundException
  {
    closeSession(strSessionId, "obs_user");
  }

  
  /**
   * Save an Single ObserverAssociation Object using session_id to link to a previously uploaded File  
   * @param obj
   * @param strSessionId A previous genuine batchUid.
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws ValidationException
   */
  @Override
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    // Fills in missing observer/user batch UIDs from the stored row before anything depends on
    // them.
    resolveBatchUid((ObserverAssociation)obj);
    
    // Resolved before the save because it looks up whether the association already exists; after
    // the save the answer would change.
    String batchUID = resolveObserverAssociationBatchUid((ObserverAssociation)obj);
    save(ObserverAssociationDbMap.MAP, obj, strSessionId);
    saveObserverAssociationBatchUID((ObserverAssociation)obj, batchUID);
  }
  
  /**
   * Save a list of ObserverAssociations
   * @param objList 
   * @param strSessionId A previous genuine batchUid.
   * @throws PersistenceException
   */
  @Override
  public Results save(List<ObserverAssociation> objList, String strSessionId)
      throws PersistenceException 
  {
    // Every entry is completed first, so the batch UID lookups below see both batch UIDs.
    resolveBatchUid(objList);
    Results results;
    Map<ObserverAssociation, String> batchUIDs = new HashMap<ObserverAssociation, String>();
    String batchUID = null;
    
    // A lookup failure only drops that entry from UID tracking; the entry is still saved below.
    for (ObserverAssociation obsAssoc : objList)
    {
      try
      {
        batchUID = resolveObserverAssociationBatchUid(obsAssoc);
        batchUIDs.put(obsAssoc, batchUID);
      }
      catch (PersistenceException e)
      {
      }
    }
    
    results = save(ObserverAssociationDbMap.MAP, objList, strSessionId);
    // UID records are written only for entries the bulk save did not report as errors; a failure
    // here is added to the same results.
    for (Map.Entry<ObserverAssociation, String> entry : batchUIDs.entrySet())
    {
      if (!isEntryInErrors(entry.getKey(), results))
      {
        saveObserverAssociationBatchUID(entry.getKey(), entry.getValue(), results);
      }
    }
    return results;
  }

  /**
   * Matches on the observer and observee batch UIDs, not on object identity, so a copy of the
   * entry in the error list still counts. A null batch UID of the entry matches a null one.
   */
  public boolean isEntryInErrors(ObserverAssociation oa, Results results)
  {
    String observerBatchUid = oa.getObserverBatchUid();
    String observeeBatchUid = oa.getUsersBatchUid();
    
    ObserverAssociation errPrm = null;
    String errObserverBatchUid = null;
    String errObserveeBatchUid = null;
    
    for (Results.Error err : results.getList())
    {
      errPrm = (ObserverAssociation)err.getObject();
      errObserverBatchUid = errPrm.getObserverBatchUid();
      errObserveeBatchUid = errPrm.getUsersBatchUid();
      
      if (StringUtil.isEqual(observerBatchUid, errObserverBatchUid) &&
          StringUtil.isEqual(observeeBatchUid, errObserveeBatchUid))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Remove a list of ObserverAssociations 
   * @param objList A List of ObserverAssociations that will be removed
   * @throws PersistenceException
   */
  @Override
  public Results remove(List<ObserverAssociation> objList) throws PersistenceException
  {
    return remove(ObserverAssociationDeleteDbMap.MAP, objList);
  }
  
  /**
   * Save a single instance of an ObserverAssociation.
   * @param objToSave A populated instance of {@link ObserverAssociation}
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void save(ObserverAssociation objToSave) throws PersistenceException, ValidationException
  {
    resolveBatchUid(objToSave);
    // Unlike the session save, this path processes attribute tokens and validates before running
    // the query.
    handleAttributeTokens(objToSave);
    objToSave.validate();
    String batchUID = resolveObserverAssociationBatchUid(objToSave);
    AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(
        ObserverAssociationDbMap.MAP, objToSave);
    runQuery(query, null);
    
    saveObserverAssociationBatchUID(objToSave, batchUID);
  }

  /**
   * 
   * @param objToSave
   * @param strSessionId
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void save(ObserverAssociation objToSave, String strSessionId)
      throws PersistenceException, ValidationException
  {
    resolveBatchUid(objToSave);
    
    String batchUID = resolveObserverAssociationBatchUid(objToSave);
    save(ObserverAssociationDbMap.MAP, objToSave, strSessionId);
    saveObserverAssociationBatchUID(objToSave, batchUID);
  }
  
  /**
   * 
   * @param objToSave
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  @Override
  public void insert(ObserverAssociation objToSave) throws PersistenceException,
     ConstraintViolationException, ValidationException
  {
    // Validation failure is thrown before any lookup or insert runs.
    objToSave.validate();
    
    try
    {
      String batchUID = resolveObserverAssociationBatchUid(objToSave);
      AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(
          ObserverAssociationDbMap.MAP, objToSave);
      runQuery(query, null);
      
      saveObserverAssociationBatchUID(objToSave, batchUID);
    }
    catch (PersistenceException e)
    {
      // Turns a failure on one of CONSTRAINTS into a ConstraintViolationException; the UID record
      // is not written when the insert fails.
      _checkForConstraintViolation(e, CONSTRAINTS);
    }
  }

  /**
   * 
   * @param objToSave
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws ValidationException
   */
  @Override
  public void update(ObserverAssociation objToSave) throws PersistenceException,
      KeyNotFoundException, ValidationException
  {
    // Update does not touch the batch UID record, so that record keeps whatever value it had.
    resolveBatchUid(objToSave);
    objToSave.validate();
    AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(
        ObserverAssociationDbMap.MAP, objToSave);
    runQuery(query, null);
  }
  /**
   *  
   * @param objToRemove
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public void remove(ObserverAssociation objToRemove) throws KeyNotFoundException,
      PersistenceException 
  {
    AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(
        ObserverAssociationDeleteDbMap.MAP, objToRemove);
    runQuery(query, null);
  }
  
  /**
   * 
   * @param objInput
   * @throws PersistenceException
   */
  private void resolveBatchUid(ObserverAssociation objInput) throws PersistenceException
  {
    // Check the ObserverBatchUid and UserBatchUid Attributes of the input Object
    if ((objInput.getBbAttributes().getBbAttribute("ObserverBatchUid").getIsDirty()) &&
        (objInput.getBbAttributes().getBbAttribute("UserBatchUid").getIsDirty()) ||
        !_pm.isValidId(objInput.getId()))
    {
      // Nothing to load when both batch UIDs were explicitly set, or when the Id is not valid, so
      // the input is left as given.
      return; // Both Attributes are set, or there is no valid Id to load by
    }
    
    // Load by a valid Id Object
    ObserverAssociationDbLoader loader = 
        (ObserverAssociationDbLoader)_pm.getLoader("ObserverAssociationLoader");
    ObserverAssociation obj = new ObserverAssociation();
    obj.setId(objInput.getId());
    List<ObserverAssociation> list = loader.load(obj);
    // Temp object which is used to resolve our batchUid
    ObserverAssociation oa = getSingleItem(list, obj); 
    
    objInput.setObserverBatchUid(oa.getObserverBatchUid());
    objInput.setUsersBatchUid(oa.getUsersBatchUid());
  }
  
  private void resolveBatchUid(List<ObserverAssociation> list) throws PersistenceException {	
    
    Iterator<ObserverAssociation> iter = list.iterator();
  
    while(iter.hasNext()) 
    {
      ObserverAssociation obj = iter.next();
      
      resolveBatchUid(obj);
    }
  }
  
  /**
   * Returns null when the association and its UID record already exist, so
   * saveObserverAssociationBatchUID then skips and the existing UID is kept; otherwise returns a
   * fresh UUID.
   */
  private String resolveObserverAssociationBatchUid(ObserverAssociation obj) throws PersistenceException
  {
    ObserverAssociation obsAssoc = null;
    try
    {
      // A missing association is treated like no match, which yields a new UUID.
      obsAssoc = ObserverAssociationLoader.Default.getInstance().load
          (obj.getObserverBatchUid(), obj.getUsersBatchUid());
    }
    catch (KeyNotFoundException e)
    {
    }
    
    if ((null != obsAssoc) && (Id.isValidPkId(obsAssoc.getId())))
    {
      try
      {
        ObserverAssociationUIDDAO uidDAO = new ObserverAssociationUIDDAO();
        uidDAO.loadByAssociationIds
            (obsAssoc.getUsersId(), obsAssoc.getObserverId());
        return null;
      }
      catch (Exception e)
      {
        // Any failure loading the UID record, including its absence, means a new UUID is
        // generated.
        return UuidFactory.createUuid();
      }
    }
    return UuidFactory.createUuid();
  }
  
  /**
   * Wrapper for the bulk path: a failure is recorded against the entry in results instead of
   * aborting the rest; with null results it is silently dropped.
   */
  private void saveObserverAssociationBatchUID(ObserverAssociation obj, 
      String batchUID, Results results) 
  {
    try
    {
      saveObserverAssociationBatchUID(obj, batchUID);
    }
    catch (Exception e)
    {
      if (results != null)
      {
        results.addError(obj, e);
      }
    }
  }
  
  private void saveObserverAssociationBatchUID(ObserverAssociation obj, 
      String batchUID) throws 
      KeyNotFoundException, PersistenceException
  {
    // Skips when either batch UID or the new batch UID is empty, which includes the null returned
    // for an existing UID record.
    if ((null != obj) && (StringUtil.notEmpty(obj.getObserverBatchUid())) &&
        (StringUtil.notEmpty(obj.getUsersBatchUid())) &&
        (StringUtil.notEmpty(batchUID)))
    {
      Id observerId = UserDbLoader.Default.getInstance().loadByBatchUid
          (obj.getObserverBatchUid()).getId();
      Id observeeId = UserDbLoader.Default.getInstance().loadByBatchUid
          (obj.getUsersBatchUid()).getId();
    
      ObserverAssociationUIDDAO uidDAO = new ObserverAssociationUIDDAO();
      // Deletes any old record before persisting, so each observer/observee pair keeps at most one
      // UID record.
      uidDAO.deleteByAssociationIds(observeeId, observerId);

      ObserverAssociationUID membershipUID = 
          new ObserverAssociationUID();
      membershipUID.setBatchUID(batchUID);
      membershipUID.setOuObserverId(observerId);
      membershipUID.setOuUserId(observeeId);
      
      uidDAO.persist(membershipUID);
    }
  }

}

package blackboard.admin.persist.role.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.persist.role.PortalRoleMembershipLoader;
import blackboard.admin.persist.role.PortalRoleMembershipPersister;
import blackboard.admin.persist.role.impl.mapping.PortalRoleMembershipDeleteDbMap;
import blackboard.admin.persist.role.impl.mapping.PortalRoleMembershipPersisterDbMap;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.data.ValidationException;
import blackboard.data.user.UserRoleUID;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.impl.UserRoleUIDDAO;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PortalRoleMembershipDbPersister extends SnapshotDbPersister<PortalRoleMembership> implements PortalRoleMembershipPersister
{   
  /** Constraints checked when an insert fails. */
  String[] CONSTRAINTS = new String[] { "USER_ROLES_PK", "USERS_INST_ROLES_UK1" }; 

  //
  // Snapshot methods
  //
  public String createSession(String dataSourceBatchUid)
      throws PersistenceException
      {
    return super._createSession(dataSourceBatchUid, "userrole");
      }
  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
      {
    super._createSession(dataSourceBatchUid, "userrole", sessionId);
      }
  public void closeSession(String strSessionId)
      throws PersistenceException, KeyNotFoundException
      {
    super.closeSession(strSessionId, "userrole");
      }

  // Snapshot wrapper
  @Override
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException, KeyNotFoundException, ValidationException
      {
    // The batch uid decision is made before saving, because once the row exists the lookup can no
    // longer tell a new membership from an existing one.
    resolveBatchUid((PortalRoleMembership)obj);
    String batchUID = resolvePortalRoleBatchUid((PortalRoleMembership)obj);
    this.save((PortalRoleMembership)obj, strSessionId);
    savePortalRoleBatchUID((PortalRoleMembership)obj, batchUID);
      }
  @Override
  public Results save(List<PortalRoleMembership> objList, String strSessionId)
      throws PersistenceException
      {
    // Batch uids are resolved first so the membership lookup below can match on person and role.
    resolveBatchUid(objList);
    Map<PortalRoleMembership, String> batchUIDs = new HashMap<PortalRoleMembership, String>();
    String batchUID = null;
    for(PortalRoleMembership prm : objList)
    {
      try
      {
        // A lookup failure for one entry leaves it out of the map so the rest of the batch still
        // runs; that entry then gets no batch uid record.
        batchUID = resolvePortalRoleBatchUid(prm);
        batchUIDs.put(prm, batchUID);
      }
      catch(PersistenceException e)
      {
        // ignored, the membership gets no batch uid mapping
      }
    }
    Results results = super.save(PortalRoleMembershipPersisterDbMap.MAP, objList, strSessionId);
    for(Map.Entry<PortalRoleMembership, String> entry : batchUIDs.entrySet())
    {
      // Entries whose save failed are skipped; matching is by person and portal role batch uid,
      // not by object identity.
      if(!isEntryInErrors(entry.getKey(), results))
        savePortalRoleBatchUID(entry.getKey(), entry.getValue(), results);
    }
    return results;
      }
  
  private boolean isEntryInErrors(PortalRoleMembership prm, Results results)
  {
    String personBatchUid = prm.getPersonBatchUid();
    String portalRoleBatchUid = prm.getPortalRoleBatchUid();
    PortalRoleMembership errPrm = null;
    String personBatchUidErr = null;
    String roleBatchUidErr = null;
    for(Results.Error err : results.getList())
    {
      errPrm = (PortalRoleMembership)err.getObject();
      personBatchUidErr = errPrm.getPersonBatchUid();
      roleBatchUidErr = errPrm.getPortalRoleBatchUid();
      // The person and role batch uids may be null on the entry being checked; nulls match nulls.
      if(StringUtil.isEqual(personBatchUid, personBatchUidErr) && StringUtil.isEqual(portalRoleBatchUid, roleBatchUidErr))
        return true;
    }
    return false;
  }

  @Override
  public Results remove(List<PortalRoleMembership> objList) throws PersistenceException
  {
    return super.remove(PortalRoleMembershipDeleteDbMap.MAP, objList);
  }


  //
  // Persister methods
  //
  public void save(PortalRoleMembership objToSave) throws PersistenceException
  {
    // resolve the batch uids from the id so that the object can be updated.
    resolveBatchUid(objToSave);
    // handles any attribute tokens using the object utility.
    handleAttributeTokens(objToSave);

    // validate
    objToSave.validate();

    // create the query
    AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(PortalRoleMembershipPersisterDbMap.MAP, objToSave);
    // run the query.
    super.runQuery(query, null);
  }

  public void save(PortalRoleMembership objToSave, String strSessionId)
      throws PersistenceException, ValidationException
      {
    // resolve the batch uids from the id so that the object can be updated.
    resolveBatchUid(objToSave);

    // Unlike the single-argument save, this path does not handle attribute tokens or validate
    // here.
    super.save(PortalRoleMembershipPersisterDbMap.MAP, objToSave, strSessionId);
      }

  /**
   * Insert does not resolve batch uids from the id, so the caller has to set them.
   */
  public void insert(PortalRoleMembership objToSave)
      throws PersistenceException, ConstraintViolationException
      {
    // validate
    objToSave.validate();

    // create the query
    AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(PortalRoleMembershipPersisterDbMap.MAP, objToSave);

    try
    {
      // run the query.
      super.runQuery(query, null);
    } 
    catch (PersistenceException exc)
    {
      //super checks for constraints.
      super._checkForConstraintViolation(exc, CONSTRAINTS);
    }      
      }

  public void update(PortalRoleMembership objToSave)
      throws PersistenceException, KeyNotFoundException
      {
    // resolve the batch uids from the id so that the object can be updated.
    resolveBatchUid(objToSave);

    // validate
    objToSave.validate();
    // create the query
    AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(PortalRoleMembershipPersisterDbMap.MAP, objToSave);

      // run the query.
      super.runQuery(query, null);
      }

  public void remove(PortalRoleMembership objToRemove)
      throws KeyNotFoundException, PersistenceException
      {
    // create the query
    AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(PortalRoleMembershipDeleteDbMap.MAP, objToRemove);

    // run the query.
      super.runQuery(query, null);
      }
  
  /** 
   * Loads the stored membership by id and copies its person and portal role
   * batch uids onto the input object, unless both are already set or the id is not valid.
   *
   * @param objInput
   * @throws PersistenceException
   */
  private void resolveBatchUid(PortalRoleMembership objInput)
      throws PersistenceException
      {
    // if PersonBatchUid & PortalRoleBatchUid are set or there is no valid id, nothing to resolve.
    if( (objInput.getBbAttributes().getBbAttribute("PersonBatchUid").getIsDirty() &&
        objInput.getBbAttributes().getBbAttribute("PortalRoleBatchUid").getIsDirty()) ||
        !(_pm.isValidId(objInput.getId())))
    {
      return;
    }              
    PortalRoleMembershipDbLoader loader = (PortalRoleMembershipDbLoader) _pm.getLoader(PortalRoleMembershipLoader.TYPE);

    PortalRoleMembership obj = new PortalRoleMembership();
    obj.setId(objInput.getId());     

    List<PortalRoleMembership> list = loader.load(obj);

    // The id load must yield exactly the one stored membership; that single entry is read back
    // before copying its batch uids.
    PortalRoleMembership personRole = getSingleItem(list, obj);
    
    objInput.setPersonBatchUid(personRole.getPersonBatchUid());
    objInput.setPortalRoleBatchUid(personRole.getPortalRoleBatchUid());
      }

  private void resolveBatchUid(List<PortalRoleMembership> list)
      throws PersistenceException
      {
    Iterator<PortalRoleMembership> iter = list.iterator();
    while (iter.hasNext())
    {
      PortalRoleMembership obj = iter.next();                
      resolveBatchUid(obj);
    }
      }
  
  /**
   * Returns a new UUID when the membership or its batch uid record does not exist yet, and null
   * when one already exists so that record stays untouched.
   */
  private String resolvePortalRoleBatchUid(PortalRoleMembership obj) throws PersistenceException
  {
    PortalRoleMembership prm = null;
    try
    {
      prm = PortalRoleMembershipDbLoader.Default.getInstance().load(obj.getPersonBatchUid(), obj.getPortalRoleBatchUid());
    }
    catch (KeyNotFoundException e)
    {
      // no portal role membership, most likely is a new record
    }
    catch (PersistenceException e)
    {
      throw e;
    }
    if(null != prm && Id.isValidPkId(prm.getId()))
    {
      try
      {
        // if it finds it this is an update
        UserRoleUIDDAO userRoleUIDDAO = new UserRoleUIDDAO();
        // Any failure while loading is taken to mean no batch uid record exists.
        userRoleUIDDAO.loadByUserRolesId(prm.getId());
        return null;
      }
      catch (Exception e)
      {
        // no record, need to create the UUID
        return UuidFactory.createUuid();
      }
    }
    else 
    {
      // no record, need to create the UUID
      return UuidFactory.createUuid();
    }
  }
  
  /**
   * Save the portal role batch uid, if there is an exception add it to the results
   * @param obj the PortalRoleMembership object
   * @param batchUID the batch uid to save
   * @param results the results to add the error to if there is one
   */
  private void savePortalRoleBatchUID(PortalRoleMembership obj, String batchUID, Results results)
  {
    try
    {
      savePortalRoleBatchUID(obj, batchUID);
    }
    catch (Exception e)
    {
      // Without a results object the error is dropped silently.
      if(results != null)
      {
        results.addError(obj, e);
      }
    }
  }

  /**
   * Replaces the stored batch uid mapping of the membership with the given batch uid.
   * @param obj the PortalRoleMembership object
   * @param batchUID the batch uid to save
   */
  private void savePortalRoleBatchUID(PortalRoleMembership obj, String batchUID)
  {
    // only save if the object is not null, has a valid id and the batch uid is not empty.
    if(null != obj && Id.isValid(obj.getId()) && StringUtil.notEmpty(batchUID))
    {
      UserRoleUIDDAO uidDAO = new UserRoleUIDDAO();
      // The old record is deleted before the new one is written, so each membership keeps one
      // batch uid record. A null or empty batch uid leaves the existing record in place.
      uidDAO.deleteByUserRolesId(obj.getId());      
      UserRoleUID membershipUID = new UserRoleUID();
      membershipUID.setBatchUID(batchUID);
      membershipUID.setUserRolesId(obj.getId());
      uidDAO.persist(membershipUID);           
    }
  }
}

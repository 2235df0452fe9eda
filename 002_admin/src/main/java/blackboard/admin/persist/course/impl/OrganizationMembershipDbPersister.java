/*
 * Persists organization memberships to the database through snapshot procedure queries. Writes are
 * either tied to a session opened with createSession and ended with closeSession, or run at once
 * with no session. Before most writes, the private resolveBatchUid pair fills in the person and
 * organization batch uids from the stored row, unless the caller set both or the object has no
 * valid id. Bulk saves send post-enrollment events only when the batch reports zero errors. insert
 * maps database failures against the two key constraints held in CONSTRAINTS.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.persist.course.OrganizationMembershipPersister;
import blackboard.admin.persist.course.impl.mapping.MembershipDeleteDbMap;
import blackboard.admin.persist.course.impl.mapping.OrganizationMembershipDbMap;
import blackboard.admin.persist.course.impl.mapping.OrganizationMembershipInsertDbMap;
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

public class OrganizationMembershipDbPersister
    extends SnapshotDbPersister<OrganizationMembership>
    implements OrganizationMembershipPersister
{
  /**
   * Constraint names that insert passes to _checkForConstraintViolation when a database insert
   * fails.
   */
  String[] CONSTRAINTS = { "COURSE_USERS_PK",
      "COURSE_USERS_AK1" };

    /**
     * Opens a new session under the fixed tag "ou" and returns its id. closeSession uses the same
     * tag, so the two must stay in step.
     */
    public String createSession(String dataSourceBatchUid)
    throws PersistenceException
  {
    return super._createSession(dataSourceBatchUid,
        "ou");  
  }
  
  /**
   * Same as the one-argument form, but registers the session under an id the caller chooses.
   */
  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
  {
    super._createSession(dataSourceBatchUid,
          "ou", sessionId);  
  }
  
  public void closeSession(String strSessionId)
      throws PersistenceException, KeyNotFoundException
  {
    super.closeSession(strSessionId,
        "ou");  
  }
  
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    // resolve user information before queueing up
    resolveBatchUid((OrganizationMembership)obj);
    super.save(OrganizationMembershipDbMap.MAP, obj, strSessionId);
  }
  
  public Results save(List<OrganizationMembership> objList, String strSessionId)
      throws PersistenceException
  {
    // resolve user information before queueing up
    resolveBatchUid(objList);
    Results results = super.save(OrganizationMembershipDbMap.MAP, objList, strSessionId);

    // Events go out for the whole list only when no item failed. With one failure out of 50 items,
    // none of the 50 are announced.
    if(results.getErrorCount() == 0)
    {
      sendPostEnrollmentEvents(objList);
    }
	return results;
  }

  public Results remove(List<OrganizationMembership> objList)
      throws PersistenceException
  {
    return super.remove(MembershipDeleteDbMap.MAP, objList);
  }

  /**
   * Writes at once with no session. Unlike update and insert, it also runs handleAttributeTokens
   * before validating.
   */
  public void save(OrganizationMembership objToSave)
      throws PersistenceException, ValidationException
  {
    resolveBatchUid(objToSave);
    handleAttributeTokens(objToSave);
    objToSave.validate();
    AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(OrganizationMembershipDbMap.MAP, objToSave);

    super.runQuery(query, null);
  }

  public void save(OrganizationMembership objToSave, String strSessionId)
      throws PersistenceException, ValidationException
  {
    resolveBatchUid(objToSave);
    super.save(OrganizationMembershipDbMap.MAP, objToSave, strSessionId);
  }

  /**
   * Unlike the other writes, insert does not call resolveBatchUid, so the batch uids are used
   * exactly as the caller set them.
   */
  public void insert(OrganizationMembership objToSave)
      throws PersistenceException, ConstraintViolationException,
      ValidationException
  {
    objToSave.validate();
    AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(OrganizationMembershipInsertDbMap.MAP, objToSave);
    try
    {
      super.runQuery(query, null);
    }
    catch(PersistenceException exc)
    {
      // The failure goes to _checkForConstraintViolation with CONSTRAINTS. This method adds no
      // rethrow of its own.
      super._checkForConstraintViolation(exc, CONSTRAINTS);
    }
  }

  public void update(OrganizationMembership objToSave)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    resolveBatchUid(objToSave);
    objToSave.validate();
    AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(OrganizationMembershipDbMap.MAP, objToSave);

    super.runQuery(query, null);
  }

  public void remove(OrganizationMembership objToRemove)
      throws KeyNotFoundException, PersistenceException
  {
    AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(MembershipDeleteDbMap.MAP, objToRemove);
    super.runQuery(query, null);
  }

  /**
   * Skips the lookup when both the PersonBatchUid and GroupBatchUid attributes are dirty, or when
   * the id is not valid, since then no stored row can be read. Otherwise it loads by a template
   * holding only the id and takes the single result. It then overwrites the input's organization
   * and person batch uids with the stored values.
   */
  private void resolveBatchUid(OrganizationMembership objInput)
      throws PersistenceException
  {
    if((objInput.getBbAttributes().getBbAttribute("PersonBatchUid")
        .getIsDirty() && objInput.getBbAttributes()
        .getBbAttribute("GroupBatchUid").getIsDirty())
        || !_pm.isValidId(objInput.getId()))
      return;
    OrganizationMembershipDbLoader loader = (OrganizationMembershipDbLoader)_pm
        .getLoader("OrganizationMembershipLoader");
    OrganizationMembership obj = new OrganizationMembership();
    obj.setId(objInput.getId());
    List<OrganizationMembership> list = loader.load(obj);
    obj = getSingleItem(list, obj);

    objInput.setOrganizationBatchUid(obj.getOrganizationBatchUid());
    objInput.setPersonBatchUid(obj.getPersonBatchUid());
  }

  private void resolveBatchUid(List<OrganizationMembership> list)
      throws PersistenceException
  {
    Iterator<OrganizationMembership> iter = list.iterator();

    while(iter.hasNext())
    {
      OrganizationMembership obj = iter.next();
      resolveBatchUid(obj);
    }
  }

}

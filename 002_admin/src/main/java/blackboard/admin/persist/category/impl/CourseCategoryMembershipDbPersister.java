/*
 * Writes course-category memberships through map-driven admin procedure queries, and keeps a
 * separate batch uid record for each membership through CourseCategoryUIDDAO. The save paths
 * follow one order: fill in missing course and category batch uids from the stored row, decide
 * whether a new membership uid is needed, run the main write, then store that uid against the
 * membership id. Insert skips the first step, and update and remove touch only the main row.
 * Sessions are opened and closed under the "gcc" tag. The list save gathers uid-record failures
 * into the Results returned by the main save.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.persist.category.CourseCategoryMembershipPersister;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryMembershipDbMap;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryMembershipDeleteDbMap;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.data.ValidationException;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.CourseCategoryUID;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryUIDDAO;
import blackboard.persist.course.CourseDbLoader;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Course Category Membership DbPersister to save, insert, update and remove
 * a CourseCategoryMembership object to and from the DB.
 * @see CourseCategoryMembership
 * @see CourseCategoryMembershipPersister
 * @see CourseCategoryMembershipDbLoader
 */
public class CourseCategoryMembershipDbPersister extends SnapshotDbPersister<CourseCategoryMembership> implements
    CourseCategoryMembershipPersister {

  /**
   * These names are given to _checkForConstraintViolation when insert fails, so a clash on the
   * primary or alternate key of the membership table can be recognised.
   */
  String[] CONSTRAINTS = new String[] {"GATEWAY_COURSE_CATEGORIES_PK",
                                       "GATEWAY_COURSE_CATEGORIES_AK1"};


  public CourseCategoryMembershipDbPersister() {
  }


  public String createSession(String dataSourceBatchUid) throws PersistenceException {
    // The "gcc" tag ties this session to memberships; closeSession passes the same tag.
    return super._createSession(dataSourceBatchUid, "gcc");
  }


  public void createSession(String dataSourceBatchUid, 
                            String sessionId) throws PersistenceException {
    super._createSession(dataSourceBatchUid, "gcc", sessionId);
  }


  public void closeSession(String strSessionId) throws PersistenceException, 
                                                       KeyNotFoundException {
    super.closeSession(strSessionId, "gcc");
  }


  public void save(IAdminObject obj, 
                   String strSessionId) throws PersistenceException, 
                                               ValidationException, 
                                               KeyNotFoundException {
    // Batch uids are resolved first because resolveGCCBatchUid looks up the course and the
    // category by those uids.
    resolveBatchUid((CourseCategoryMembership) obj);
    String batchUID = resolveGCCBatchUid((CourseCategoryMembership) obj);
    super.save(CourseCategoryMembershipDbMap.MAP, obj, strSessionId);
    // Runs after the main save. It does nothing unless the object has a valid id and batchUID is
    // non-empty, so a null from resolveGCCBatchUid leaves the stored uid record as it is.
    saveGCCBatchUID((CourseCategoryMembership) obj, batchUID);
  }


  public Results save(List<CourseCategoryMembership> objList, 
                      String strSessionId) throws PersistenceException {
    // Every item is resolved before anything is saved; a PersistenceException here propagates and
    // no item in the list is written.
    resolveBatchUid(objList);
    Map<CourseCategoryMembership, String> batchUIDs = new HashMap();
    String batchUID = null;
    for (CourseCategoryMembership ccm : objList) {
      // An item whose course, category or membership lookup fails is left out of the map, so no
      // uid record is written for it.
      try {
        batchUID = resolveGCCBatchUid(ccm);
        batchUIDs.put(ccm, batchUID);
      } catch (PersistenceException e) {
      }
    }
    Results results = super.save(CourseCategoryMembershipDbMap.MAP, objList, strSessionId);
    // Uid records are written only for items the batch save did not report as errors, and a
    // failure while writing one is added to the same Results.
    for (Map.Entry<CourseCategoryMembership, String> entry : batchUIDs.entrySet()) {
      if (!isEntryInErrors(entry.getKey(), results)) {
        saveGCCBatchUID(entry.getKey(), entry.getValue(), results);
      }
    }
    return results;
  }
  
  /**
   * This method will check if given ccm in error results
   * @param ccm : CourseCategoryMembership.
   * @param results : results. 
   * @return : boolean
   */
  private boolean isEntryInErrors(CourseCategoryMembership ccm, Results results) {
    // Matches on the course and category batch uid pair, not on object identity. For example, an
    // item (C1, K1) against errors for (C1, K2) and (C1, K1) returns true at the second error. An
    // empty error list gives false.
    String courseBatchUid = ccm.getCourseSiteBatchUid();
    String categoryBatchUid = ccm.getCategoryBatchUid();
    CourseCategoryMembership errPrm = null;
    String errCourseBatchUid = null;
    String errCategoryBatchUid = null;
    for (Results.Error err : results.getList()) {
      errPrm = (CourseCategoryMembership)err.getObject();
      errCourseBatchUid = errPrm.getCourseSiteBatchUid();
      errCategoryBatchUid = errPrm.getCategoryBatchUid();
      if (courseBatchUid.equals(errCourseBatchUid) && categoryBatchUid.equals(errCategoryBatchUid)) {
        return true;
      }
    }
    return false;
  }

  public Results remove(List<CourseCategoryMembership> objList) throws PersistenceException {
    // Removal uses the delete map rather than the save map, as the single-object remove does.
    return super.remove(CourseCategoryMembershipDeleteDbMap.MAP, objList);
  }


  public void save(CourseCategoryMembership objToSave, 
                   String strSessionId) throws PersistenceException, 
                                               ValidationException, 
                                               KeyNotFoundException {
    // Follows the same steps as the IAdminObject overload, without the cast.
    resolveBatchUid(objToSave);
    String batchUID = resolveGCCBatchUid(objToSave);
    super.save(CourseCategoryMembershipDbMap.MAP, objToSave, strSessionId);
    saveGCCBatchUID(objToSave, batchUID);
  }


  /*
   *  (non-Javadoc)
   * @see blackboard.admin.persist.category.CourseCategoryMembershipPersister#insert(blackboard.admin.data.category.CourseCategoryMembership)
   */
  public void insert(CourseCategoryMembership objToSave) throws PersistenceException, 
                                                                ConstraintViolationException, 
                                                                ValidationException {
    // Validation runs outside the try, so a ValidationException reaches the caller unchanged. This
    // path does not resolve batch uids from an id, so the object must already carry both of them.
    objToSave.validate();
    try {
      String batchUID = resolveGCCBatchUid(objToSave);
      AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(CourseCategoryMembershipDbMap.MAP, objToSave);
      super.runQuery(query, null);
      saveGCCBatchUID(objToSave, batchUID);
    } catch (PersistenceException exc) {
      // Any PersistenceException from the uid lookup, the insert or the uid write ends up here,
      // together with the two key constraint names.
      super._checkForConstraintViolation(exc, CONSTRAINTS);
    }
  }


  /*
   *  (non-Javadoc)
   * @see blackboard.admin.persist.category.CourseCategoryMembershipPersister#save(blackboard.admin.data.category.CourseCategoryMembership)
   */
  public void save(CourseCategoryMembership objToSave) throws PersistenceException, 
                                                              ValidationException {
    resolveBatchUid(objToSave);
    // Unlike the session saves, this path resolves attribute tokens and validates before the uid
    // lookup and the save query.
    handleAttributeTokens(objToSave);
    objToSave.validate();
    String batchUID = resolveGCCBatchUid(objToSave);
    AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(CourseCategoryMembershipDbMap.MAP, objToSave);
    super.runQuery(query, null);
    saveGCCBatchUID(objToSave, batchUID);
  }

  /*
   *  (non-Javadoc)
   * @see blackboard.admin.persist.category.CourseCategoryMembershipPersister#update(blackboard.admin.data.category.CourseCategoryMembership)
   */
  public void update(CourseCategoryMembership objToSave) throws PersistenceException,
                                                                KeyNotFoundException, 
                                                                ValidationException {
    // Update resolves batch uids and validates, but it neither creates nor replaces the
    // membership's uid record.
    resolveBatchUid(objToSave);
    objToSave.validate();
    AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(CourseCategoryMembershipDbMap.MAP, objToSave);
    super.runQuery(query, null);
  }


  /*
   *  (non-Javadoc)
   * @see blackboard.admin.persist.category.CourseCategoryMembershipPersister#remove(blackboard.admin.data.category.CourseCategoryMembership)
   */
  public void remove(CourseCategoryMembership objToRemove) throws KeyNotFoundException, 
                                                                 PersistenceException {
    // Removal goes by the delete map and reads nothing back.
    AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(CourseCategoryMembershipDeleteDbMap.MAP, objToRemove);
    super.runQuery(query, null);
  }


  /**
   * Utility that resolves batch uids in the object which has only internal ids.
   * @param objInput CourseCategoryMembership
   * @throws PersistenceException
   */
  private void resolveBatchUid(CourseCategoryMembership objInput) throws PersistenceException {
    // A lookup happens only when at least one of the two batch uid attributes was not set on the
    // object; if both are dirty, the object is left as it is.
    if (!objInput.getBbAttributes().getBbAttribute("GroupBatchUid").getIsDirty() ||
        !objInput.getBbAttributes().getBbAttribute("CategoryBatchUid").getIsDirty()) {
      // Without a valid id there is no stored row to read, so the missing uids stay unset.
      if (!_pm.isValidId(objInput.getId()))
        return;
      // The loader is taken from the persistence manager and queried with a template that holds
      // only the id.
      CourseCategoryMembershipDbLoader loader =
        (CourseCategoryMembershipDbLoader) _pm.getLoader("CourseCategoryMembershipLoader");
      CourseCategoryMembership obj = new CourseCategoryMembership();
      obj.setId(objInput.getId());
      List<CourseCategoryMembership> list = loader.load(obj);
      // The single match supplies both uids, which also overwrites the one that was already set.
      CourseCategoryMembership membership = getSingleItem(list, obj);
      objInput.setCourseSiteBatchUid(membership.getCourseSiteBatchUid());
      objInput.setCategoryBatchUid(membership.getCategoryBatchUid());
    }
  }


  /**
   * Utility that resolves batch uids in GatewayCourseCategories objects which has only internal ids.
   * @param list List<CourseCategoryMembership>
   * @throws PersistenceException
   */
  private void resolveBatchUid(List<CourseCategoryMembership> list) throws PersistenceException {
    for (Iterator<CourseCategoryMembership> iter = list.iterator();
         iter.hasNext(); ) {
      CourseCategoryMembership obj = iter.next();
      // Items are resolved in place, in list order, and the first failure stops the loop.
      resolveBatchUid(obj);
    }
  }

  /**
   * This method finds the membershipId and see if there is a GCC batch uid present.
   * If not, we generate a new uid for it.
   * @param obj CourseCateroyMembership
   * @return String the gcc batch uid 
   * @throws PersistenceException
   */
  private String resolveGCCBatchUid(CourseCategoryMembership obj) throws PersistenceException {
    Id courseId = null;
    Id catId = null;
    BbCourseCategoryMembership ccm;
    try {
      // The course and the category are looked up by batch uid; if either lookup throws, the
      // exception goes to the caller.
      courseId = CourseDbLoader.Default.getInstance().loadByBatchUid(obj.getCourseSiteBatchUid()).getId();
      catId = blackboard.persist.category.CourseCategoryDbLoader.Default.getInstance()
          .loadByBatchUid(obj.getCategoryBatchUid()).getId();
      ccm = null;
    } catch (PersistenceException e) {
      throw e;     
    }
    try {
      // Both ids must be present before the membership row is looked up; otherwise ccm stays null.
      if (null != courseId && null != catId) {
        ccm = blackboard.persist.category.CourseCategoryMembershipDbLoader.Default.getInstance()
            .loadByCourseAndCategory(courseId, catId);
      }
    } catch (KeyNotFoundException e) {
      // Do nothing; let ccm be null;
    } catch (PersistenceException e) {
      throw e;
    }
    // For example, a new course and category pair has no stored membership, so ccm is null and a
    // fresh uuid is returned for saveGCCBatchUID to store.
    if (null == ccm || !Id.isValidPkId(ccm.getId())) {
      return UuidFactory.createUuid();
    } else {
      try {
        // The loaded record is not used. Finding one returns null, which makes saveGCCBatchUID
        // skip; any exception from the lookup, including not found, counts as having no record and
        // yields a new uuid.
        new CourseCategoryUIDDAO().loadByCourseCatMembershipId(ccm.getId());
        return null;
      } catch (Exception e) {
        return UuidFactory.createUuid();
      } 
    }
  }

  /**
   * Used by the list save. Any failure from the two-argument form is caught and, when results is
   * non-null, recorded against this item instead of being thrown.
   */
  private void saveGCCBatchUID(CourseCategoryMembership obj, String batchUID, Results results) {
    try {
      saveGCCBatchUID(obj, batchUID);
    } catch (Exception e) {
      if (results != null)
        results.addError(obj, e);
    }
  }

  /**
   * This method will persist the batch uid for a membership
   * @param obj CourseCateroyMembership
   * @param batchUID String
   */
  private void saveGCCBatchUID(CourseCategoryMembership obj, String batchUID) {
    // Replace any existing uid record of the membership with the given batch uid
    if (null != obj && Id.isValid(obj.getId()) && StringUtil.notEmpty(batchUID)) {
      CourseCategoryUIDDAO uidDAO = new CourseCategoryUIDDAO();
      uidDAO.deleteByCourseCatMembershipId(obj.getId());
      CourseCategoryUID membershipUID = new CourseCategoryUID();
      membershipUID.setBatchUID(batchUID);
      membershipUID.setCourseCategoryMembershipId(obj.getId());
      uidDAO.persist(membershipUID);
    }
  }
}

package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.persist.category.CourseCategoryPersister;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryDeleteDbMap;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryInsertDbMap;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryPersisterDbMap;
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
 * Class to persist the category object to the database
 */
public class CourseCategoryDbPersister extends SnapshotDbPersister<CourseCategory>
implements CourseCategoryPersister {
  
  /**
   * These constraint names are passed to _checkForConstraintViolation when an insert or key change
   * fails.
   */
  String[] CONSTRAINTS =
  {
    "GATEWAY_CATEGORIES_PK",
    "GATEWAY_CATEGORIES_AK1"
  };
  
  /**
   * Creates the session information for a category.
   * 
   * @param dataSourceBatchUid - batch uid for the datasource to associate with the loaded
   *              objects
   * 
   * @return session id.
   * 
   * @throws PersistenceException when database operation fails.
   */
  @Override
  public String createSession(String dataSourceBatchUid) throws PersistenceException {
    // The "gc" tag marks course category sessions. The createSession and closeSession calls must
    // use the same tag.
    return super._createSession(dataSourceBatchUid,"gc");
  }
  
  /**
   * Creates a session with a given id for a course category.
   * 
   * @param dataSourceBatchUid - datasource batch uid
   * @param sessionId - session id
   * 
   * @throws PersistenceException when database operation fails.
   */
  @Override
  public void createSession(String dataSourceBatchUid, String sessionId)
  throws PersistenceException
  {
    super._createSession(dataSourceBatchUid, "gc", sessionId);
  }
  
  /**
   * Closes the session associated with the session id (strSessionId).
   * Session information is removed from the database.
   * 
   * @param strSessionId - session id of objects to remove
   * 
   * @throws PersistenceException when database operation fails.
   * @throws KeyNotFoundException when database operation fails.
   */
  @Override
  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException 
  {
    super.closeSession(strSessionId,"gc");
  }
  
  /**
   * Saves (insert or update) the specified CourseCategory in the database.
   * 
   * @param obj - Category to persist
   * @param strSessionId - session id
   * 
   * @throws PersistenceException when database operation fails.
   * @throws ValidationException when database operation fails.
   * @throws KeyNotFoundException when database operation fails.
   */
  @Override
  public void save(IAdminObject obj, String strSessionId)
  throws PersistenceException, KeyNotFoundException, ValidationException
  {
    // get the batch uid if it isn't there
    resolveBatchUid((CourseCategory)obj);
    // The batch uid is resolved before saving. After a successful save, a dirty replacement uid
    // becomes the batch uid, so later calls use the new key.
    super.save(CourseCategoryPersisterDbMap.MAP, obj, strSessionId);
    // if we are changing the replacementBatchUid then we need to update
    // the batchUid as we have already touched the database and we need
    // the batchUid for any subsequent operations.
    resolveReplacementBatchUid((CourseCategory)obj);
  }
  
  /**
   * Saves (insert or update) the specified list of CourseCategory objects in the database.
   * 
   * @param objList - List of CourseCategory objects to persist.
   * @param strSessionId - session id.
   * 
   * @return Results - Results for the processed list of objects.
   * 
   * @throws PersistenceException when database operation fails.
   */
  @Override
  public Results save(List<CourseCategory> objList, String strSessionId)
  throws PersistenceException {
    // get the batch uid if it isn't there
    resolveBatchUid(objList);
    // The list save resolves batch uids but does not apply replacement uids afterwards.
    return super.save(CourseCategoryPersisterDbMap.MAP, objList, strSessionId);
  }
  
  /**
   * Removes objects from the database.
   * 
   * @param objList - List of CourseCategory objects to remove
   * 
   * @return Results - Results for the processed list of objects.
   * 
   * @throws PersistenceException when database operation fails.
   */
  @Override
  public Results remove(List<CourseCategory> objList) throws PersistenceException
  {
    return super.remove(CourseCategoryDeleteDbMap.MAP, objList);
  }
  
  /**
   * Saves (insert or update) the specified CourseCategory with a session id.
   * 
   * @param objToSave - CourseCategory object to save.
   * @param strSessionId - session id.
   * 
   * @throws PersistenceException when database operation fails.
   * @throws ValidationException when database operation fails.
   */
  @Override
  public void save(CourseCategory objToSave, String strSessionId) throws PersistenceException, ValidationException
  {
    // This overload neither resolves the batch uid nor applies a replacement uid, unlike
    // save(IAdminObject, String).
    super.save(CourseCategoryPersisterDbMap.MAP, objToSave, strSessionId);
  }
  
  /**
   * Inserts or updates the specified CourseCategory. A version of this
   * method is available with a session id.
   * 
   * @param objToSave - CourseCategory object to save.
   * 
   * @throws PersistenceException when database operation fails.
   * @throws ValidationException when database operation fails.
   */
  @Override
  public void save(CourseCategory objToSave) throws PersistenceException, ValidationException
  {
    // Order matters: the batch uid is resolved first so that validate and the query see it. The
    // replacement uid is applied only after the query succeeds.
    resolveBatchUid(objToSave);
    handleAttributeTokens(objToSave);
    objToSave.validate();
    AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(CourseCategoryPersisterDbMap.MAP, objToSave);
    super.runQuery(query, null);
    resolveReplacementBatchUid(objToSave);
  }
  
  /**
   * Inserts the specified CourseCategory. A version of this method is available
   * with a session id.
   * 
   * @param objToSave - CourseCategory object to save.
   * 
   * @throws ConstraintViolationException when database operation fails.
   * @throws ValidationException when database operation fails.
   */
  @Override
  public void insert(CourseCategory objToSave) throws PersistenceException,
      ConstraintViolationException, ValidationException {
    // Insert neither resolves the batch uid nor applies a replacement uid.
    objToSave.validate();
     AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(CourseCategoryInsertDbMap.MAP, objToSave);
     try {
       super.runQuery(query, null);
     } catch (PersistenceException exc) {
       super._checkForConstraintViolation(exc, CONSTRAINTS);
     }
  }
  
  /**
   * Updates the specified CourseCategory. A version of this method is available
   * with a session id.
   * 
   * @param objToSave - CourseCategory object to save.
   * 
   * @throws ValidationException when database operation fails.
   * @throws PersistenceException when database operation fails.
   * @throws KeyNotFoundException when database operation fails.
   */
  @Override
  public void update(CourseCategory objToSave) throws PersistenceException, KeyNotFoundException, ValidationException
  {
    resolveBatchUid(objToSave);
    objToSave.validate();
    AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(CourseCategoryPersisterDbMap.MAP, objToSave);
    super.runQuery(query, null);
    resolveReplacementBatchUid(objToSave);
  }
  
  private void resolveReplacementBatchUid(CourseCategory objToModify)
  {
    // The in-memory batch uid changes only when ReplacementBatchUid is dirty. Otherwise the object
    // is left as is.
    if(objToModify.getBbAttributes().getBbAttribute("ReplacementBatchUid").getIsDirty())
    {
      objToModify.setBatchUid(objToModify.getReplacementBatchUid());
    }
  }
  
  /**
   * Removes a CourseCategory record from the database. A version of this method is available
   * with a session id.
   * 
   * @param objToRemove - CourseCategory to remove
   * 
   * @throws PersistenceException when database operation fails.
   * @throws KeyNotFoundException when database operation fails.
   */
  @Override
  public void remove(CourseCategory objToRemove) throws KeyNotFoundException,
      PersistenceException {
    AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(CourseCategoryDeleteDbMap.MAP, objToRemove);
    super.runQuery(query, null);
  }
  
  /**
   * Change the batch uid for a CourseCategory.
   * 
   * @param objToSave - CourseCategory object to save
   * @param newKey - new batch uid for the CourseCategory.
   * 
   * @throws ConstraintViolationException when database operation fails.
   * @throws ValidationException when database operation fails.
   * @throws PersistenceException when database operation fails.
   * @throws KeyNotFoundException when database operation fails.
   */
  @Override
  public void changeKey(CourseCategory objToSave, String newKey)
      throws PersistenceException, ValidationException,
      ConstraintViolationException, KeyNotFoundException {
    // The new key travels as the replacement uid. The object's batch uid becomes newKey only if
    // the update runs without an exception.
    objToSave.setReplacementBatchUid(newKey);
    objToSave.validate();
    AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(CourseCategoryPersisterDbMap.MAP, objToSave);
    try {
      super.runQuery(query, null);
      resolveReplacementBatchUid(objToSave);
    } catch (PersistenceException e) {
      _checkForConstraintViolation(e, CONSTRAINTS);
    }
  }
  

  /**
   * Resolve the batch uid value. If the value has not been set
   * and the obj id is not empty. We will load the object to get the
   * batch uid.
   * 
   * @param objInput - input CourseCategory object to load.
   * 
   * @throws PersistenceException when database operation fails.
   */
  private void resolveBatchUid(CourseCategory objInput) throws PersistenceException 
  {
    
    // A load happens only when BatchUid is not dirty and the id is valid. In every other case the
    // object is left untouched.
    if(objInput.getBbAttributes().getBbAttribute("BatchUid").getIsDirty() == false
      &&
      _pm.isValidId(objInput.getId()))
    {
      CourseCategoryDbLoader loader = (CourseCategoryDbLoader)_pm.getLoader("CourseCategoryLoader");
      // The template carries only the id, so the lookup matches on the primary key.
      CourseCategory obj = new CourseCategory();
      obj.setId(objInput.getId());
      List<CourseCategory> list = loader.load(obj);
      CourseCategory existing = getSingleItem(list, obj);
      objInput.setBatchUid(existing.getBatchUid());
    }
  }

  /**
   * Resolve the batch uid value for a list of CourseCategory objects.
   * 
   * @param list - list of CourseCategory objects.
   * 
   * @throws PersistenceException when database operation fails.
   */
  private void resolveBatchUid(List<CourseCategory> list) throws PersistenceException
  {
    // Elements are resolved one at a time, and each element that needs a batch uid costs one load.
    Iterator<CourseCategory> iter = list.iterator();
    while(iter.hasNext())
    {
      CourseCategory obj = iter.next();
      resolveBatchUid(obj);
    }
  }
  

}

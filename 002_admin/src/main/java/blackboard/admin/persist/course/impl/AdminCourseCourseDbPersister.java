/*
 * Stores course-to-course links in the database, either one object at a time through procedure
 * queries or in bulk through snapshot sessions handled by the SnapshotDbPersister base. Before
 * most writes, resolveBatchUid fills in whichever half of the link identity is missing.
 * Single-object writes then validate, build a query over AdminCourseCourseDbMap, run it, and pass
 * any PersistenceException to the inherited constraint check. Removals use
 * AdminCourseCourseDeleteDbMap instead.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.persist.course.AdminCourseCoursePersister;
import blackboard.admin.persist.course.impl.mapping.AdminCourseCourseDbMap;
import blackboard.admin.persist.course.impl.mapping.AdminCourseCourseDeleteDbMap;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;

import java.util.Iterator;
import java.util.List;

public class AdminCourseCourseDbPersister extends SnapshotDbPersister<AdminCourseCourse> implements
    AdminCourseCoursePersister
{
  // Constraints
  String[] CONSTRAINTS = new String[] {"COURSE_COURSE_PK", "COURSE_COURSE_AK1"};

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#createSession(java.lang.String)
   */
  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    // The same "cc" string is passed when opening and when closing, so sessions made here match
    // closeSession below; the id produced by the base is returned.
    return super._createSession(dataSourceBatchUid, "cc");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#createSession(java.lang.String,
   * java.lang.String)
   */
  public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
  {
    super._createSession(dataSourceBatchUid, "cc", sessionId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#closeSession(java.lang.String)
   */
  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    super.closeSession(strSessionId, "cc");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#save(blackboard.admin.data.IAdminObject
   * , java.lang.String)
   */
  public void save(IAdminObject obj, String strSessionId) throws PersistenceException,
      KeyNotFoundException, ValidationException
  {
    // The cast throws ClassCastException for any other IAdminObject type; otherwise the call takes
    // the session save path below.
    save((AdminCourseCourse) obj, strSessionId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#save(java.util.List,
   * java.lang.String)
   */
  public Results save(List<AdminCourseCourse> objList, String strSessionId)
      throws PersistenceException
  {
    // Every element is resolved before the batch save starts, so a lookup failure on any element
    // aborts the call before the base save runs.
    resolveBatchUid(objList);
    return super.save(AdminCourseCourseDbMap.MAP, objList, strSessionId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#remove(java.util.List)
   */
  public Results remove(List<AdminCourseCourse> objList) throws PersistenceException
  {
    // Bulk removal uses the delete map and skips batch-uid resolution, so the objects are sent as
    // given.
    return super.remove(AdminCourseCourseDeleteDbMap.MAP, objList);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#save(blackboard.admin.data.course
   * .AdminCourseCourse)
   */
  public void save(AdminCourseCourse objToSave) throws PersistenceException,
      ConstraintViolationException, ValidationException
  {
    // based on object input, setup child-course and parent-course
    resolveBatchUid(objToSave);

    // handle tokens in attribtes
    handleAttributeTokens(objToSave);

    // validate first
    objToSave.validate();

    // Resolution and token handling run before validation, so validate sees the filled-in ids and
    // batch uids; the query is built only after validation passes.
    AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(AdminCourseCourseDbMap.MAP,
        objToSave);

    try
    {
      super.runQuery(query, null);
    }
    catch (PersistenceException exc)
    {
      // The failure is handed, with COURSE_COURSE_PK and COURSE_COURSE_AK1, to the inherited
      // constraint check.
      super._checkForConstraintViolation(exc, CONSTRAINTS);
    }
  }

  public void save(AdminCourseCourse objToSave, String strSessionId) throws PersistenceException,
      ValidationException
  {
    // based on object input, setup child-course and parent-course
    resolveBatchUid(objToSave);
    // The session path resolves identities but neither handles attribute tokens nor validates
    // before delegating to the base save.
    super.save(AdminCourseCourseDbMap.MAP, objToSave, strSessionId);
  }

  public void insert(AdminCourseCourse objToSave) throws PersistenceException,
      ConstraintViolationException, ValidationException
  {
    // validate first
    objToSave.validate();
    // Unlike save and update, insert runs no batch-uid resolution; the object is validated and
    // sent as given.
    AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(AdminCourseCourseDbMap.MAP,
        objToSave);
    try
    {
      super.runQuery(query, null);
    }
    catch (PersistenceException exc)
    {
      super._checkForConstraintViolation(exc, CONSTRAINTS);
    }
  }

  public void update(AdminCourseCourse objToSave) throws PersistenceException,
      ConstraintViolationException, KeyNotFoundException, ValidationException
  {
    // based on object input, setup child-course and parent-course
    resolveBatchUid(objToSave);

    // validate first
    objToSave.validate();
    // When the id is valid, resolution has already overwritten the parent, child and data-source
    // batch uids with the stored ones before validation.
    AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(AdminCourseCourseDbMap.MAP,
        objToSave);
    try
    {
      super.runQuery(query, null);
    }
    catch (PersistenceException exc)
    {
      super._checkForConstraintViolation(exc, CONSTRAINTS);
    }
  }

  public void remove(AdminCourseCourse objToRemove) throws KeyNotFoundException,
      PersistenceException
  {
    AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(
        AdminCourseCourseDeleteDbMap.MAP, objToRemove);
    // Removal skips validation and resolution and lets any PersistenceException propagate
    // unchanged.
    super.runQuery(query, null);
  }

  /**
   * Fills in the missing half of the link identity. For example, an object with no valid id but
   * parent batch uid P and child batch uid C gets the ids of the courses loaded for P and C. An
   * object with a valid id gets the batch uids and data source copied from the record loaded by
   * that id, replacing any values it held.
   */
  private void resolveBatchUid(AdminCourseCourse objInput) throws PersistenceException
  {
    // If the id is not set up we assume using the batch uid
    // If the id has value, we assume using the id
    if (!_pm.isValidId(objInput.getId()))
    {
      // parent and child course, get the course id one by one.
      CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
      // Both lookups run before either setter, so if loading the child fails, the parent id is
      // left unset as well.
      Course parentCourse = courseLoader.loadByBatchUid(objInput.getParentGroupBatchUid());
      Course childCourse = courseLoader.loadByBatchUid(objInput.getChildGroupBatchUid());

      objInput.setParentCourseId(parentCourse.getId());
      objInput.setChildCourseId(childCourse.getId());
      return;
    }
    else
    {
      AdminCourseCourseDbLoader loader = (AdminCourseCourseDbLoader) _pm
          .getLoader("AdminCourseCourseLoader");
      AdminCourseCourse courseCourse = loader.loadById(objInput.getId());

      // copy the batch uids from the stored record
      objInput.setParentGroupBatchUid(courseCourse.getParentGroupBatchUid());
      objInput.setChildGroupBatchUid(courseCourse.getChildGroupBatchUid());
      objInput.setDataSourceBatchUid(courseCourse.getDataSourceBatchUid());
    }

  }

  /**
   * Resolves the objects in place, in list order; an exception stops at the failing element, and
   * the earlier elements stay resolved.
   */
  private void resolveBatchUid(List<AdminCourseCourse> list) throws PersistenceException
  {
    Iterator<AdminCourseCourse> iter = list.iterator();

    while (iter.hasNext())
    {
      AdminCourseCourse obj = iter.next();
      resolveBatchUid(obj);
    }
  }

}

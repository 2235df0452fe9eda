/*
 * Implements the course-to-course persister by forwarding every operation to a server over SOAP
 * instead of using the database. Each method builds a ClientUtility request and runs
 * executeSoapCall. For saves, inserts and updates, the response goes to resolveInternalId together
 * with the object or list that was sent. Single-object writes call validate locally first, so
 * invalid objects never leave the client. A PersistenceException is run through the inherited
 * check helpers and then rethrown unchanged.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.persist.course.AdminCourseCoursePersister;
import blackboard.admin.persist.course.impl.soap.admincoursecourse.ClientUtility;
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

public class AdminCourseCourseRemotePersister extends AdminPersister implements
    AdminCourseCoursePersister
{
  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid);
    ServerResponse response = executeSoapCall(req);
    // The server's result is cast to String and returned as the new session id.
    return (String) response.getResults();
  }

  public void createSession(String dataSourceBatchUid, String sessionId)
      throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, sessionId);
    executeSoapCall(req);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#closeSession(java.lang.String)
   */
  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    req.closeSession(strSessionId);
    try
    {
      executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      // If the helper does not throw, the original exception is rethrown, so the caller always
      // sees a failure.
      checkForKeyNotFoundException(pe);
      throw pe;
    }

  }

  /**
   * Saves a AdminObject using a snapshot session. The session ID is required to specify which
   * session to use.
   * 
   * @param obj
   * @param strSessionId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws ValidationException
   */
  public void save(IAdminObject obj, String strSessionId) throws PersistenceException,
      KeyNotFoundException, ValidationException
  {
    try
    {
      // The cast happens inside the try, so a ClassCastException for a foreign type passes
      // straight through; only a PersistenceException is checked for a missing key.
      save((AdminCourseCourse) obj, strSessionId);
    }
    catch (PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }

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
    ClientUtility req = new ClientUtility();
    req.save(objList, strSessionId);
    ServerResponse response = executeSoapCall(req);
    // Unlike the database version, no batch-uid resolution runs on the client; the list and the
    // response go to resolveInternalId under the id-list key.
    return resolveInternalId(objList, response, "admincoursecourse.id.list");
  }

  public Results remove(List<AdminCourseCourse> objList) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.remove(objList);
    ServerResponse response = executeSoapCall(req);
    // Bulk removal results come back as a serialized string and are rebuilt into Results with
    // ObjectSerializer.
    return (Results) ObjectSerializer.deSerializeObject((String) response.getResults());
  }

  public void save(AdminCourseCourse objToSave) throws PersistenceException,
      ConstraintViolationException, ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave);
    // The response stays null only if the call throws, and the catch then rethrows, so
    // resolveInternalId never receives null.
    ServerResponse response = null;
    try
    {
      response = executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      // Constraint violations are checked here; if the helper returns, the original exception is
      // rethrown.
      checkForConstraintViolationException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.admin.persist.course.AdminCourseCoursePersister#save(blackboard.admin.data.course
   * .AdminCourseCourse, java.lang.String)
   */
  public void save(AdminCourseCourse objToSave, String strSessionId) throws PersistenceException,
      ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave, strSessionId);
    ServerResponse response = executeSoapCall(req);

    // Wrapping the single object in a one-element list lets the session save share the list form
    // of resolveInternalId, and its key, with the bulk save.
    List<AdminCourseCourse> bList = new ArrayList<AdminCourseCourse>();
    bList.add(objToSave);
    resolveInternalId(bList, response, "admincoursecourse.id.list");
  }

  public void insert(AdminCourseCourse objToSave) throws PersistenceException,
      ConstraintViolationException, ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.insert(objToSave);
    ServerResponse response = null;
    try
    {
      response = executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      checkForConstraintViolationException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
  }

  public void update(AdminCourseCourse objToSave) throws PersistenceException,
      ConstraintViolationException, KeyNotFoundException, ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.update(objToSave);
    ServerResponse response = null;
    try
    {
      response = executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      // Constraint violation is checked before a missing key; if the first helper throws, the
      // second never runs.
      checkForConstraintViolationException(pe);
      checkForKeyNotFoundException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
  }

  public void remove(AdminCourseCourse objToRemove) throws KeyNotFoundException,
      PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.remove(objToRemove);
    try
    {
      // Removal validates nothing locally and ignores the response; a missing-key failure is the
      // only case singled out.
      executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
}

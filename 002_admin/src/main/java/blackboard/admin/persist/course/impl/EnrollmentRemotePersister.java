/*
 * Writes enrollments through remote calls. Each method fills a ClientUtility request for one
 * operation, runs it through the inherited executeSoapCall, and maps the response or failure back
 * to the local contract. The session methods open or close a server-side session, and the
 * session-aware saves send that session id with every request. Single-object writes validate the
 * enrollment first and, after a successful call, pass the response to resolveInternalId. Failures
 * arrive as PersistenceException; they are handed to checkForKeyNotFoundException or
 * checkForConstraintViolationException before the original is rethrown.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.persist.course.EnrollmentPersister;
import blackboard.admin.persist.course.impl.soap.membership.ClientUtility;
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
 * EnrollmentPersister Implementation for use with the remote client library
 *
 */
public class EnrollmentRemotePersister extends AdminPersister implements EnrollmentPersister
{
  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#createSession(java.lang.String)
   */
  @Override
  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.createSession(dataSourceBatchUid, "EnrollmentPersister");
    ServerResponse response = executeSoapCall(req);
    // The server's result is taken to be the new session id as a String; any other type fails the
    // cast.
    return ((String) response.getResults());
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#createSession(java.lang.String, java.lang.String)
   */
  @Override
  public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // Here the caller supplies the session id, so the response is not read.
    req.createSession(dataSourceBatchUid, "EnrollmentPersister", sessionId);
    executeSoapCall(req);
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#closeSession(java.lang.String)
   */
  @Override
  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    ClientUtility req = new ClientUtility();
    req.closeSession(strSessionId, "EnrollmentPersister");

    try
    {
      executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      // The failure goes to checkForKeyNotFoundException first, which may throw the declared
      // KeyNotFoundException. Otherwise the original exception is rethrown unchanged.
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#save(blackboard.admin.data.IAdminObject, java.lang.String)
   */
  @Override
  public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException,
      ValidationException
  {
    try
    {
      // The argument is cast to Enrollment and passed to the session-aware save, which validates
      // it and resolves ids. An argument that is not an Enrollment throws ClassCastException
      // before any remote call.
      save((Enrollment) obj, strSessionId);
    }
    catch (PersistenceException pe)
    {
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#save(java.util.List, java.lang.String)
   */
  @Override
  public Results save(List<Enrollment> objList, String strSessionId) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.save(objList, strSessionId);

    ServerResponse response = executeSoapCall(req);
    // The same list that was sent goes to resolveInternalId together with the membership id list
    // key, and that call builds the returned Results.
    return resolveInternalId(objList, response, "membership.id.list");
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#remove(java.util.List)
   */
  @Override
  public Results remove(List<Enrollment> objList) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.remove(objList);

    ServerResponse response = executeSoapCall(req);
    Object obj = response.getResults();
    // Removal does no id resolution. The result string is a serialized Results object and is only
    // deserialized.
    return ((Results) ObjectSerializer.deSerializeObject((String) obj));
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#save(blackboard.admin.data.course.Enrollment)
   */
  @Override
  public void save(Enrollment objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
  {
    // Validation runs before the request is built, so an invalid enrollment throws
    // ValidationException without any remote call.
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave);

    // The response is declared outside the try so that it is still in scope for resolveInternalId
    // after the call succeeds.
    ServerResponse response = null;
    try
    {
      response = executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      // A constraint violation reported by the server can surface as the declared
      // ConstraintViolationException; any other failure is rethrown as it is.
      checkForConstraintViolationException(pe);
      throw pe;
    }
    // This is reached only after a successful call. The single-object overload of
    // resolveInternalId works on the enrollment itself.
    resolveInternalId(objToSave, response);
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#save(blackboard.admin.data.course.Enrollment, java.lang.String)
   */
  @Override
  public void save(Enrollment objToSave, String strSessionId) throws PersistenceException, ValidationException
  {
    objToSave.validate();
    ClientUtility req = new ClientUtility();
    req.save(objToSave, strSessionId);

    ServerResponse response = executeSoapCall(req);
    // The one enrollment is wrapped in a list so the list form of resolveInternalId can read the
    // session response with the same key as the batch save. The Results it returns are dropped.
    List<Enrollment> list = new ArrayList<Enrollment>();
    list.add(objToSave);

    resolveInternalId(list, response, "membership.id.list");
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#insert(blackboard.admin.data.course.Enrollment)
   */
  @Override
  public void insert(Enrollment objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
  {
    // This follows the same flow as the sessionless save, but the request is built with insert.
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
    // Ids are resolved only when the insert call did not throw.
    resolveInternalId(objToSave, response);
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#update(blackboard.admin.data.course.Enrollment)
   */
  @Override
  public void update(Enrollment objToSave) throws PersistenceException, ConstraintViolationException,
      KeyNotFoundException, ValidationException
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
      // An update can fail on a constraint or on a missing enrollment, so both checks run in this
      // order before the original is rethrown.
      checkForConstraintViolationException(pe);
      checkForKeyNotFoundException(pe);
      throw pe;
    }
    resolveInternalId(objToSave, response);
  }

  /**
   * @see blackboard.admin.persist.course.EnrollmentPersister#remove(blackboard.admin.data.course.Enrollment)
   */
  @Override
  public void remove(Enrollment objToRemove) throws KeyNotFoundException, PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.remove(objToRemove);

    try
    {
      executeSoapCall(req);
    }
    catch (PersistenceException pe)
    {
      // A missing enrollment can surface here as the declared KeyNotFoundException.
      checkForKeyNotFoundException(pe);
      throw pe;
    }
  }
}

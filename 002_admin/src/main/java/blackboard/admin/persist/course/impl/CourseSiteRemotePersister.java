/*
 * Sends CourseSite create, update, remove, clone and session requests to a remote admin SOAP
 * service. Each method builds a fresh ClientUtility request and passes it to executeSoapCall. It
 * then ignores the ServerResponse, casts its result, deserializes it into Results, or hands it to
 * resolveInternalId. Every method except clone begins with super.checkApiLicensing, and the
 * single-object saves, insert and update validate the CourseSite before any request is built.
 * Several methods pass a failing PersistenceException to checkForKeyNotFoundException or
 * checkForConstraintViolationException before rethrowing the original.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.impl.soap.admincourse.ClientUtility;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The system administrator uses the persister to handle the CRUD activities for
 * a CourseSite object.
 */
public class CourseSiteRemotePersister
        extends AdminPersister
        implements CourseSitePersister
{

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#createSession(String)
     */
    public String createSession(String dataSrcBatchUid)
            throws PersistenceException
    {
        // The license check runs before the request is built, so anything it throws stops the call
        // before the service is contacted.
        super.checkApiLicensing();
        ClientUtility req = new ClientUtility();
        // The same "CourseSitePersister" name is passed to createSession and closeSession; the new
        // session id comes back as the response's result, cast to String.
        req.createSession(dataSrcBatchUid, "CourseSitePersister");
        ServerResponse response = executeSoapCall(req);
        return (String) response.getResults();
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#createSession(String, String)
     */
    public void createSession(String dataSrcBatchUid, String sessionId)
            throws PersistenceException
    {
        super.checkApiLicensing();
        ClientUtility req = new ClientUtility();
        // Here the caller supplies the session id, so the response is sent but never read.
        req.createSession(dataSrcBatchUid, "CourseSitePersister",
                sessionId);
        executeSoapCall(req);
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#closeSession(String)
     */
    public void closeSession(String strSessionID)
            throws PersistenceException, KeyNotFoundException
    {
        super.checkApiLicensing();
        ClientUtility req = new ClientUtility();
        req.closeSession(strSessionID, "CourseSitePersister");
        try
        {
            executeSoapCall(req);
        }
        catch (PersistenceException pe)
        {
            // The helper sees the exception first and may throw a narrower one; if it returns, the
            // original PersistenceException is rethrown unchanged.
            checkForKeyNotFoundException(pe);
            throw pe;
        }
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#save(blackboard.admin.data.IAdminObject,
     *      String)
     */
    public void save(IAdminObject obj, String strSessionId)
            throws PersistenceException, KeyNotFoundException,
            ValidationException
    {
        super.checkApiLicensing();
        try
        {
            // Casts to CourseSite, so any other IAdminObject fails with ClassCastException; the
            // overload reached checks licensing again and validates.
            save((CourseSite) obj, strSessionId);
        }
        catch (PersistenceException pe)
        {
            checkForKeyNotFoundException(pe);
            throw pe;
        }
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#save(List,
     *      String)
     */
    public Results save(List<CourseSite> objList, String strSessionId)
            throws PersistenceException
    {
        super.checkApiLicensing();
        ClientUtility req = new ClientUtility();
        // The whole list goes out in one request, and resolveInternalId builds the returned
        // Results from the response using the "admincourse.id.list" key.
        req.save(objList, strSessionId);
        ServerResponse response = executeSoapCall(req);
        return resolveInternalId(objList, response, "admincourse.id.list");
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#remove(java.util.List)
     */
    public Results remove(List<CourseSite> objList)
            throws PersistenceException
    {
        super.checkApiLicensing();
        ClientUtility req = new ClientUtility();
        req.remove(objList);
        ServerResponse response = executeSoapCall(req);
        // The service returns Results as a serialized String, which ObjectSerializer turns back
        // into an object before the cast.
        return (Results) ObjectSerializer.deSerializeObject((String) response
                .getResults());

    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#remove(java.util.List,
     *      boolean)
     */
    public Results remove(List<CourseSite> objList, boolean removeContent)
            throws PersistenceException
    {
        // Whatever removeContent is, only the plain list removal runs; the localized warning from
        // the "snapshot" bundle is logged on every call.
        String warningMesssage = BundleManagerFactory.getInstance().getBundle(
                "snapshot").getString(
                "snapshot.soap.delete.coursefiles.notsupported");
        LogServiceFactory.getInstance().logWarning(warningMesssage);
        return remove(objList);
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#save(blackboard.admin.data.course.CourseSite)
     */
    public void save(CourseSite course_obj)
            throws PersistenceException, ConstraintViolationException,
            ValidationException
    {
        super.checkApiLicensing();
        // Validation comes before the request is built, so an invalid CourseSite throws
        // ValidationException without any SOAP call.
        course_obj.validate();
        ClientUtility req = new ClientUtility();
        req.save(course_obj);
        // Set to null only for definite assignment; the catch always rethrows, so
        // resolveInternalId below is reached only with a real response.
        ServerResponse response = null;
        try
        {
            response = executeSoapCall(req);
        }
        catch (PersistenceException pe)
        {
            // Gives the helper the chance to report a constraint failure as
            // ConstraintViolationException; if it returns, the original is rethrown.
            checkForConstraintViolationException(pe);
            throw pe;
        }
        resolveInternalId(course_obj, response);
    }

    /**
     * Session-bound save of one object: wrapping it in a one-element list lets the same
     * resolveInternalId path as the batch save read the response. Unlike save(CourseSite), a
     * PersistenceException is not mapped to a narrower type here.
     */
    public void save(CourseSite course_obj, String strSessionId)
            throws PersistenceException, ValidationException
    {
        super.checkApiLicensing();
        course_obj.validate();
        ClientUtility req = new ClientUtility();
        req.save(course_obj, strSessionId);
        ServerResponse response = executeSoapCall(req);
        List<CourseSite> bList = new ArrayList<CourseSite>();
        bList.add(course_obj);
        resolveInternalId(bList, response, "admincourse.id.list");
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#insert(blackboard.admin.data.course.CourseSite)
     */
    public void insert(CourseSite objToSave)
            throws PersistenceException, ConstraintViolationException,
            ValidationException
    {
        super.checkApiLicensing();
        // As in save, an invalid object is rejected before any request exists.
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

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#update(blackboard.admin.data.course.CourseSite)
     */
    public void update(CourseSite objToSave)
            throws PersistenceException, KeyNotFoundException,
            ValidationException
    {
        super.checkApiLicensing();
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
            // Only the key-not-found mapping applies here, matching the exceptions update
            // declares.
            checkForKeyNotFoundException(pe);
            throw pe;
        }
        resolveInternalId(objToSave, response);
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#remove(blackboard.admin.data.course.CourseSite)
     */
    public void remove(CourseSite objToRemove)
            throws KeyNotFoundException, PersistenceException
    {
        super.checkApiLicensing();
        ClientUtility req = new ClientUtility();
        req.remove(objToRemove);
        try
        {
            executeSoapCall(req);
        }
        catch (PersistenceException pe)
        {
            // Same mapping as update; nothing is read from a successful response.
            checkForKeyNotFoundException(pe);
            throw pe;
        }

    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#changeKey(blackboard.admin.data.course.CourseSite,
     *      String)
     */
    public void changeKey(CourseSite objToSave, String newKey)
            throws PersistenceException, ValidationException,
            KeyNotFoundException
    {
        super.checkApiLicensing();
        // The new key is stored on the object as its replacement batch uid and sent through
        // update, which checks licensing, validates and maps errors again; the object keeps the
        // new value afterwards.
        objToSave.setReplacementBatchUid(newKey);
        update(objToSave);
    }

    /**
     * @see blackboard.admin.persist.course.CourseSitePersister#clone(java.lang.String,
     *      java.lang.String, blackboard.admin.persist.course.CloneConfig)
     */
    public void clone(String srcCrsBatchUid, String tgtCrsBatchUid,
            CloneConfig cfg)
            throws PersistenceException, KeyNotFoundException,
            ConstraintViolationException
    {
        ClientUtility req = new ClientUtility();
        req.clone(srcCrsBatchUid, tgtCrsBatchUid, cfg);
        try
        {
            executeSoapCall(req);
        }
        catch (PersistenceException pe)
        {
            // Checked in this order, constraint violation first and then missing key; if neither
            // helper throws, the original exception is rethrown.
            checkForConstraintViolationException(pe);
            checkForKeyNotFoundException(pe);
            throw pe;
        }
    }

}

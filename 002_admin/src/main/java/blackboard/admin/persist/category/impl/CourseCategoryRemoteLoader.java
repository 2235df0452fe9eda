package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.persist.category.CourseCategoryLoader;
import blackboard.admin.persist.category.impl.soap.admincategory.ClientUtility;
import blackboard.admin.persist.category.impl.soap.admincategory.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

/**
 * Loads Course Category objects by sending each request as a SOAP call and unmarshalling the
 * string result, rather than querying the database directly.
 */
public class CourseCategoryRemoteLoader extends AdminLoader implements CourseCategoryLoader
{
    /**
     * Loader that is used to load Course Category object by the unique batchUid.
     * 
     * @param batchUid
     *            batchUid of Course Category object to be loaded.
     * @return the first Course Category returned by the remote call
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    @Override
    public CourseCategory load(String batchUid) throws KeyNotFoundException, PersistenceException
    {
        ClientUtility req = new ClientUtility();
        req.load(batchUid, "CourseCategoryLoader");

        ServerResponse response = executeSoapCall(req);

        // The response results are expected to be a marshalled string; the cast fails with a
        // ClassCastException if the server returns anything else.
        List<CourseCategory> bList = (List<CourseCategory>) ServerUtility.unMarshallObjects((String) response.getResults());
        // Only the first element is returned, so an empty result list makes this throw
        // IndexOutOfBoundsException instead of KeyNotFoundException.
        return bList.get(0);
    }

    /**
     * Loads a Course Category objects that match the non-null attributes.
     * 
     * @param template
     *            for course category objects
     * @return list of Course Categories matching the attributes in the template.
     * @throws PersistenceException
     */
    @Override
    public BbList<CourseCategory> load(CourseCategory template) throws PersistenceException
    {
        ClientUtility req = new ClientUtility();
        req.load(template);

        ServerResponse response = executeSoapCall(req);

        // The unmarshalled result is cast straight to BbList, so the server must return that list
        // type for this cast to succeed.
        return (BbList<CourseCategory>) ServerUtility.unMarshallObjects((String) response.getResults());
    }
}

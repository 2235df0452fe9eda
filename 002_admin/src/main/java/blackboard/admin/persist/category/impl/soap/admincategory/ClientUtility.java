package blackboard.admin.persist.category.impl.soap.admincategory;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.AdminCategory;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.persist.category.CourseCategoryXmlPersister;
import blackboard.admin.persist.category.OrganizationCategoryXmlPersister;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.util.ObjectSerializer;
import blackboard.xml.XmlUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A set of operations to save, update and remove AdminCategory objects. <br>
 *
 */
public class ClientUtility implements IClientUtility
{
    /**
     * Namespace of the server class that the prepared requests are addressed to.
     */
    private static final String SOAP_URN = "CategoryServerUtility";
    /**
     * Each method constant must equal the name of a static method in ServerUtility. The argument
     * count selects the overload: one argument for save(String), three for save(String, String,
     * String).
     */
    private static final String SAVE = "save";
    private static final String INSERT = "insert";
    private static final String UPDATE = "update";
    private static final String REMOVE = "remove";
    private static final String REMOVE_LIST = "removeList";
    private static final String CREATE_SESSION = "createSession";
    private static final String CLOSE_SESSION = "closeSession";
    private static final String LOAD = "load";
    private static final String LOAD_BY_TEMPLATE = "loadByTemplate";

    public String getObjectNameSpace()
    {
        return SOAP_URN;
    }

    /**
     * Holds only the arguments of the request prepared last, because every request method clears
     * it first. Use one instance per call.
     */
    private final Vector<String> _vArgs = new Vector<String>();
    private String _sMethod;

    public String getMethodName()
    {
        return _sMethod;
    }

    /*
    The next method returns the arguments passed to the
    method we are invoking.
     */
    public Vector<String> getArguments()
    {
        // Returns the live vector rather than a copy, so changes made by the caller alter the
        // pending request.
        return _vArgs;
    }

    /**
     *  Start a database session. Please close the session by calling closeSession to finish the persistence operations. <br>
     *
     *  @param dataSourceBatchUid the batch uid of the data source to which the persistence operations are to be performed. <br>
     *  @param persisterType the type of persister to be used <br>
     */
    public void createSession(String dataSourceBatchUid, String persisterType)
    {
        _sMethod = CREATE_SESSION;
        // Clearing first stops arguments from an earlier request on this instance from leaking
        // into this one.
        _vArgs.removeAllElements();
        _vArgs.add(dataSourceBatchUid);
        _vArgs.add(persisterType);
    }

    /**
     *  Use the session identified by a given sessionID. <br>
     *
     *  @param dataSourceBatchUid the data source for which the session is created <br>
     *  @param persisterType the type of persister to be used <br>
     *  @param session the id of the session which should be used by this Persister. <br>
     */
    public void createSession(String dataSourceBatchUid, String persisterType, String session)
    {
        _sMethod = CREATE_SESSION;
        _vArgs.removeAllElements();
        _vArgs.add(dataSourceBatchUid);
        _vArgs.add(persisterType);
        _vArgs.add(session);
    }

    /**
     * Close a database session. All open resources related to it are closed.
     *
     * @param strSessionId the sessionId to be closed.
     * @param persisterType the type of persister to be used
     */
    public void closeSession(String strSessionId, String persisterType)
    {
        _sMethod = CLOSE_SESSION;
        _vArgs.removeAllElements();
        _vArgs.add(strSessionId);
        _vArgs.add(persisterType);
    }

    /**
     * Loads a OrganizationCategory or CourseCategory from the specified data source
     *
     * @param batchUid the batch uid of the OrganizationCategory or CourseCategory to load
     * @param loaderType the type of loader
     */
    public void load(String batchUid, String loaderType)
    {
        _sMethod = LOAD;
        _vArgs.removeAllElements();
        _vArgs.add(batchUid);
        _vArgs.add(loaderType);
    }

    /**
     * Load an OrganizationCategory or CourseCategory using the specified template
     *
     * @param template the template OrganizationCategory or CourseCategory object
     *
     * @throws PersistenceException
     */
    public void load(AdminCategory template) throws PersistenceException
    {
        _sMethod = LOAD_BY_TEMPLATE;
        _vArgs.removeAllElements();
        _vArgs.add(convertToString(template));
    }

    /**
     * Save the given object in the given database session.
     *
     * @param obj the object to be saved
     * @param strSessionId save object in this session.
     *
     * @throws PersistenceException thrown if the object cannot be saved.
     */
    public void save(IAdminObject obj, String strSessionId) throws PersistenceException
    {
        _sMethod = SAVE;
        _vArgs.removeAllElements();
        // Only AdminCategory instances are accepted; any other IAdminObject fails with
        // ClassCastException.
        _vArgs.add(convertToString((AdminCategory) obj));
        _vArgs.add(strSessionId);
        // The third argument is the serialized Authority settings. The server casts the
        // deserialized value to Properties and hands it to RuntimeAuthority.
        _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
    }

    /**
     * Save the given list of objects in the given database session.
     *
     * @param objList the list of objects to be saved. All objects in the list must be of the same type.
     * @param strSessionId save objects in this session.
     *
     * @throws PersistenceException thrown if the object cannot be saved.
     */
    public void save(List<? extends AdminCategory> objList, String strSessionId) throws PersistenceException
    {
        _sMethod = SAVE;
        _vArgs.removeAllElements();
        // An empty list is sent as "<enterprise></enterprise>".
        _vArgs.add(convertToString(objList));
        _vArgs.add(strSessionId);

        _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
    }

    /**
     * Remove the given list of objects.
     *
     * @param objList the list of objects to be removed. All objects in the list must be of the same type.
     *
     * @throws PersistenceException thrown if the objects cannot be removed.
     */
    public void remove(List<? extends AdminCategory> objList) throws PersistenceException
    {
        // Routed to ServerUtility.removeList, which returns serialized Results; the single-object
        // REMOVE returns nothing.
        _sMethod = REMOVE_LIST;
        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objList));
    }

    /**
     * Save the given object in the current database session.
     *
     * @param objToSave the object to be saved
     *
     * @throws PersistenceException thrown if the object cannot be saved. 
     */
    public void save(AdminCategory objToSave) throws PersistenceException
    {
        _sMethod = SAVE;
        _vArgs.removeAllElements();
        // With only one argument, the server's save(String) is used; it returns serialized
        // external ids instead of Results.
        _vArgs.add(convertToString(objToSave));
    }

    /**
     * Save the given object in the given database session.
     *
     * @param objToSave the object to be saved
     * @param strSessionId save object in this session.
     *
     * @throws PersistenceException thrown if the object cannot be saved.
     */
    public void save(AdminCategory objToSave, String strSessionId) throws PersistenceException
    {
        _sMethod = SAVE;
        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objToSave));
        _vArgs.add(strSessionId);
        _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
    }

    /**
     * Create a copy of the given object in the database and set the newly created
     * object's internal ID in the given object passed in.
     *
     * @param objToSave the object to create in the database
     *
     * @throws PersistenceException thrown if the object cannot be persisted. 
     */
    public void insert(AdminCategory objToSave) throws PersistenceException
    {
        _sMethod = INSERT;
        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objToSave));
    }

    /**
     * Update the given object in the current database session.
     *
     * @param objToSave the object to update
     * @throws PersistenceException thrown if the object cannot be updated.
     */
    public void update(AdminCategory objToSave) throws PersistenceException
    {
        _sMethod = UPDATE;
        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objToSave));
    }

    /**
     * Remove the given object from the current database session.
     *
     * @param objToRemove the object to delete from the system.
     *
     * @throws PersistenceException thrown if the object cannot be removed
     */
    public void remove(AdminCategory objToRemove) throws PersistenceException
    {
        _sMethod = REMOVE;
        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objToRemove));
    }



    /**
     * Convert one object to string.
     *
     * @param obj The object to turn into a string.
     *
     * @return The converted object.
     *
     * @throws PersistenceException thrown if not able to convert the object to a string.
     */
    protected static String convertToString(AdminCategory obj) throws PersistenceException
    {
        // The XML persister is chosen from the runtime type. Anything that is not an
        // OrganizationCategory is cast to CourseCategory, so any other subclass fails with
        // ClassCastException.
        Persister persister = null;
        Document doc = null;
        try
        {
            doc = XmlUtil.buildDocument();
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }

        Element element = null;
        if (obj instanceof OrganizationCategory)
        {
            persister = OrganizationCategoryXmlPersister.Default.getInstance();
            element = ((OrganizationCategoryXmlPersister) persister).persist((OrganizationCategory) obj, doc);
        }
        else
        {
            persister = CourseCategoryXmlPersister.Default.getInstance();
            element = ((CourseCategoryXmlPersister) persister).persist((CourseCategory) obj, doc);
        }

        // The persisted element becomes the root of the fresh document built for this call.
        doc.appendChild(element);
        String tmp = null;

        try
        {
            // Encoded as UTF-8. Build failures and encoding failures alike are wrapped in
            // PersistenceException.
            tmp = XmlUtil.createEncodedStringFromDoc(doc, false, "UTF-8");
        }
        catch (IOException io)
        {
            throw new PersistenceException(io);
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
        return tmp;
    }

    /**
     * Convert a list of objects into string format.
     *
     * @param list The list to process the objects of.
     *
     * @return The string for the objects.
     */
    protected static String convertToString(List<? extends AdminCategory> list) throws PersistenceException
    {
        StringBuilder sb = new StringBuilder();

        // The unchecked cast works through erasure because elements are only read, never added.
        Iterator<AdminCategory> iter = (Iterator<AdminCategory>) list.iterator();
        // The single enterprise root lets the server unmarshal the batch as one document. For
        // example, two categories give "<enterprise>" + xml1 + xml2 + "</enterprise>".
        sb.append("<enterprise>");
        while (iter.hasNext())
        {
            sb.append(convertToString(iter.next()));
        }
        sb.append("</enterprise>");
        return sb.toString();
    }
}

/*
 * Builds SOAP calls for persisting course and organization category memberships. Each operation
 * method sets `_sMethod` to a server method name and refills `_vArgs` with string arguments.
 * `getObjectNameSpace`, `getMethodName` and `getArguments` then expose the namespace, name and
 * arguments. `convertToString` turns membership objects into XML strings, and turns lists into one
 * string wrapped in an enterprise element. One instance holds one pending call, so the name and
 * arguments must be read before the next operation method overwrites them.
 */
package blackboard.admin.persist.category.impl.soap.categorymembership;

import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.persist.category.CourseCategoryMembershipXmlPersister;
import blackboard.admin.persist.category.OrganizationCategoryMembershipXmlPersister;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.data.BbObject;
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

public class ClientUtility implements IClientUtility {

    /**
     * Namespace returned by `getObjectNameSpace`. It is the same for every operation this class
     * builds.
     */
    private static final String SOAP_URN = "CategoryMembershipServerUtility";

    private static final String SAVE = "save";

    private static final String INSERT = "insert";

    private static final String UPDATE = "update";

    private static final String REMOVE = "remove";

    private static final String REMOVE_LIST = "removeList";

    private static final String CREATE_SESSION = "createSession";

    private static final String CLOSE_SESSION = "closeSession";

    private static final String LOAD = "load";

    private static final String LOAD_BY_TEMPLATE = "loadByTemplate";

    /**
     * Stays null until the first operation method runs, so `getMethodName` returns null on a fresh
     * instance.
     */
    private String _sMethod;

    /**
     * `getArguments` returns this same Vector rather than a copy, so a later operation call also
     * changes the arguments an earlier caller is holding. Each Vector call is synchronized, but
     * the clear-then-add sequence in the operation methods is not atomic.
     */
    private final Vector<String> _vArgs = new Vector<String>();

    //-------------------------------------------------------------------------
    // IClientUtility 
    //-------------------------------------------------------------------------
    /**
     * Method getObjectNameSpace
     * 
     * @return String
     */
    public String getObjectNameSpace() {
        return SOAP_URN;
    }

    /**
     * Get the method to invoke on the SOAP server.
     * 
     * @return String
     */
    public String getMethodName() {
        return _sMethod;
    }

    /**
     * Get any arguments required for method invocation.
     * 
     * @return Vector the arguments of the method
     */
    public Vector<String> getArguments() {
        return _vArgs;
    }

    /**
     *  Used to Create a session to batch operations
     */
    //-------------------------------------------------------------------------
    // Methods 
    //-------------------------------------------------------------------------
    public void createSession(String dataSourceBatchUid, String persisterType) {

        _sMethod = CREATE_SESSION;

        // Clearing first keeps arguments from the previous operation out of this call; the server
        // sees arguments by position.
        _vArgs.removeAllElements();

        _vArgs.add(dataSourceBatchUid);
        _vArgs.add(persisterType);

    }

    /**
     *  Used to Create a session to batch operations
     */
    public void createSession(String dataSourceBatchUid, String persisterType, String session) {

        _sMethod = CREATE_SESSION;

        _vArgs.removeAllElements();

        _vArgs.add(dataSourceBatchUid);
        _vArgs.add(persisterType);
        // Same as the two-argument overload, plus the given session string as a third argument.
        _vArgs.add(session);
    }

    /**
     *  Used to Close a session to batch operations
     */
    public void closeSession(String strSessionId, String persisterType) {

        _sMethod = CLOSE_SESSION;

        _vArgs.removeAllElements();

        _vArgs.add(strSessionId);
        _vArgs.add(persisterType);

    }

    /**
     * Used to Load an object
     */
    public void load(String crsBatchUid, String categoryBatchUid, String loaderType) {

        _sMethod = LOAD;

        _vArgs.removeAllElements();

        _vArgs.add(crsBatchUid);
        _vArgs.add(categoryBatchUid);
        _vArgs.add(loaderType);

    }

    /**
     * Used to Load category memberships by template
     * 
     * @throws PersistenceException
     */

    public void load(BbObject template) throws PersistenceException {

        _sMethod = LOAD_BY_TEMPLATE;

        _vArgs.removeAllElements();

        // The template goes through `convertToString(BbObject)`, so it must be a course or
        // organization category membership. Any other type fails the course cast with a
        // ClassCastException.
        _vArgs.add(convertToString(template));
    }

    /**
     * Used to Save a list of category memberships
     * 
     * @throws PersistenceException
     */

    public void save(List<?> objList, String strSessionId) throws PersistenceException {

        _sMethod = SAVE;

        _vArgs.removeAllElements();
        // The whole list becomes a single argument. The argument order is the enterprise XML, then
        // the session id, then the serialized Authority settings.
        _vArgs.add(convertToString(objList));
        _vArgs.add(strSessionId);

        // Adds the current Authority settings as a serialized string, as the third argument.
        _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));

    }

    /**
     * Used to Remove a list of category memberships
     * 
     * @throws PersistenceException
     */

    public void remove(List<?> objList) throws PersistenceException {

        _sMethod = REMOVE_LIST;

        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objList));
    }

    /**
     * Saves an object
     * 
     * @throws PersistenceException
     */

    public void save(BbObject objToSave) throws PersistenceException {
        _sMethod = SAVE;

        _vArgs.removeAllElements();
        // Unlike the session overload, this sends only the XML, with no session id or settings.
        _vArgs.add(convertToString(objToSave));
    }

    /**
     * Saves an object
     * 
     * @throws PersistenceException
     */

    public void save(BbObject objToSave, String strSessionId) throws PersistenceException {
        _sMethod = SAVE;

        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objToSave));
        _vArgs.add(strSessionId);

        _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
    }

    /**
     * Inserts an object
     * 
     * @throws PersistenceException
     */

    public void insert(BbObject objToSave) throws PersistenceException {
        _sMethod = INSERT;

        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objToSave));
    }

    /**
     * Updates an object
     * 
     * @throws PersistenceException
     */

    public void update(BbObject objToSave) throws PersistenceException {
        _sMethod = UPDATE;

        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objToSave));
    }

    /**
     * Removes an object
     * 
     * @throws PersistenceException
     */

    public void remove(BbObject objToRemove) throws PersistenceException {
        _sMethod = REMOVE;

        _vArgs.removeAllElements();
        _vArgs.add(convertToString(objToRemove));
    }

    /**
     * Converts a category membership to string. It will convert the persisted object into
     * the XML string.
     *
     * @param obj The persisted object.
     * @return The XML string.
     * @throws PersistenceException thrown based on Exceptions
     */
    protected static String convertToString(BbObject obj) throws PersistenceException {
        Persister persister = null;
        Document doc;
        try {
            doc = XmlUtil.buildDocument();
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        Element element = null;

        // Organization memberships get the organization XML persister. Every other object is cast
        // to `CourseCategoryMembership`, so an unrelated type throws ClassCastException here.
        if (obj instanceof OrganizationCategoryMembership) {
            persister = OrganizationCategoryMembershipXmlPersister.Default.getInstance();
            element = ((OrganizationCategoryMembershipXmlPersister) persister).persist(
                    (OrganizationCategoryMembership) obj, doc);
        } else {
            persister = CourseCategoryMembershipXmlPersister.Default.getInstance();
            element = ((CourseCategoryMembershipXmlPersister) persister).persist((CourseCategoryMembership) obj, doc);
        }

        // The persisted element becomes the root of a new document built for this call. Each
        // conversion therefore yields one self-contained XML string.
        doc.appendChild(element);

        String tmp = null;
        try {
            // The document is encoded to a string using UTF-8.
            tmp = XmlUtil.createEncodedStringFromDoc(doc, false, "UTF-8");

            return tmp;

        } catch (IOException io) {
            throw new PersistenceException(io);
        } catch (Exception e) {
            // Any other failure during encoding is wrapped the same way, so callers only ever see
            // `PersistenceException` from the conversion.
            throw new PersistenceException(e);
        }
    }

    /**
     * Concatenates the per-object XML strings inside one enterprise element. For example, two
     * memberships give "<enterprise>" + xml1 + xml2 + "</enterprise>", and an empty list gives
     * "<enterprise></enterprise>". Element order follows the list's iterator.
     */
    protected static String convertToString(List<?> list) throws PersistenceException {
        StringBuilder sb = new StringBuilder();

        Iterator<?> iter = list.iterator();

        sb.append("<enterprise>");
        while (iter.hasNext()) {
            // Each element is cast to `BbObject`, so a list holding anything else throws
            // ClassCastException. The first element that fails to convert stops the whole list
            // with its `PersistenceException`.
            sb.append(convertToString((BbObject) iter.next()));
        }

        sb.append("</enterprise>");

        return sb.toString();
    }
}

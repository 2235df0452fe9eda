/*
 * Parses serialized category-membership text into objects and passes them to organization or
 * course membership persisters and loaders, returning the outcome as serialized text. Every bulk
 * operation parses its input with unMarshallObjects and checks only the first parsed object to
 * choose the organization or the course branch. It then casts each element to that branch's type.
 * Results are serialized lists of external id strings, a serialized Results object, or loader
 * output converted by ClientUtility. The session-based save takes a session id that createSession
 * returns, and closeSession ends that session; each of these looks up its persister by a type name
 * the caller supplies.
 */
package blackboard.admin.persist.category.impl.soap.categorymembership;

import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.persist.category.CourseCategoryMembershipLoader;
import blackboard.admin.persist.category.CourseCategoryMembershipPersister;
import blackboard.admin.persist.category.OrganizationCategoryMembershipLoader;
import blackboard.admin.persist.category.OrganizationCategoryMembershipPersister;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.category.BbCategoryMembership;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ObjectSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ServerUtility implements IServerUtility {

    /**
     * Attribute key under which the session-based save attaches the list of external id strings to
     * the returned RemoteResults.
     */
    public static final String ID_LIST = "categorymembership.id.list";

    /**
     * Inserts an Object
     *
     * @param obj
     * @return
     * @throws PersistenceException
     * @throws ValidationException 
     * @throws ConstraintViolationException 
     */
    public static String insert(String obj) throws PersistenceException, ConstraintViolationException,
            ValidationException {

        // Parsing failures of any kind arrive here as PersistenceException, because
        // unMarshallObjects wraps every exception.
        List<? extends BbCategoryMembership> list = unMarshallObjects(obj);

        // An empty parse yields an empty string, not a serialized empty list, so callers must
        // handle both shapes.
        if (list.isEmpty()) {
            return "";
        }

        ArrayList<String> aList = new ArrayList<String>(list.size());

        BbObject pObj = (BbObject) list.get(0);

        // The first element alone picks the persister for the whole list. In a mixed list, the
        // cast in the loop throws ClassCastException at the first element of the other type, after
        // every earlier element has already been inserted.
        if (pObj instanceof OrganizationCategoryMembership) {

            OrganizationCategoryMembershipPersister p = (OrganizationCategoryMembershipPersister) getPersister("OrganizationCategoryMembershipPersister");

            Iterator<?> iter = list.iterator();

            while (iter.hasNext()) {
                OrganizationCategoryMembership tmp = (OrganizationCategoryMembership) iter.next();

                p.insert(tmp);
                // The id is read after insert returns, so it reflects the object's state once the
                // persister has run. Ids keep input order: two memberships in give a two-string
                // list out.
                aList.add(tmp.getId().toExternalString());
            }
        } else {

            CourseCategoryMembershipPersister p = (CourseCategoryMembershipPersister) getPersister("CourseCategoryMembershipPersister");

            Iterator<?> iter = list.iterator();

            while (iter.hasNext()) {
                CourseCategoryMembership tmp = (CourseCategoryMembership) iter.next();

                p.insert(tmp);
                aList.add(tmp.getId().toExternalString());

            }
        }

        // Callers receive the serialized ArrayList of id strings, one per input object.
        return ObjectSerializer.serializeObject(aList);
    }

    /**
     * Updates an Object
     *
     * @param obj
     * @return
     * @throws PersistenceException
     * @throws ValidationException 
     */
    public static String update(String obj) throws PersistenceException, ValidationException {

        // Same flow as insert, but each object goes through the persister's update instead.
        List<? extends BbCategoryMembership> list = unMarshallObjects(obj);

        if (list.isEmpty()) {
            return "";
        }

        ArrayList<String> aList = new ArrayList<String>(list.size());

        BbObject pObj = (BbObject) list.get(0);

        // As in insert, the first element's type decides the branch for every element.
        if (pObj instanceof OrganizationCategoryMembership) {

            OrganizationCategoryMembershipPersister p = (OrganizationCategoryMembershipPersister) getPersister("OrganizationCategoryMembershipPersister");

            Iterator<?> iter = list.iterator();

            while (iter.hasNext()) {
                OrganizationCategoryMembership tmp = (OrganizationCategoryMembership) iter.next();

                p.update(tmp);
                // Ids are collected in input order, one per updated object.
                aList.add(tmp.getId().toExternalString());
            }
        } else {

            CourseCategoryMembershipPersister p = (CourseCategoryMembershipPersister) getPersister("CourseCategoryMembershipPersister");

            Iterator<?> iter = list.iterator();

            while (iter.hasNext()) {
                CourseCategoryMembership tmp = (CourseCategoryMembership) iter.next();

                p.update(tmp);
                aList.add(tmp.getId().toExternalString());

            }
        }

        return ObjectSerializer.serializeObject(aList);
    }

    /**
     * Saves an Object
     *
     * @param obj
     * @return
     * @throws PersistenceException
     * @throws ValidationException 
     */
    public static String save(String obj) throws PersistenceException, ValidationException {

        // Same flow as insert and update, calling the persister's save for each object in turn.
        List<? extends BbCategoryMembership> list = unMarshallObjects(obj);

        if (list.isEmpty()) {
            return "";
        }

        BbObject pObj = (BbObject) list.get(0);

        ArrayList<String> aList = new ArrayList<String>(list.size());

        if (pObj instanceof OrganizationCategoryMembership) {
            OrganizationCategoryMembershipPersister p = (OrganizationCategoryMembershipPersister) getPersister("OrganizationCategoryMembershipPersister");

            Iterator<?> iter = list.iterator();

            while (iter.hasNext()) {
                OrganizationCategoryMembership tmp = (OrganizationCategoryMembership) iter.next();
                // Each save is a separate persister call, so a failure partway leaves earlier
                // objects already passed to save.
                p.save(tmp);
                aList.add(tmp.getId().toExternalString());
            }
        } else {

            CourseCategoryMembershipPersister p = (CourseCategoryMembershipPersister) getPersister("CourseCategoryMembershipPersister");

            Iterator<?> iter = list.iterator();

            while (iter.hasNext()) {
                CourseCategoryMembership tmp = (CourseCategoryMembership) iter.next();
                p.save(tmp);
                aList.add(tmp.getId().toExternalString());
            }
        }

        return ObjectSerializer.serializeObject(aList);
    }

    /**
     * Saves an Object within a session
     *
     * @throws PersistenceException
     */
    public static String save(String obj, String session, String strProps) throws PersistenceException {
        // Properties arrive serialized and are restored with the PROPERTIES_FILTER, then passed to
        // the parser instead of the null that the one-argument unMarshallObjects uses.
        Properties props = (Properties) ObjectSerializer.deSerializeObject(strProps, ObjectSerializer.PROPERTIES_FILTER);

        List<?> list = unMarshallObjects(props, obj);

        // Unlike the other operations this has no empty check, so an empty parse throws
        // IndexOutOfBoundsException here.
        BbCategoryMembership pObj = (BbCategoryMembership) list.get(0);

        Results results = null;
        if (pObj instanceof OrganizationCategoryMembership) {
            OrganizationCategoryMembershipPersister p = (OrganizationCategoryMembershipPersister) getPersister("OrganizationCategoryMembershipPersister");

            // The whole list goes to the persister in one call together with the session id, and
            // the persister returns a Results object instead of a per-object loop.
            results = p.save((List<OrganizationCategoryMembership>) list, session);
        } else {

            CourseCategoryMembershipPersister p = (CourseCategoryMembershipPersister) getPersister("CourseCategoryMembershipPersister");
            results = p.save((List<CourseCategoryMembership>) list, session);
        }

        // Ids are read only after the batch save returns, so they reflect the objects' state after
        // persistence, in input order.
        Iterator iter = list.iterator();
        ArrayList<String> aList = new ArrayList<String>(list.size());

        while (iter.hasNext()) {
            BbObject tmp = (BbObject) iter.next();

            aList.add(tmp.getId().toExternalString());
        }

        ((RemoteResults) results).setAttribute(ID_LIST, aList);

        // The cast before this line assumes the persister returned a RemoteResults. The serialized
        // form carries the id list under ID_LIST along with the persister's own results.
        return ObjectSerializer.serializeObject(results);

    }

    /**
     * Removes an object
     *
     * @param obj
     * @throws PersistenceException
     */
    public static void remove(String obj) throws PersistenceException, ValidationException {

        // Only the first parsed object is removed; any further objects in the input are ignored.
        List<? extends BbCategoryMembership> list = unMarshallObjects(obj);

        BbObject pObj;

        // An empty parse returns without touching any persister.
        if (list.isEmpty()) {

            return;
        }

        pObj = (BbObject) list.get(0);

        if (pObj instanceof OrganizationCategoryMembership) {
            OrganizationCategoryMembershipPersister p = (OrganizationCategoryMembershipPersister) getPersister("OrganizationCategoryMembershipPersister");

            p.remove((OrganizationCategoryMembership) pObj);
        } else {

            CourseCategoryMembershipPersister p = (CourseCategoryMembershipPersister) getPersister("CourseCategoryMembershipPersister");
            p.remove((CourseCategoryMembership) pObj);
        }
    }

    /**
     * Remove a list of category membership objects. 
     *
     * @param obj The list of category memberships serialized
     * @return The serialized result of the removal, or null if the list is empty
     * @throws PersistenceException
     */
    public static String removeList(String obj) throws PersistenceException {
        List<? extends BbCategoryMembership> list = unMarshallObjects(obj);

        // An empty parse returns null here, where insert, update and save return an empty string.
        if (list.isEmpty()) {
            return null;
        }

        BbObject pObj = (BbObject) list.get(0);

        if (pObj instanceof OrganizationCategoryMembership) {
            OrganizationCategoryMembershipPersister p = (OrganizationCategoryMembershipPersister) getPersister("OrganizationCategoryMembershipPersister");

            // The intermediate cast to List<?> is needed because a wildcard-typed list cannot be
            // cast straight to a concrete element type. The persister's return value is serialized
            // as the method's result.
            return ObjectSerializer.serializeObject(p.remove((List<OrganizationCategoryMembership>) (List<?>) list));
        } else {
            CourseCategoryMembershipPersister p = (CourseCategoryMembershipPersister) getPersister("CourseCategoryMembershipPersister");

            // Course branch of the same bulk removal, reached for any first element that is not an
            // organization membership.
            return ObjectSerializer.serializeObject(p.remove((List<CourseCategoryMembership>) (List<?>) list));

        }
    }

    /**
     * Creates a new Session for Batch operations
     *
     * @param dataSourceBatchUid
     * @param persisterType
     * @return
     * @throws PersistenceException
     */
    public static String createSession(String dataSourceBatchUid, String persisterType) throws PersistenceException {
        // The persister creates the session and returns its id as a string, which is later passed
        // to the session-based save and to closeSession.
        return getPersister(persisterType).createSession(dataSourceBatchUid);
    }

    /**
     * Creates a new Session for Batch operations
     *
     * @param dataSourceBatchUid
     * @param persisterType
     * @param sessionId
     * @throws PersistenceException
     */
    public static void createSession(String dataSourceBatchUid, String persisterType, String sessionId)
            throws PersistenceException {
        // Variant in which the caller provides the session id rather than receiving a generated
        // one.
        getPersister(persisterType).createSession(dataSourceBatchUid, sessionId);
    }

    /**
     * Closes Session.
     *
     * @param strSessionId
     * @param persisterType
     * @throws PersistenceException
     */
    public static void closeSession(String strSessionId, String persisterType) throws PersistenceException {
        // The persister type must name the same persister that created the session.
        getPersister(persisterType).closeSession(strSessionId);
    }

    /**
     * Loads in an Object. 
     * This method should return an object based on a BatchUid
     *
     * @param crsBatchUid
     * @param categoryBatchUid
     * @param loaderType
     * @return
     * @throws PersistenceException
     * @throws KeyNotFoundException 
     */
    public static String load(String crsBatchUid, String categoryBatchUid, String loaderType)
            throws PersistenceException, KeyNotFoundException {

        BbObject obj = null;
        // Only the exact string "OrganizationCategoryMembershipLoader" selects the organization
        // loader. Any other value, including a misspelling or null-free unknown text, falls
        // through to the course loader.
        if (loaderType.equals("OrganizationCategoryMembershipLoader")) {

            OrganizationCategoryMembershipLoader l = OrganizationCategoryMembershipLoader.Default.getInstance();
            // Both loaders look up by the pair of batch uids. A KeyNotFoundException from a
            // missing membership propagates to the caller.
            obj = l.load(crsBatchUid, categoryBatchUid);
        } else {

            CourseCategoryMembershipLoader l = CourseCategoryMembershipLoader.Default.getInstance();
            obj = l.load(crsBatchUid, categoryBatchUid);
        }

        return ClientUtility.convertToString(obj);
    }

    /**
     * Loads an object given a template object.
     *
     * @param template - the template for the query
     * @return - xml containing the returning objects.
     * @throws PersistenceException
     */
    public static String loadByTemplate(String template) throws PersistenceException {

        // The template text is parsed the same way as the write operations, and only its first
        // object is used as the query template.
        List<? extends BbCategoryMembership> list = unMarshallObjects(template);

        if (list.isEmpty()) {
            return "";
        }
        BbObject pObj = (BbObject) list.get(0);
        if (pObj instanceof OrganizationCategoryMembership) {

            OrganizationCategoryMembershipLoader oLoader = OrganizationCategoryMembershipLoader.Default.getInstance();
            // The variable is reused, so from here it holds the loader's matches rather than the
            // parsed template.
            list = oLoader.load((OrganizationCategoryMembership) pObj);
        } else {

            CourseCategoryMembershipLoader cLoader = CourseCategoryMembershipLoader.Default.getInstance();
            list = cLoader.load((CourseCategoryMembership) pObj);

        }

        // The matching memberships are converted to text by ClientUtility; an empty template input
        // already returned an empty string above.
        return ClientUtility.convertToString(list);
    }

    /**
     * Gets the snapshot persister registered under the given type.
     *
     */
    private static SnapshotPersister<?> getPersister(String persisterType) throws PersistenceException {
        // Looks the persister up by name through the database persistence manager and casts it to
        // SnapshotPersister, so the type names passed in must be registered persisters of that
        // kind.
        return (SnapshotPersister<?>) PersistenceServiceFactory.getInstance().getDbPersistenceManager().getPersister(
                persisterType);
    }

    /**
     * Converts the src string to a list of category membership objects.
     *
     * @param src The source string.
     * @return The category membership objects.
     * @throws PersistenceException  
     */
    public static List<? extends BbCategoryMembership> unMarshallObjects(String src) throws PersistenceException {

        // Delegates with null properties, so the authority parses without caller-supplied
        // settings.
        return unMarshallObjects(null, src);
    }

    /**
     * Converts the src string to a list of category membership objects.
     *
     * @param props
     * @param src The source string.
     * @return The category membership objects.
     * @throws PersistenceException  
     */
    public static List<? extends BbCategoryMembership> unMarshallObjects(Properties props, String src)
            throws PersistenceException {
        try {
            // The source text is read through a StringReader and processed as a MANUAL operation;
            // props may be null.
            RuntimeAuthority ra = new RuntimeAuthority(props, new StringReader(src), Authority.Operation.MANUAL);
            ra.execute();
            // The cast is unchecked, so element types are only verified later, when callers cast
            // individual elements.
            return (List<? extends BbCategoryMembership>) ra.getObjectList();
        } catch (Exception exc) {
            // Every exception, including runtime ones, is wrapped so callers deal with a single
            // checked type.
            throw new PersistenceException(exc);
        }
    }
}

/*
 * Receives category data as serialized text, turns it into AdminCategory objects through
 * RuntimeAuthority, and passes them to the organization or course category persister or loader.
 * The runtime type of the first decoded object picks which one handles the whole request. Results
 * go back as serialized strings: lists of external ids, a Results object, or the output of
 * ClientUtility.convertToString. Session methods look up a SnapshotPersister by the name the
 * caller passes. All methods are static and share no state.
 */
package blackboard.admin.persist.category.impl.soap.admincategory;

import blackboard.admin.data.category.AdminCategory;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.persist.category.CourseCategoryLoader;
import blackboard.admin.persist.category.CourseCategoryPersister;
import blackboard.admin.persist.category.OrganizationCategoryLoader;
import blackboard.admin.persist.category.OrganizationCategoryPersister;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.ValidationException;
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

/**
 * A set of server methods complimentary to the methods of ClientUtility. A set of operations to save, update
 * and remove AdminCategory objects.
 *
 */
public class ServerUtility implements IServerUtility
{
        /** The static final string to use when storing the list of internal Ids */
        public static final String ID_LIST = "admincategory.id.list";

        /** Insert the array of ClientObject objects into the system. */
        public static String insert(String sObj) throws PersistenceException, ConstraintViolationException,
                                                        ValidationException
        {
            // Decoding goes through unMarshallObjects, so malformed input arrives here as a
            // PersistenceException wrapping the parse failure.
            List<? extends AdminCategory> list = unMarshallObjects(sObj);
            // An empty batch returns an empty string, not a serialized empty list, so callers must
            // accept both forms.
            if (list.isEmpty())
                return "";
            ArrayList<String> aList = new ArrayList<String>(list.size());
            // Only the first element is inspected, so every element is expected to be the same
            // kind of category; the unchecked iterator cast below relies on that.
            Object pObj = list.get(0);
            if (pObj instanceof OrganizationCategory)
            {
                // The organization persister is looked up by name through getPersister, while the
                // course branch uses CourseCategoryPersister.Default instead.
                OrganizationCategoryPersister p = (OrganizationCategoryPersister) getPersister("OrganizationCategoryPersister");
                Iterator<OrganizationCategory> iter = (Iterator<OrganizationCategory>) list.iterator();
                while (iter.hasNext())
                {
                    OrganizationCategory tmp = iter.next();
                    p.insert( tmp );
                    // The id is read after insert and appended in input order, so the returned
                    // list lines up index by index with the decoded input.
                    aList.add(tmp.getId().toExternalString());
                }
            }
            else
            {
                CourseCategoryPersister p = CourseCategoryPersister.Default.getInstance();
                Iterator<CourseCategory> iter = (Iterator<CourseCategory>) list.iterator();
                while (iter.hasNext())
                {
                    CourseCategory tmp = iter.next();
                    p.insert(tmp);
                    aList.add(tmp.getId().toExternalString());
                }
            }
            // The reply is the serialized list of external id strings, one per inserted category.
            return ObjectSerializer.serializeObject(aList);
        }

    /** Update the array of ClientObject objects in the system. */
    public static String update(String sObj) throws PersistenceException, ValidationException
    {
        List<? extends AdminCategory> list = unMarshallObjects(sObj);
        if (list.isEmpty())
            return "";
        ArrayList<String> aList = new ArrayList<String>(list.size());
        Object pObj = list.get(0);
        // Same dispatch as insert: the first element's type selects the persister for the whole
        // list.
        if (pObj instanceof OrganizationCategory)
        {
            OrganizationCategoryPersister p = (OrganizationCategoryPersister) getPersister("OrganizationCategoryPersister");
            Iterator<OrganizationCategory> iter = (Iterator<OrganizationCategory>) list.iterator();
            while (iter.hasNext())
            {
                OrganizationCategory tmp = iter.next();
                p.update( tmp );
                // Ids are collected in input order, so the result at index i belongs to the i-th
                // decoded category.
                aList.add(tmp.getId().toExternalString());
            }
        }
        else
        {
            CourseCategoryPersister p = CourseCategoryPersister.Default.getInstance();
            Iterator<CourseCategory> iter = (Iterator<CourseCategory>) list.iterator();
            while (iter.hasNext())
            {
                CourseCategory tmp = iter.next();
                p.update(tmp);
                aList.add(tmp.getId().toExternalString());
            }
        }
        return ObjectSerializer.serializeObject(aList);
    }

    /** Saves the array of ClientObject objects into the system. */
    public static String save(String sObj) throws PersistenceException, ValidationException
    {
        // Unlike insert and update, save goes through the persister's save call, which may either
        // insert or update each category.
        List<? extends AdminCategory> list = unMarshallObjects(sObj);
        if (list.isEmpty())
            return "";
        ArrayList<String> aList = new ArrayList<String>(list.size());
        Object pObj = list.get(0);
        if (pObj instanceof OrganizationCategory)
        {
            OrganizationCategoryPersister p = (OrganizationCategoryPersister) getPersister("OrganizationCategoryPersister");
            Iterator<OrganizationCategory> iter = (Iterator<OrganizationCategory>) list.iterator();
            while (iter.hasNext())
            {
                OrganizationCategory tmp = iter.next();
                p.save( tmp);
                aList.add(tmp.getId().toExternalString());
            }
        }
        else
        {
            CourseCategoryPersister p = CourseCategoryPersister.Default.getInstance();
            Iterator<CourseCategory> iter = (Iterator<CourseCategory>) list.iterator();
            while (iter.hasNext())
            {
                CourseCategory tmp = iter.next();
                p.save(tmp);
                aList.add(tmp.getId().toExternalString());
            }
        }
        return ObjectSerializer.serializeObject(aList);
    }

    /** Saves the array of ClientObject objects into the system. */
    public static String save(String sObj, String session, String strProps) throws PersistenceException
    {
        // The properties arrive as their own serialized string and are read with PROPERTIES_FILTER
        // before being handed to RuntimeAuthority.
        Properties props = (Properties) ObjectSerializer.deSerializeObject(strProps, ObjectSerializer.PROPERTIES_FILTER);
        List<? extends AdminCategory> list = unMarshallObjects(props, sObj);
        // There is no empty check in this overload: an empty decoded list makes get(0) throw
        // IndexOutOfBoundsException.
        Object pObj = list.get(0);
        Results results = null;
        if (pObj instanceof OrganizationCategory)
        {
            OrganizationCategoryPersister p = (OrganizationCategoryPersister) getPersister("OrganizationCategoryPersister");
            // The whole list is saved in one call under the given session, and the persister's
            // Results object is kept for the reply.
            results = p.save( (List<OrganizationCategory>) list, session);
        }
        else
        {
            CourseCategoryPersister p = CourseCategoryPersister.Default.getInstance();
            results = p.save((List<CourseCategory>) list, session);
        }

        // Ids are read from the same objects after the batch save, in input order.
        Iterator<AdminCategory> iter = (Iterator<AdminCategory>) list.iterator();
        ArrayList<String> aList = new ArrayList<String>(list.size());
        while (iter.hasNext())
        {
            AdminCategory tmp = iter.next();
            aList.add(tmp.getId().toExternalString());
        }
        ((RemoteResults) results).setAttribute(ID_LIST, aList);

        // The reply carries the id list as an attribute stored under ID_LIST; the cast above
        // expects the persister to return a RemoteResults.
        return ObjectSerializer.serializeObject(results);
    }

    /** Removes the given admin object from the system. */
    public static void remove( String sObj) throws PersistenceException, ValidationException
    {
        List<? extends AdminCategory> list = unMarshallObjects(sObj);
        // Only the first decoded category is removed; any later elements in the input are ignored
        // by this method.
        Object pObj = list.get(0);
        if (pObj instanceof OrganizationCategory)
        {
            OrganizationCategoryPersister p = (OrganizationCategoryPersister) getPersister("OrganizationCategoryPersister");
            p.remove((OrganizationCategory) pObj);
        }
        else
        {
            CourseCategoryPersister p = CourseCategoryPersister.Default.getInstance();
            p.remove((CourseCategory) pObj);
        }
    }

    /**
     * Removes every decoded category in one persister call and returns that call's serialized
     * result. The kind is chosen from the first element, so an empty input fails at get(0).
     */
    public static String removeList( String sObj) throws PersistenceException
    {
        List<? extends AdminCategory> list = unMarshallObjects(sObj);
        Object pObj = list.get(0);
        if (pObj instanceof OrganizationCategory)
        {
            OrganizationCategoryPersister p = (OrganizationCategoryPersister) getPersister("OrganizationCategoryPersister");
            return ObjectSerializer.serializeObject( p.remove( (List<OrganizationCategory>) list ) );
        }
        else
        {
            CourseCategoryPersister p = CourseCategoryPersister.Default.getInstance();
            return ObjectSerializer.serializeObject( p.remove( (List<CourseCategory>) list) );
        }
    }

    /**
     * Opens a session for the batch uid on the persister registered under persisterType and
     * returns the session id the persister creates. The name is passed to the persistence manager
     * unchanged.
     */
    public static String createSession(String strDataSourceBatchUid, String persisterType) throws PersistenceException
    {
        return getPersister( persisterType ).createSession( strDataSourceBatchUid );
    }

    /**
     * A variant of createSession where the caller supplies the session id instead of receiving a
     * new one.
     */
    public static void createSession(String strDataSourceBatchUid, String persisterType, String strSessionId) throws PersistenceException
    {
        getPersister( persisterType ).createSession( strDataSourceBatchUid , strSessionId);
    }

    /**
     * Closes the session on the persister named by persisterType, which should be the one the
     * session was created with.
     */
    public static void closeSession(String strSessionId, String persisterType) throws PersistenceException
    {
        SnapshotPersister p = getPersister( persisterType );
        p.closeSession( strSessionId );
    }

    public static String load(String batchUid, String loaderType) throws PersistenceException, KeyNotFoundException
    {
        AdminCategory obj = null;
        // Any loaderType other than "OrganizationCategoryLoader", including a misspelled name,
        // falls through to the course category loader.
        if (loaderType.equals("OrganizationCategoryLoader"))
        {
            OrganizationCategoryLoader oLoader = OrganizationCategoryLoader.Default.getInstance();
            obj = oLoader.load(batchUid);
        }
        else
        {
            CourseCategoryLoader cLoader = CourseCategoryLoader.Default.getInstance();
            obj = cLoader.load(batchUid);
        }
        // The single loaded category is turned back into text with ClientUtility.convertToString
        // for the client side.
        return ClientUtility.convertToString(obj);
    }

    public static String loadByTemplate(String template) throws PersistenceException
    {
        // The template arrives in the same text form as the data for insert; only its first
        // decoded object is used as the query.
        List<? extends AdminCategory> list = unMarshallObjects(template);
        if (list.isEmpty())
            return "";
        AdminCategory pObj = list.get(0);
        if (pObj instanceof OrganizationCategory)
        {
            OrganizationCategoryLoader oLoader = OrganizationCategoryLoader.Default.getInstance();
            // The list variable is reused to hold the loader's matches, replacing the decoded
            // template list.
            list = oLoader.load( (OrganizationCategory) pObj );
        }
        else
        {
            CourseCategoryLoader cLoader = CourseCategoryLoader.Default.getInstance();
            list = cLoader.load((CourseCategory) pObj);
        }
        // An empty template returns "" early, while a template with no matches still goes through
        // convertToString.
        return ClientUtility.convertToString(list);
    }

    /**
     * get persister of generic type
     * @param type the persister type to return
     * @return the snapshotPersister 
     * @throws PersistenceException
     */
    private static SnapshotPersister getPersister(String type)throws PersistenceException
    {
      // The persister is looked up by its registered name in the database persistence manager and
      // cast to SnapshotPersister, so the name must refer to a snapshot-capable persister.
      return (SnapshotPersister) PersistenceServiceFactory.getInstance().getDbPersistenceManager().getPersister(type);
    }

    /** unMarshall an incoming xml and convert into objects. */
    public static List<? extends AdminCategory> unMarshallObjects(String src) throws PersistenceException
    {
        // Passing null properties lets the single-argument decode share one code path with the
        // properties-aware overload.
        return unMarshallObjects( null, src );
    }

    /** unMarshall an incoming xml and convert into objects. */
    public static List<? extends AdminCategory> unMarshallObjects(Properties props, String src) throws PersistenceException
    {
       try {
           // The text is read from a StringReader in MANUAL mode; execute must run before
           // getObjectList returns the decoded objects.
           RuntimeAuthority ra = new RuntimeAuthority(props, new StringReader(src), Authority.Operation.MANUAL);
           ra.execute();
           return (List<? extends AdminCategory>)ra.getObjectList();
       } catch (Exception exc) {
           // Every exception, checked or runtime, is wrapped so callers only deal with
           // PersistenceException.
           throw new PersistenceException( exc );
       }
    }
}

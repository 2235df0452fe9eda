package blackboard.admin.persist.course.impl.soap.admincoursecourse;

import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.persist.course.AdminCourseCourseLoader;
import blackboard.admin.persist.course.AdminCourseCoursePersister;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.util.ObjectSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Server side utility for AdminCourseCourse
 */
public class ServerUtility implements IServerUtility
{

  public static final String ID_LIST = "admincoursecourse.id.list";

  /**
   * inserts data
   * 
   * @param obj
   * @return String
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public static String insert(
           String obj) throws PersistenceException,
                              ConstraintViolationException,
                              ValidationException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    List<AdminCourseCourse> list = unMarshallObjects(obj, AdminCourseCourse.DATA_TYPE);
    ArrayList<String> aList = new ArrayList<String>(list.size());
    AdminCourseCourse tmp;
    for (Iterator<AdminCourseCourse> iter = list.iterator(); iter.hasNext(); ) {
      tmp = iter.next();
      p.insert(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);
  }

  /**
   * Updates data.
   * 
   * @param obj
   * @return String
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public static String update(
           String obj) throws PersistenceException,
                              ConstraintViolationException,
                              ValidationException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    List<AdminCourseCourse> list = unMarshallObjects(obj, AdminCourseCourse.DATA_TYPE);
    ArrayList<String> aList = new ArrayList<String>(list.size());
    AdminCourseCourse tmp;
    for (Iterator<AdminCourseCourse> iter = list.iterator(); iter.hasNext(); ) {
      tmp = iter.next();
      p.update(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);
  }

  /**
   * saves data
   * 
   * @param obj
   * @return String
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public static String save(String obj) throws PersistenceException, ConstraintViolationException, ValidationException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    List<AdminCourseCourse> list = unMarshallObjects(obj, AdminCourseCourse.DATA_TYPE);
    ArrayList<String> aList = new ArrayList<String>(list.size());
    AdminCourseCourse tmp;
    for (Iterator<AdminCourseCourse> iter = list.iterator(); iter.hasNext();) {
      tmp = iter.next();
      p.save(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);
  }

  /**
   * Saves list of AdminCourseCourse objects
   *
   * @param obj
   * @return String
   * @throws PersistenceException
   */
  public static String save(String obj, String session, String strProps) throws PersistenceException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    Properties props = (Properties) ObjectSerializer
            .deSerializeObject(strProps, ObjectSerializer.PROPERTIES_FILTER);
    List<AdminCourseCourse> list = unMarshallObjects(props, obj, AdminCourseCourse.DATA_TYPE);
    Results results = p.save(list, session);
    // Add ids to the results.
    Iterator<AdminCourseCourse> iter = list.iterator();
    ArrayList<String> aList = new ArrayList<String>(list.size());
    AdminCourseCourse tmp = null;
    while(iter.hasNext()) {
      tmp = iter.next();
      aList.add(tmp.getId().toExternalString());
    }
    ((RemoteResults)results).setAttribute(ID_LIST, aList);
    return ObjectSerializer.serializeObject(results);
  }

  /**
   * removes data
   * 
   * @param obj
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static void remove(String obj) throws PersistenceException, ValidationException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    List<AdminCourseCourse> list = unMarshallObjects(obj, AdminCourseCourse.DATA_TYPE);
    AdminCourseCourse sa = list.get(0);
    p.remove(sa);
  }

  /**
   * removes list of AdminCourseCourse objects
   * 
   * @param obj
   * @return String
   * @throws PersistenceException
   */
  public static String removeList(String obj) throws PersistenceException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    List<AdminCourseCourse> list = unMarshallObjects(obj, AdminCourseCourse.DATA_TYPE);
    return ObjectSerializer.serializeObject(p.remove(list));
  }

  /**
   * Creates new session
   * 
   * @param dataSourceBatchUid
   * @return String
   * @throws PersistenceException
   */
  public static String createSession(String dataSourceBatchUid)
    throws PersistenceException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    return p.createSession(dataSourceBatchUid);
  }

  /**
   * Creates new session
   * 
   * @param dataSourceBatchUid
   * @param sessionId
   * @throws PersistenceException
   */
  public static void createSession(String dataSourceBatchUid, String sessionId)
    throws PersistenceException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    p.createSession(dataSourceBatchUid, sessionId);
  }

  /**
   * Closes the session
   * 
   * @param strSessionId
   * @throws PersistenceException
   */
  public static void closeSession(String strSessionId) throws PersistenceException
  {
    AdminCourseCoursePersister p = (AdminCourseCoursePersister) getPersister();
    p.closeSession(strSessionId);
  }

  /**
   * loads data
   * 
   * @param crsBatchUid
   * @param personBatchUid
   * @return String
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public static String load(String crsBatchUid, String personBatchUid) throws PersistenceException,
                                                                  KeyNotFoundException
  {
    AdminCourseCourseLoader l = (AdminCourseCourseLoader) getLoader();
    AdminCourseCourse obj = l.load(crsBatchUid, personBatchUid);
    return  ClientUtility.convertToString(obj);
  }

  /**
   * Loads by template
   * 
   * @param template
   * @return String XML data, or an empty string if the template holds no object
   * @throws PersistenceException
   */
  public static String loadByTemplate(String template) throws PersistenceException
  {
    AdminCourseCourseLoader l = (AdminCourseCourseLoader) getLoader();
    List<AdminCourseCourse> list = unMarshallObjects(template, AdminCourseCourse.DATA_TYPE);
    if(list.size() == 0)
    {
      return "";
    }
    list = l.load(list.get(0));
    return  ClientUtility.convertToString(list);
  }

  /**
   * Gets Persister
   * 
   * @return Persister
   * @throws PersistenceException
   */
  private static Persister getPersister() throws PersistenceException
  {
    return AdminCourseCoursePersister.Default.getInstance();
  }

  /**
   * Gets Loader.
   * 
   * @return Loader
   * @throws PersistenceException
   */
  private static Loader getLoader() throws PersistenceException
  {
    return AdminCourseCourseLoader.Default.getInstance();
  }

  /**
   * UnMarshalls
   * @param src The xml String.
   * @param dType
   * @return List the AdminCourseCourse objects.
   * @throws PersistenceException
   */
  public static List<AdminCourseCourse> unMarshallObjects(String src, DataType dType)
    throws PersistenceException
  {
    return unMarshallObjects(new Properties(), src, dType);
  }

  /**
   * UnMarshalls
   * @param props
   * @param src The xml String.
   * @param dType
   * @return List the AdminCourseCourse objects.
   * @throws PersistenceException
   */
  public static List<AdminCourseCourse> unMarshallObjects(Properties props, String src, DataType dType)
    throws PersistenceException
  {
    try
    {
      props.setProperty("DATA_TYPE_TOGGLE", dType.getName());
      RuntimeAuthority ra = new RuntimeAuthority(props, new StringReader(src), Authority.Operation.MANUAL);
      ra.execute();
      return (List<AdminCourseCourse>)ra.getObjectList();
    }
    catch(Exception exc)
    {
      throw new PersistenceException(exc);
    }
  }
}

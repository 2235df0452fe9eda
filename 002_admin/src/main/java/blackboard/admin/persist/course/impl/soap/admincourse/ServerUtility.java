package blackboard.admin.persist.course.impl.soap.admincourse;

import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Organization;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.admin.persist.course.IntegrationCourseSitePersister;
import blackboard.admin.persist.course.OrganizationLoader;
import blackboard.admin.persist.course.OrganizationPersister;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ObjectSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ServerUtility implements IServerUtility {

  public static final String ID_LIST = "admincourse.id.list";
  

  /**
   * Implements the IServerUtility.clone()
   * @param srcCrsBatchUid The batch uid of the course site to be cloned from.
   * @param tgtCrsBatchUid The batch uid of the new course site to be created.
   * @param strCfg The configuration settings that defines what to clone.
   */
  public static void clone(String srcCrsBatchUid, String tgtCrsBatchUid, String strCfg)
      throws PersistenceException, ValidationException, ConstraintViolationException
  {
    // de serialize strCfg into its object
    CloneConfig cfg = (CloneConfig)ObjectSerializer.deSerializeObject(strCfg);
    
    CourseSitePersister p = (CourseSitePersister)getPersister("CourseSitePersister");
 
    // Allows us to call this datatype persister outside of runtime context.
    // enforcement of the user and entitlements MUST be done before reaching
    // this point.
    ContextImpl c = (ContextImpl)ContextManagerFactory.getInstance().getContext();
    User currentUser = c.getUser();
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator"); 
    c.setUser(admin);
    
    try
    {
      // perform the actual cloning function here
      p.clone(srcCrsBatchUid, tgtCrsBatchUid, cfg);
    }
    finally
    {
      // restore the original user of the context
      c.setUser(currentUser);
    }
  }



  
  /**
   * Implements the IServerUtility interface.
   * @param obj
   * @return
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public static String insert(String obj)
      throws PersistenceException, ConstraintViolationException, ValidationException
  {    
    List<AdminCourse> list = (List<AdminCourse>)unMarshallObjects(obj, CourseSite.DATA_TYPE);
    ArrayList<String> aList = new ArrayList<String>(list.size());
    SnapshotPersister<? extends AdminCourse> p = getPersister(list);
    Iterator<AdminCourse> iter = list.iterator();
    AdminCourse tmp;
    while(iter.hasNext()) 
    {
      tmp = iter.next();
      if ( p instanceof OrganizationPersister)
        ((OrganizationPersister)p).insert((Organization)tmp);
      else
        ((CourseSitePersister)p).insert((CourseSite)tmp);
      aList.add(tmp.getId().toExternalString());
    }    
    return ObjectSerializer.serializeObject(aList);
  }


  /**
   * Implements the IServerUtility interface.
   * @param obj
   * @return
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public static String update(String obj)
      throws PersistenceException, 
	         ConstraintViolationException, 
	         ValidationException
  {
    List<AdminCourse> list = (List<AdminCourse>)unMarshallObjects(obj, CourseSite.DATA_TYPE);
    ArrayList<String> aList = new ArrayList<String>(list.size());
    SnapshotPersister<? extends AdminCourse> p = getPersister(list);
    Iterator<AdminCourse> iter = list.iterator();
    AdminCourse tmp;
    while(iter.hasNext()) 
    {
      tmp = iter.next();
      if ( p instanceof OrganizationPersister)
        ((OrganizationPersister)p).update((Organization)tmp);
      else
        ((CourseSitePersister)p).update((CourseSite)tmp);
      aList.add(tmp.getId().toExternalString());
    }    
    return ObjectSerializer.serializeObject(aList);
  }  


  /**
   * Implements the IServerUtility interface.
   * @param obj
   * @return
   * @throws PersistenceException
   * @throws ConstraintViolationException
   * @throws ValidationException
   */
  public static String save(String obj)
    throws PersistenceException, ConstraintViolationException, ValidationException
  {
    List<AdminCourse> list = (List<AdminCourse>)unMarshallObjects(obj, CourseSite.DATA_TYPE);
    ArrayList<String> aList = new ArrayList<String>(list.size());
    SnapshotPersister<? extends AdminCourse> p = getPersister(list);
    Iterator<AdminCourse> iter = list.iterator();
    AdminCourse tmp;
    while(iter.hasNext()) 
    {
      tmp = iter.next();

      // @FIXME check for null and well formedness.
      if ( p instanceof OrganizationPersister)
      {
        ((OrganizationPersister)p).save((Organization)tmp);
      }
      else 
      {
        ((CourseSitePersister)p).save((CourseSite)tmp);
      }
      aList.add(tmp.getId().toExternalString());
    }
    
    return ObjectSerializer.serializeObject(aList);
  }



  /**
   * Implements the IServerUtility interface.
   * @param obj
   * @return
   * @throws PersistenceException
   */
  public static String save(String obj, String session, String strProps)
      throws PersistenceException
  {
    Properties props = (Properties) ObjectSerializer.deSerializeObject(strProps, ObjectSerializer.PROPERTIES_FILTER);
    List<? extends AdminCourse> list = unMarshallObjects(props, obj, CourseSite.DATA_TYPE);
    SnapshotPersister<? extends AdminCourse> p = getPersister(list);
    Results results = Authority.delegateAdminCoursePersistence(list, p, session, null, false);
    // add extra info to the Results.attributes, then pass to the client.
    Iterator<AdminCourse> iter = (Iterator<AdminCourse>) list.iterator();
    ArrayList<String> aList = new ArrayList<String>(list.size());
    while(iter.hasNext()) 
    {
      AdminCourse tmp = iter.next();
      aList.add(tmp.getId().toExternalString());
    }    
    ((RemoteResults)results).setAttribute(ID_LIST, aList); 
    // serialize the results object, so it has all the attributes payload
    return ObjectSerializer.serializeObject(results);
  }



  public static void remove(String obj)
    throws PersistenceException
  {
    List<AdminCourse> list = (List<AdminCourse>)unMarshallObjects(obj, CourseSite.DATA_TYPE);
    SnapshotPersister<? extends AdminCourse> p = getPersister(list);
    AdminCourse cSite = list.get(0);
    if ( p instanceof OrganizationPersister)
    {
      try
      {
        ((OrganizationPersister) p).remove((Organization) cSite);
      } 
      catch (ValidationException e)
      {
        throw new PersistenceException(e);
      }
    }
    else
    {
      ((CourseSitePersister)p).remove((CourseSite)cSite);
    }
  }


  /**
   * Removes the course sites or organizations described in the given
   * XML from the snapshot data.
   * @param obj
   * @return
   * @throws PersistenceException
   */
    public static String removeList(String obj)
      throws PersistenceException
  {
    List<AdminCourse> list = (List<AdminCourse>)unMarshallObjects(obj, CourseSite.DATA_TYPE);
    SnapshotPersister<AdminCourse> p = getPersister(list);
    return ObjectSerializer.serializeObject(p.remove(list));
  }



  /**
   * Implements the IServerUtility interface.
   * @param dataSourceBatchUid
   * @param persisterType
   * @return
   * @throws PersistenceException
   */
  public static String createSession(String dataSourceBatchUid, String persisterType)
      throws PersistenceException
  {
    return getPersister(persisterType).createSession(dataSourceBatchUid);
  }  



  public static void createSession(String dataSourceBatchUid, String persisterType,
      String sessionId)
      throws PersistenceException
  {
    getPersister(persisterType).createSession(dataSourceBatchUid, sessionId);
  }  



  /**
   * Closes the session associated with the argument sessionId.
   * @param strSessionId
   * @param persisterType
   * @throws PersistenceException
   * @see ClientUtility#closeSession(String, String)
   */
  public static void closeSession(String strSessionId, String persisterType)
    throws PersistenceException
  {
    SnapshotPersister p = getPersister(persisterType);
    p.closeSession(strSessionId);
  }

  public static String load(String batchUid, String loaderType)
      throws PersistenceException, KeyNotFoundException
  {
    AdminCourse obj = null;
    Loader oLoader = getLoader(loaderType);
    if ( loaderType.equals("OrganizationLoader"))
    {
      obj = ((OrganizationLoader)oLoader).load(batchUid);      
    }
    else
    {
      obj = ((CourseSiteLoader)oLoader).load(batchUid);      
    }
    return ClientUtility.convertToString(obj);
  }


  public static String loadByTemplate(String template)
      throws PersistenceException
  {    
    List<? extends AdminCourse> list = unMarshallObjects(template, AdminCourse.DATA_TYPE);
    if(list.isEmpty()){
      return "";
    }
    // Check type of template
    AdminCourse pObj = ((AdminCourse)list.get(0));
    if ( pObj instanceof Organization)
    {
      OrganizationLoader oLoader = OrganizationLoader.Default.getInstance();
      list = oLoader.load((Organization)pObj);
    } else
    {
      CourseSiteLoader cLoader = CourseSiteLoader.Default.getInstance();
      list = cLoader.load((CourseSite)pObj);
    }
    return ClientUtility.convertToString(list);
  }


  /**
   * This may only be used by a KEB client! (SIS Integration)
   * @param obj
   * @return
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static String convert(String obj)
    throws PersistenceException, ValidationException
  {
    IntegrationCourseSitePersister p = 
           IntegrationCourseSitePersister.Default.getInstance(); 
    List<? extends AdminCourse> list = unMarshallObjects(obj, CourseSite.DATA_TYPE);
    AdminCourse tmp;
    ArrayList<String> aList = new ArrayList<String>(list.size());
    Iterator<? extends AdminCourse> iter = list.iterator();
    while(iter.hasNext())
    {
      tmp = iter.next();
      p.save(tmp, "");
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);    
  }


  private static SnapshotPersister getPersister(List l)
    throws PersistenceException
  {
    String type = "CourseSitePersister";
    if(l.size() > 0) 
    {
      Object pObj = l.get(0);
      if ( pObj instanceof Organization)
      {
        type = "OrganizationPersister";
      }
    }
    return getPersister(type);
  }



  private static SnapshotPersister getPersister(String type)
    throws PersistenceException
  {
    return (SnapshotPersister)PersistenceServiceFactory.getInstance().getDbPersistenceManager().getPersister(type);
  }

  private static Loader getLoader(String type)
    throws PersistenceException
  {
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader(type);
  }


  /**
   * Unmarshalls the datatype specified.
   * @param src
   * @param dType
   * @return
   * @throws PersistenceException
   * @see CourseSite#DATA_TYPE
   */
  public static List<? extends AdminCourse> unMarshallObjects(String src, DataType dType)
      throws PersistenceException
  {
    return unMarshallObjects(new Properties(), src, dType);
  }    
    
  public static List<? extends AdminCourse> unMarshallObjects(Properties props, String src, DataType dType)
      throws PersistenceException
  {
    try
    {
      props.setProperty("DATA_TYPE_TOGGLE", dType.getName());
      RuntimeAuthority ra = new RuntimeAuthority(props,
          new StringReader(src), Authority.Operation.MANUAL);
      ra.execute();
      return (List<? extends AdminCourse>)ra.getObjectList();
    } 
    catch (Exception exc)
    {
      throw new PersistenceException(exc);
    }          
  }

}

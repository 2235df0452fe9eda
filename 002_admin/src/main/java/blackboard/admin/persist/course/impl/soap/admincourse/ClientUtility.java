package blackboard.admin.persist.course.impl.soap.admincourse;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.AdminCourseXmlPersisterImpl;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ObjectSerializer;
import blackboard.xml.XmlUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Client class to enable invocation of the server methods from the
 * command-line or the admin console.
 */

@SuppressWarnings("unchecked")

public class ClientUtility implements IClientUtility
{
  /**
   * Each string names a static method on ServerUtility with the same name, and the arguments each
   * method below builds must match that server method's parameters in number and order.
   */
  private static final String SOAP_URN = "CourseServerUtility";
  private static final String SAVE = "save";
  private static final String INSERT = "insert";
  private static final String UPDATE = "update";
  private static final String REMOVE = "remove";
  private static final String REMOVE_LIST = "removeList";
  private static final String CREATE_SESSION = "createSession";
  private static final String CLOSE_SESSION = "closeSession";
  private static final String LOAD = "load";
  private static final String LOAD_BY_TEMPLATE = "loadByTemplate";
  private static final String CLONE = "clone";
  private static final String CONVERT = "convert";
  
  /*
   * Holds the method name that is invoked on the server
   */
  private String  _sMethod;

  /*
   * Holds the arguments for the method that is invoked on the server
   */
  private final Vector<String> _vArgs = new Vector<String>();



  /**
   * Implements the method specified in IClientUtility.
   */
  @Override
  public String getObjectNameSpace()
  {
    return SOAP_URN;
  }



  /**
   * Implements the method specified in IClientUtility.
   */
  @Override
  public String getMethodName()
  {
    return _sMethod;
  }



  /**
   * Implements the method specified in IClientUtility.
   */
  @Override
  public Vector<String> getArguments()
  {
    // Returns the live vector, not a copy, and the next prepare call clears and refills it, so
    // read it before preparing another call.
    return _vArgs;
  }



  /**
   * Creates a session with the data source identified by the
   * dataSourceBatchUid and of the specified persister type.
   * Calling this method prepares the server class for receiving the objects
   * to be persisted.  The sessionId generated will be used to persist the
   * objects into that data source.
   * @param dataSourceBatchUid
   * @param persisterType
   */
  public void createSession(String dataSourceBatchUid,
      String persisterType)
  {
    // Every prepare method clears the arguments first, so nothing from an earlier call carries
    // over into this one.
    _sMethod = CREATE_SESSION;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    _vArgs.add(persisterType);
  }

  /**
   * Lets the caller supply the session id, matching ServerUtility.createSession(String, String,
   * String), which returns nothing; the two-argument form has the server return the id instead.
   */
  public void createSession(String dataSourceBatchUid,
      String persisterType, String session)
  {
    _sMethod = CREATE_SESSION;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    _vArgs.add(persisterType);
    _vArgs.add(session);
  }  



  /**
   * This closes the persist session
   * @param strSessionId
   */
  public void closeSession(String strSessionId, String persisterType)
  {
    _sMethod = CLOSE_SESSION;
    _vArgs.removeAllElements();
    _vArgs.add(strSessionId);
    _vArgs.add(persisterType);
  }



  /**
   * Prepares a call that loads a single object of the specific type
   * pointed to by batchUid.
   * @param batchUid
   */
  public void load(String batchUid, String persisterType)
  {
    _sMethod = LOAD;
    _vArgs.removeAllElements();
    _vArgs.add(batchUid);
    _vArgs.add(persisterType);
  }
  
  /**
   * Sends only the template XML; the server picks the organization or course-site loader from the
   * type of the first unmarshalled object.
   */
  public void load(AdminCourse template) throws PersistenceException
  {
    _sMethod = LOAD_BY_TEMPLATE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(template));
  }



  /**
   * Implements IClientUtility.save()
   * @param obj The object to save (could be a course site or an org element)
   * @param strSessionId The sessionId that uniquely identifies the batchUid associated
   * with the persist session.
   */
  public void save(IAdminObject obj, String strSessionId) throws PersistenceException
  {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    // Throws ClassCastException for any IAdminObject that is not an AdminCourse.
    _vArgs.add(convertToString((AdminCourse)obj));
    _vArgs.add(strSessionId);
    // The third argument is the serialized Authority settings; ServerUtility.save(String, String,
    // String) deserializes it into the Properties used for unmarshalling.
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }



  /**
   * The whole list travels as one <enterprise> document, so the server handles it in a single call
   * under the same session.
   */
  public void save(List<? extends AdminCourse> objList, String strSessionId) 
      throws PersistenceException
  {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objList));
    _vArgs.add(strSessionId);
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }



  /**
   * This remove method is provided purely for unit testing purposes. As there
   * is no use case where I see this would be required, I did not make it part
   * of the IClientUtility interface.
   * @param objList
   */
  public void remove(List<? extends AdminCourse> objList)
      throws PersistenceException
  {
    _sMethod = REMOVE_LIST;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objList));
  }



  /**
   * For test cases.
   * Implements IClientUtility.save()
   * @param objToSave The object to save (could be a course site or an org element)
   */
  public void save(AdminCourse objToSave) throws PersistenceException
  {
    // Without a session id this maps to ServerUtility.save(String), which saves each object
    // directly and returns the serialized list of ids.
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }



  /**
   * Implements IClientUtility.save()
   * @param objToSave The object to save (could be a course site or an org element)
   */
  public void save(AdminCourse objToSave, String strSessionId) throws PersistenceException
  {    
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
    _vArgs.add(strSessionId);
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }


  // for test cases
  public void insert(AdminCourse objToSave) throws PersistenceException
  {    
    _sMethod = INSERT;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }
  
  // for test cases
  public void update(AdminCourse objToSave) throws PersistenceException
  {    
    _sMethod = UPDATE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }



  /**
   * For test cases.
   * Prepares a call that removes the given object.
   * @param objToRemove The object to remove (could be a course site or an org element)
   */
  public void remove(AdminCourse objToRemove) throws PersistenceException
  {
    _sMethod = REMOVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToRemove));
  }



  /**
   * For test cases.
   * Implements IClientUtility.clone()
   * @param srcCrsBatchUid The batch uid of the course site to be cloned from.
   * @param tgtCrsBatchUid The batch uid of the new course site to be created.
   * @param cfg The configuration settings that defines what to clone.
   */
  public void clone(String srcCrsBatchUid, String tgtCrsBatchUid, CloneConfig cfg)
      throws PersistenceException
  {    
    _sMethod = CLONE;
    _vArgs.removeAllElements();
    _vArgs.add(srcCrsBatchUid);
    _vArgs.add(tgtCrsBatchUid);
    _vArgs.add(ObjectSerializer.serializeObject(cfg));
  }


  /**
   * encrypt.password is set to "N" on the settings before they are serialized, so the server
   * receives that value.
   */
  public void convert(List<? extends AdminCourse> list)
      throws PersistenceException
  {    
    _sMethod = CONVERT;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(list));
    Authority.getSettings().setProperty("encrypt.password", "N"); //$NON-NLS-1$ //$NON-NLS-2$
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }



	/**
	 * Sends no settings, because ServerUtility.convert(String) takes only the XML.
	 */
	public void convert(AdminCourse obj) throws PersistenceException {
	    _sMethod = CONVERT;
	    _vArgs.removeAllElements();
	    _vArgs.add(convertToString(obj));		
	}



  @SuppressWarnings("deprecation")
  protected static String convertToString(AdminCourse obj) throws PersistenceException
  {
    AdminCourseXmlPersisterImpl persist = (AdminCourseXmlPersisterImpl)
    PersistenceServiceFactory.getInstance().getXmlPersistenceManager().getPersister(
        "CourseSiteXmlPersister");
    
    Document doc;
    try
    {
      doc = XmlUtil.buildDocument();
    } 
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }
    // The persisted element becomes the root of the freshly built, empty document.
    Element element = persist.persist(obj, doc);
    doc.appendChild(element);
    String tmp = null;
    try
    {
      // The XML is encoded as UTF-8, and the server reads it back from the string with a
      // StringReader.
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
   * Each course is serialized on its own and wrapped in <enterprise>; an empty list gives
   * "<enterprise></enterprise>", and a null list throws NullPointerException.
   */
  protected static String convertToString(List<? extends AdminCourse> list)
      throws PersistenceException
  {
    StringBuilder sb = new StringBuilder();
    Iterator<? extends AdminCourse> iter = list.iterator();
    sb.append("<enterprise>");
    while(iter.hasNext())
    {
      sb.append(convertToString(iter.next()));
    }
    sb.append("</enterprise>");
    return sb.toString();
  }
}

/*
 * Builds one remote call at a time for course-to-course records: each public operation records a
 * remote method name in _sMethod and replaces _vArgs with that call's string arguments, which the
 * getters then expose. Records are turned into XML text by the static convertToString helpers, and
 * session-based saves also send the serialized Authority settings. Because each operation
 * overwrites the pending method and arguments, a caller must read getMethodName and getArguments
 * before starting the next operation on the same instance.
 */
package blackboard.admin.persist.course.impl.soap.admincoursecourse;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.persist.course.AdminCourseCourseXmlPersister;
import blackboard.admin.persist.course.impl.MembershipXmlPersisterImpl;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.persist.PersistenceException;
import blackboard.util.ObjectSerializer;
import blackboard.xml.XmlUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClientUtility implements IClientUtility
{
  /**
   * Returned by getObjectNameSpace as the remote object's namespace; the operation names below are
   * sent as method names within it.
   */
  private static final String SOAP_URN =
    "AdminCourseCourseServerUtility";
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
   * Null until the first operation is called.
   */
  private String _sMethod;
  /**
   * Final and reused, so each operation clears it rather than making a new vector.
   */
  private final Vector<String> _vArgs = new Vector<String>();

  public ClientUtility() {
  }

  public String getObjectNameSpace() {
    return SOAP_URN;
  }

  public String getMethodName() {
    return _sMethod;
  }

  /**
   * Returns the live vector, so later operations on this instance change what a caller already
   * holds.
   */
  public Vector<String> getArguments() {
    return _vArgs;
  }

  public void createSession(String dataSourceBatchUid)
  {
    _sMethod = CREATE_SESSION;
    // Clearing first keeps arguments from an earlier call from being sent ahead of this call's
    // own.
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
  }

  /**
   * Sends the caller's session id as a second argument, unlike the one-argument overload.
   */
  public void createSession(String dataSourceBatchUid, String session)
  {
    _sMethod = CREATE_SESSION;
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    _vArgs.add(session);
  }

  public void closeSession(String strSessionId)
  {
    _sMethod = CLOSE_SESSION;
    _vArgs.removeAllElements();
    _vArgs.add(strSessionId);
  }

  public void load(String parentCrsBatchUid, String childCrsBatchUid)
  {
    _sMethod = LOAD;
    _vArgs.removeAllElements();
    _vArgs.add(parentCrsBatchUid);
    _vArgs.add(childCrsBatchUid);
  }
  
  public void load(AdminCourseCourse template) throws PersistenceException
  {
    _sMethod = LOAD_BY_TEMPLATE;
    _vArgs.removeAllElements();
    // The template goes as one XML argument; ServerUtility.loadByTemplate returns an empty string
    // if it yields no record.
    _vArgs.add(convertToString(template));
  }
  
  public void save(IAdminObject obj, String strSessionId) throws PersistenceException
  {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    // Throws ClassCastException if obj is not an AdminCourseCourse.
    _vArgs.add(convertToString((AdminCourseCourse)obj));
    _vArgs.add(strSessionId);
    // Third argument is the serialized Authority settings, which ServerUtility.save(String,
    // String, String) deserializes as Properties.
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }

  public void save(List<AdminCourseCourse> objList, String strSessionId) throws PersistenceException
  {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objList));
    _vArgs.add(strSessionId);
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }

  public void remove(List<AdminCourseCourse> objList)
    throws PersistenceException
  {
    // Uses removeList rather than remove, since the server's single-item remove only acts on the
    // first record.
    _sMethod = REMOVE_LIST;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objList));
  }

  /**
   * Sends only the XML, with no session id or settings.
   */
  public void save(AdminCourseCourse objToSave)
    throws PersistenceException
  {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }

  public void save(AdminCourseCourse objToSave, String strSessionId)
    throws PersistenceException
  {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
    _vArgs.add(strSessionId);
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }

  public void insert(AdminCourseCourse objToSave)
    throws PersistenceException
  {
    _sMethod = INSERT;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }

  public void update(AdminCourseCourse objToSave)
    throws PersistenceException
  {
    _sMethod = UPDATE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }

  public void remove(AdminCourseCourse objToRemove)
    throws PersistenceException
  {
    _sMethod = REMOVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToRemove));
  }

  /**
   * Converts db object to XML string.
   * 
   * @param obj
   * @return String XML
   * @throws PersistenceException
   */
  protected static String convertToString(AdminCourseCourse obj) throws PersistenceException {
    // The cast throws ClassCastException if the default persister is another implementation.
    MembershipXmlPersisterImpl persist = (MembershipXmlPersisterImpl) AdminCourseCourseXmlPersister.Default.getInstance();
    Document doc;
    try {
      //init new DOM document
      doc = XmlUtil.buildDocument();
    } catch (Exception e) {
      // don't care which exc fails
      throw new PersistenceException(e);
    }
    // add object to document
    Element element = persist.persist(obj, doc);
    // The persisted element becomes the document root, so the document holds exactly one record.
    doc.appendChild(element);
    String tmp = null;
    try {
      // Any failure while encoding is wrapped in a PersistenceException, as is a failure to build
      // the document.
      tmp = XmlUtil.createEncodedStringFromDoc(doc, false, "UTF-8");
    } catch (IOException io) {
      throw new PersistenceException(io);
    } catch (Exception e) {
      throw new PersistenceException(e);
    }
    return tmp;
  }

  /**
   * Converts list to hard formated XML string.
   * 
   * @param list
   * @return String XML data
   */
  protected static String convertToString(List<AdminCourseCourse> list) throws PersistenceException {
    StringBuilder sb = new StringBuilder();
    Iterator<AdminCourseCourse> iter = list.iterator();
    // Wraps the records in one enterprise element; an empty list gives
    // "<enterprise></enterprise>".
    sb.append("<enterprise>");
    while ( iter.hasNext()) {
      // Each record is encoded as its own separate document, then appended in list order.
      sb.append(convertToString(iter.next()));
    }
    sb.append("</enterprise>");
    return sb.toString();

  }
}

/*
 * Records which remote operation to call in the PortalRoleMembershipServerUtility namespace and
 * the string arguments it needs. Each operation method overwrites the method name and clears, then
 * refills, one shared argument vector. Nothing is sent here, so a caller must read getMethodName
 * and getArguments before starting the next operation. Memberships are sent as XML built by the
 * XML persister. A list is sent as the concatenation of those XML strings inside a single
 * enterprise element.
 */
package blackboard.admin.persist.role.impl.soap.portalrolemembership;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.persist.role.PortalRoleMembershipXmlPersister;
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

public class ClientUtility implements IClientUtility {


  /**
   * This namespace is returned by getObjectNameSpace.
   */
  private static final String   SOAP_URN       = "PortalRoleMembershipServerUtility";
  private static final String   SAVE               = "save";
  private static final String   INSERT             = "insert";
  private static final String   UPDATE             = "update";
  private static final String   REMOVE             = "remove";
  private static final String   REMOVE_LIST        = "removeList";
  private static final String   CREATE_SESSION     = "createSession";
  private static final String   CLOSE_SESSION      = "closeSession";
  private static final String   LOAD = "load";
  private static final String   LOAD_BY_TEMPLATE  = "loadByTemplate";

  /**
   * This stays null until the first operation method runs.
   */
  private String                _sMethod           = null;
  /**
   * One vector is reused by every call, and getArguments returns this same instance, so a
   * reference held from an earlier call changes when the next operation runs.
   */
  private final Vector<String> _vArgs              = new Vector<String>();


  public String getObjectNameSpace() {
    return SOAP_URN;
  }

  public void insert(PortalRoleMembership obj) throws PersistenceException {
    _sMethod = INSERT;
    // The clear stops arguments from the previous operation from leaking into this one.
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(obj));
  }

  public void update(PortalRoleMembership obj) throws PersistenceException {
    _sMethod = UPDATE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(obj));
  }

  public void save(PortalRoleMembership obj) throws PersistenceException {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(obj));
  }
  
  /**
   * The cast throws ClassCastException for any IAdminObject that is not a PortalRoleMembership.
   */
  public void save(IAdminObject obj, String sessionId) throws PersistenceException
  {
    save((PortalRoleMembership)obj, sessionId);
  }
  
  public void save(PortalRoleMembership obj, String sessionId) throws PersistenceException
  {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(obj));
    // The arguments follow a fixed order: membership XML, session id, serialized Authority
    // settings.
    _vArgs.add(sessionId);
    // encrypt.password is set to "N" on the settings object before it is serialized. The change is
    // made on the object returned by getSettings, not on a copy made here.
    Authority.getSettings().setProperty("encrypt.password", "N");
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }

  public void save(List<PortalRoleMembership> list) throws PersistenceException {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(list));
  }
  
  public void save(List<PortalRoleMembership> list, String sessionId) throws PersistenceException {
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(list));
    _vArgs.add(sessionId);
    Authority.getSettings().setProperty("encrypt.password", "N");
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }

  public void remove(PortalRoleMembership obj) throws PersistenceException {
    _sMethod = REMOVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(obj));
  }

  public void remove(List<PortalRoleMembership> list) throws PersistenceException {
    // Removing a list uses removeList, while saving a list keeps the single save name.
    _sMethod = REMOVE_LIST;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(list));
  }

  public void createSession(String dataSourceBatchUid)
  {
    _sMethod = CREATE_SESSION;
    _vArgs.removeAllElements();   
    _vArgs.add(dataSourceBatchUid);
  }
  
  /**
   * The session value follows the data source batch uid as the second argument.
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
  
  public void load(String personBatchUid, String roleBatchUid)
  {
    _sMethod = LOAD;
    _vArgs.removeAllElements();
    // The person batch uid comes first and the role batch uid second.
    _vArgs.add(personBatchUid);
    _vArgs.add(roleBatchUid);
  }
  
  public void load(PortalRoleMembership template) throws PersistenceException
  {
    _sMethod = LOAD_BY_TEMPLATE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(template));
  }

  public String getMethodName() {
    return _sMethod;
  }

  public Vector<String> getArguments() {
    return _vArgs;
  }

  /**
   * A fresh document is built for each membership. Failures to build or encode it are wrapped in
   * PersistenceException.
   */
  protected static String convertToString(PortalRoleMembership obj) throws PersistenceException {
    PortalRoleMembershipXmlPersister persist = PortalRoleMembershipXmlPersister.Default.getInstance();
    Document doc;

    try {
      doc = XmlUtil.buildDocument();
    }
    catch (Exception e) {
      throw new PersistenceException(e);
    }

    Element element = persist.persist(obj, doc);
    // The persisted element must become the document root before encoding, or the document would
    // have no content to write.
    doc.appendChild(element);

    String tmp = null;
    try {
      tmp = XmlUtil.createEncodedStringFromDoc(doc, false, "UTF-8");
      return tmp;
    }
    catch (IOException io) {
      throw new PersistenceException(io);
    }
    catch (Exception e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Concatenates each membership's encoded string between enterprise tags. An empty list yields
   * "<enterprise></enterprise>", and a null list throws NullPointerException at iterator().
   */
  protected static String convertToString(List<PortalRoleMembership> list) throws PersistenceException {
    StringBuilder sb = new StringBuilder();
    Iterator<PortalRoleMembership> iter = list.iterator();
    sb.append("<enterprise>");

    while (iter.hasNext()) {
      sb.append(convertToString(iter.next()));
    }

    sb.append("</enterprise>");
    return sb.toString();
  }

}

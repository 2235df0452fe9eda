/*
 * Prepares remote requests for membership operations. Each public method records the remote method
 * name, then clears and refills the argument vector that the getters expose along with the fixed
 * namespace. Memberships are sent as UTF-8 XML produced by the staff assignment persister, and a
 * list is wrapped in one enterprise element. Session-aware saves append a session id and the
 * serialized authority settings after the XML. Insert, update, single remove, sessionless save and
 * list remove send the XML alone.
 */
package blackboard.admin.persist.course.impl.soap.membership;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.Membership;
import blackboard.admin.persist.course.StaffAssignmentXmlPersister;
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
  private static final String   SOAP_URN        = "MembershipServerUtility";
  private static final String   SAVE            = "save";
  private static final String   INSERT          = "insert";
  private static final String   UPDATE          = "update";
  private static final String   REMOVE          = "remove";
  private static final String   REMOVE_LIST         = "removeList";
  private static final String   CREATE_SESSION      = "createSession";
  private static final String   CLOSE_SESSION       = "closeSession";
  private static final String   LOAD                = "load";
  private static final String   LOAD_BY_TEMPLATE    = "loadByTemplate";

  /**
   * Holds the name set by the most recent request method, and stays null until one of them has
   * run.
   */
  private String                _sMethod;
  private final Vector<String>  _vArgs          = new Vector<String>();

  public String getObjectNameSpace()
  {
    return SOAP_URN;
  }

  public String getMethodName()
  {
    return _sMethod;
  }

  public Vector<String> getArguments()
  {
    return _vArgs;
  }
  
  /**
   * The arguments are the batch uid and then the persister type. The three-argument overload below
   * appends a session value as a third argument under the same method name.
   */
  public void createSession(String dataSourceBatchUid,
      String persisterType )
  {
      _sMethod = CREATE_SESSION;
      _vArgs.removeAllElements();
      _vArgs.add(dataSourceBatchUid);
      _vArgs.add(persisterType);
     
  }
  
  public void createSession(String dataSourceBatchUid,
      String persisterType,String session )
      {
          _sMethod = CREATE_SESSION;
          _vArgs.removeAllElements();
          _vArgs.add(dataSourceBatchUid);
          _vArgs.add(persisterType);
          _vArgs.add(session);
      }
  public void closeSession(String strSessionId,
      String persisterType)
  {
      _sMethod = CLOSE_SESSION;
      _vArgs.removeAllElements();
      _vArgs.add(strSessionId);
      _vArgs.add(persisterType);
  }
  
  public void load(String crsBatchUid,
      String personBatchUid,
      String loaderType)
  {
      _sMethod = LOAD;
      _vArgs.removeAllElements();
      _vArgs.add(crsBatchUid);
      _vArgs.add(personBatchUid);
      _vArgs.add(loaderType);
  }
  
  /**
   * The template is sent as one membership XML document under loadByTemplate, separate from the
   * uid-based load above.
   */
  public void load(Membership template)
      throws PersistenceException
  {
      _sMethod = LOAD_BY_TEMPLATE;
      _vArgs.removeAllElements();
      _vArgs.add(convertToString(template));
  }
  
  
  public void save(IAdminObject obj, String strSessionId)
      throws PersistenceException
  {
      _sMethod = SAVE;
      _vArgs.removeAllElements();
      // The cast throws ClassCastException for any admin object that is not a Membership, and by
      // then the arguments have already been cleared.
      _vArgs.add(convertToString((Membership)obj));
      _vArgs.add(strSessionId);
      _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }
  
  public void save(List<? extends Membership> objList,
      String strSessionId)
   throws PersistenceException
   {
       _sMethod = SAVE;
       _vArgs.removeAllElements();
       _vArgs.add(convertToString(objList));
       _vArgs.add(strSessionId);
       _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
   }
  
  /**
   * Uses removeList rather than remove and sends only the enterprise-wrapped XML, with no session
   * or authority settings.
   */
  public void remove(List<? extends Membership> objList)
  throws PersistenceException
  {
    _sMethod = REMOVE_LIST;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objList));  
  }
  
  /**
   * Sends only the XML, unlike the session overload below, which also adds the session id and the
   * authority settings.
   */
  public void save(Membership objToSave)
      throws PersistenceException
  { 
    _sMethod = SAVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }
  
  public void save(Membership objToSave, String strSessionId)
  throws PersistenceException
   { 
     _sMethod = SAVE;
     _vArgs.removeAllElements();
     _vArgs.add(convertToString(objToSave));
     _vArgs.add(strSessionId);
     _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
   }
  
  public void insert(Membership objToSave)
      throws PersistenceException
  {
    _sMethod = INSERT;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }
  
  public void update(Membership objToSave)
      throws PersistenceException
  {
    _sMethod = UPDATE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
  }
  
  public void remove(Membership objToRemove)
      throws PersistenceException
  {
    _sMethod = REMOVE;
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToRemove));
  }
  
  protected static String convertToString(Membership obj)
  throws PersistenceException
  {
    // The default staff assignment persister is cast to the membership implementation, whose
    // persist returns an element instead of filling the document.
    MembershipXmlPersisterImpl persist = 
        (MembershipXmlPersisterImpl)StaffAssignmentXmlPersister.Default.getInstance();
    
    Document doc;
    try {
      doc = XmlUtil.buildDocument();
    } catch (Exception e) {
      throw new PersistenceException(e);
    }    
    
    Element element = persist.persist(obj, doc);
    // The returned element is attached as the document root before encoding.
    doc.appendChild(element);
    String tmp = null;
    try
    {
      tmp = XmlUtil.createEncodedStringFromDoc(doc, false, "UTF-8");
    }
    catch(IOException io)
    {
      throw new PersistenceException(io);
    }
    catch(Exception e)
    {
      throw new PersistenceException(e);
    }
    return tmp;
  }
  
  protected static String convertToString(List<? extends Membership> list)
      throws PersistenceException
  {
    // Concatenates each membership's encoded document between enterprise tags. For two memberships
    // A and B the result is "<enterprise>" + A + B + "</enterprise>", and an empty list gives just
    // the two tags.
    StringBuilder sb = new StringBuilder();
    Iterator<? extends Membership> iter = list.iterator();
    sb.append("<enterprise>");
    while (iter.hasNext()) {
      sb.append(convertToString(iter.next()));
    }
    sb.append("</enterprise>");
    
    return sb.toString();  
  }
}

package blackboard.admin.persist.user.impl.soap.observer;

import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.persist.user.ObserverAssociationXmlPersister;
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

/**
 * This class handles all the serialization / deserialization of data
 * that will go through the SOAP connection for the ObserverAssociation table
 */
public class ClientUtility implements IClientUtility
{  

  /**
   * Returns the nameSpace for the SOAP method invocation
   * @return The nameSpace for the SOAP method invocation
   */
  public String getObjectNameSpace(){return SOAP_URN;}

  /**
   * Returns the name of the method to call using SOAP
   */
  public String getMethodName()
  {
    return _sMethod;
  }

  /**
   * Returns the arguments to be sent to the server
   */
  public Vector<String> getArguments()
  {
    // Returns the live field. A later builder call therefore changes the vector that a caller
    // already holds.
    return _vArgs;
  }
  
  /** 
   * Create Session Method for this object
   */
  public void createSession(String dataSourceBatchUid)
  {
    // As with every builder method, the previous method name and arguments are discarded first.
    _sMethod = CREATE_SESSION;      
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
  }
  /** 
   * Create Session Method for this object
   */
  public void createSession(String dataSourceBatchUid, String session)
  {
    // The caller supplies the session id. The server's two-argument createSession returns nothing.
    _sMethod = CREATE_SESSION;      
    _vArgs.removeAllElements();
    _vArgs.add(dataSourceBatchUid);
    _vArgs.add(session);
  }


  /** 
   * Close Session Method for this object
   */
  public void closeSession(String strSessionId)
  {
    _sMethod = CLOSE_SESSION;      
    _vArgs.removeAllElements();
    _vArgs.add(strSessionId);
  }


  /** 
   * Method that will load a ObserverAssociation with the given batch uids.
   */
  public void load(String obsBatchUid, String usrBatchUid)
  {
    _sMethod = LOAD;      
    _vArgs.removeAllElements();
    // The order matters: observer batch uid first, then user batch uid. This matches the server's
    // load parameters.
    _vArgs.add(obsBatchUid);  
    _vArgs.add(usrBatchUid);  
  }

  
  /** 
   * Method that will load a ObserverAssociation using the given template.
   */
  public void load(ObserverAssociation template) throws PersistenceException
  { 
    _sMethod = LOAD_BY_TEMPLATE;      
    _vArgs.removeAllElements();
    // The server uses only the first association in the template and returns an empty string if
    // there is none.
    _vArgs.add(convertToString(template));
  }

  /** 
   * Create the SOAP Call to go the server
   */
  public void save(List<ObserverAssociation> objList, String strSessionId) throws PersistenceException
  {
    //Call save!
    _sMethod = SAVE;      
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objList));
    _vArgs.add(strSessionId);
    
    // Unlike the person utility, the settings are sent as they are, with no encrypt.password
    // override.
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));   
  }

  
  /**
   * Creates the SOAP Call to go the server!
   * 
   * @exception PersistenceException if there was a problem serializing the object.
   */ 
  public void remove(List<ObserverAssociation> objList) throws PersistenceException
  {
    _sMethod = REMOVE_LIST;      
    _vArgs.removeAllElements();
    // Maps to the server's removeList. An empty list makes the server return null.
    _vArgs.add(convertToString(objList));    
  }
  
  /**
   * Creates the SOAP Call to go the server!
   * 
   * @exception PersistenceException if there was a problem serializing the object.
   */ 
  public void save(ObserverAssociation objToSave) throws PersistenceException
  {
    _sMethod = SAVE;      
    _vArgs.removeAllElements();
    // Without a session id, the server's one-argument save runs and returns the id list.
    _vArgs.add(convertToString(objToSave));    
  }

  /**
   * Creates the SOAP Call to go the server!
   * 
   * @exception PersistenceException if there was a problem serializing the object.
   */ 
  public void save(ObserverAssociation objToSave, String strSessionId) throws PersistenceException
  {
    //Call save!
    _sMethod = SAVE;      
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));
    // The arguments are association XML, then session id, then settings, matching the server's
    // save(obj, session, strProps).
    _vArgs.add(strSessionId);

    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }

  /**
   * Creates the SOAP Call to go the server for the specified object!
   * 
   * @param objToSave the object to be inserted
   * @exception PersistenceException if there was a problem serializing the object.
   */   
  public void insert(ObserverAssociation objToSave) throws PersistenceException
  {
    _sMethod = INSERT;        
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));   
  }

  /**
   * Creates the SOAP Call to go the server!
   * 
   * @exception PersistenceException if there was a problem serializing the object.
   */ 
  public void update(ObserverAssociation objToSave) throws PersistenceException
  {
    _sMethod = UPDATE;      
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToSave));    
  }
  
  /**
   * Creates the SOAP Call to go the server for the specified object!
   * 
   * @param objToRemove the object to be removed
   * @exception PersistenceException if there was a problem serializing the object.
   */   
  public void remove(ObserverAssociation objToRemove) throws PersistenceException
  {
    _sMethod = REMOVE;        
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(objToRemove));   
  }  
  
  
  /**
   * Convenience method to turn the given object into an XML document.
   * 
   * @param obj The object to be turned into XML to be sent to the server
   * @return The encoded String representation of the object to be sent to the server.
   * @exception PersistenceException If there is a problem creating the XML node that represents the blackboard object.
   */
  protected static String convertToString(BbObject obj) throws PersistenceException
  {
    Document doc = null;
    try
    {
      // A new document per object keeps each encoded string standalone.
      doc = XmlUtil.buildDocument();
    }
    catch(Exception e)
    {
      throw new PersistenceException(e);
    }

    Element element = null;
    // The BbObject parameter lets the server's load pass its loaded object directly. Anything
    // other than an ObserverAssociation fails the cast with ClassCastException.
    Persister persister = ObserverAssociationXmlPersister.Default.getInstance();
    element = ((ObserverAssociationXmlPersister)persister).persist((ObserverAssociation)obj, doc);

    doc.appendChild(element);

    String tmp = null;
    try
    {
      
      // Both IOException and any other encoding failure become PersistenceException.
      tmp = XmlUtil.createEncodedStringFromDoc(doc,false,"UTF-8");
    }
    catch(IOException io)
    {
      throw new PersistenceException(io);
    }
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }

    return tmp;
  }
  
  
  protected static String convertToString(List<ObserverAssociation> list) throws PersistenceException
  {
    StringBuilder sb = new StringBuilder();
    Iterator<ObserverAssociation> iter = list.iterator();

    // Each association's separately encoded XML goes inside one enterprise element. An empty list
    // gives an empty enterprise element.
    sb.append("<enterprise>");
    
    while(iter.hasNext())
    {
      sb.append(convertToString(iter.next()));
    }
    
    sb.append("</enterprise>");
    return sb.toString();    
  }

  private String _sMethod;
  private final Vector<String> _vArgs = new Vector<String>();

  /**
   * The namespace and these method names must match the server-side ServerUtility in this package.
   * There is no convert call for associations.
   */
  private static final String SOAP_URN = "ObserverAssociationServerUtility";
  private static final String SAVE = "save";
  private static final String INSERT = "insert";
  private static final String UPDATE = "update";
  private static final String REMOVE = "remove";
  private static final String REMOVE_LIST = "removeList";
  
  private static final String CREATE_SESSION = "createSession";
  private static final String CLOSE_SESSION = "closeSession";
  private static final String LOAD = "load";
  private static final String LOAD_BY_TEMPLATE = "loadByTemplate";   
    
}

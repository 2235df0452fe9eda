package blackboard.admin.persist.user.impl.soap.observer;

import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.persist.user.ObserverAssociationLoader;
import blackboard.admin.persist.user.ObserverAssociationPersister;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.util.ObjectSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class is a class that handles all the serialization / deserialization of data
 * that will go through the SOAP connection for the ObserverAssociationPersister
 */
public class ServerUtility implements IServerUtility
{
  /**
   * Handles the SOAP Call on the server for the specified objects!
   * 
   * @param obj the serialized objects to be inserted
   * @exception PersistenceException if there was a problem with the objects.
   */   
  public static String insert(String obj) throws PersistenceException, ConstraintViolationException, ValidationException
  {
    //Get the Unmarshalled list of blackboard object!
    List<ObserverAssociation> list = unMarshallObjects(obj);

    if (list.isEmpty())
      return "";
    
    ArrayList<String> aList = new ArrayList<String>(list.size());
    
    ObserverAssociationPersister p = ObserverAssociationPersister.Default.getInstance();

    Iterator<ObserverAssociation> iter = list.iterator();
    ObserverAssociation tmp = null;
    //Run through and insert each object
    while(iter.hasNext())
    {
      tmp = iter.next();
      p.insert(tmp);
      aList.add(tmp.getId().toExternalString());    
    }    
    return ObjectSerializer.serializeObject(aList);
  }

  /**
   * Handles the SOAP Call on the server!
   * 
   * @exception PersistenceException if there was a problem with the objects.
   */ 
  public static String update(String obj) throws PersistenceException, ConstraintViolationException, ValidationException
  {
    //Get the Unmarshalled list of blackboard object!
    List<ObserverAssociation> list = unMarshallObjects(obj);
    
    if (list.isEmpty())
      return "";    
    
    ArrayList<String> aList = new ArrayList<String>(list.size());

    ObserverAssociationPersister p = ObserverAssociationPersister.Default.getInstance();

    Iterator<ObserverAssociation> iter = list.iterator();
    ObserverAssociation tmp = null;
    while(iter.hasNext())
    {
      tmp = iter.next();
      p.update(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);
  }


  public static String save(String obj) throws PersistenceException, ConstraintViolationException, ValidationException
  {
    //Get the Unmarshalled list of blackboard object!
    List<ObserverAssociation> list = unMarshallObjects(obj);
    
    if (list.isEmpty())
      return "";    
    
    ArrayList<String> aList = new ArrayList<String>(list.size());

    ObserverAssociationPersister p = ObserverAssociationPersister.Default.getInstance();

    Iterator<ObserverAssociation> iter = list.iterator();
    while(iter.hasNext())
    {
      ObserverAssociation tmp = iter.next();
      p.save(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);
  }

  /**
   * Saves the serialized objects within the given session and returns the serialized results.
   * @param obj the serialized objects
   * @param session the session id
   * @param strProps the serialized settings
   * @throws PersistenceException
   */
  public static String save(String obj, String session, String strProps) throws PersistenceException
  { 
    Properties props = (Properties)ObjectSerializer.deSerializeObject(strProps, ObjectSerializer.PROPERTIES_FILTER);
      
    //Run unmarshall
    List<ObserverAssociation> list = unMarshallObjects(props, obj);
    
    Results results = null;
    ObserverAssociationPersister p = ObserverAssociationPersister.Default.getInstance();
    results = p.save(list, session);
    
    Iterator<ObserverAssociation> iter = list.iterator();
    ArrayList<String> aList = new ArrayList<String>(list.size());
    while(iter.hasNext())
    {
      Identifiable tmp = iter.next();
      aList.add(tmp.getId().toExternalString());
    }
    
    // Store the ID List on the Results
    ((RemoteResults)results).setAttribute(ID_LIST, aList);
    
    return ObjectSerializer.serializeObject(results);
  }
  
  /**
   * Handles the SOAP Call on the server!
   * 
   * @exception PersistenceException if there was a problem with the object.
   */ 
  public static void remove(String obj) throws PersistenceException, ValidationException
  {
    //Get the Unmarshalled list of blackboard object!
    List<ObserverAssociation> list = unMarshallObjects(obj);
    
    if (list.isEmpty())
      return;
    
    ObserverAssociation pObj = list.get(0);
  
    ObserverAssociationPersister p = ObserverAssociationPersister.Default.getInstance();
    p.remove(pObj);
  }

  
  /**
   * Handles the SOAP Call on the server!
   * 
   * @exception PersistenceException if there was a problem with the objects.
   */ 
  public static String removeList(String obj) throws PersistenceException
  {
    //Get the Unmarshalled list of blackboard object!
    List<ObserverAssociation> list = unMarshallObjects(obj);
    if (list.isEmpty())
      return null;
    
    //Get the Persister
    ObserverAssociationPersister p = ObserverAssociationPersister.Default.getInstance();
    return ObjectSerializer.serializeObject(p.remove(list));
  }  
  
  /** 
   * Create Session Method for this object
   */
  public static String createSession(String dataSourceBatchUid) throws PersistenceException
  { 
    return ObserverAssociationPersister.Default.getInstance().createSession(dataSourceBatchUid);
  }
  /** 
   * Create Session Method for this object
   */
  public static void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
  { 
    ObserverAssociationPersister.Default.getInstance().createSession(dataSourceBatchUid, sessionId);    
  }
  /** 
   * Close Session Method for this object
   */
  public static void closeSession(String strSessionId) throws PersistenceException
  { 
    ObserverAssociationPersister.Default.getInstance().closeSession(strSessionId);        
  } 
    
  /**
   * The soap client will call this method to have a library load an object and return it to the client
   * @param obsBatchUid
   * @param usrBatchUid
   * @return String
   * @throws PersistenceException
   */
  public static String load(String obsBatchUid, String usrBatchUid) throws PersistenceException, KeyNotFoundException
  {
    BbObject obj = null;
    ObserverAssociationLoader l = ObserverAssociationLoader.Default.getInstance();
    obj = l.load(obsBatchUid, usrBatchUid);
    
    return ClientUtility.convertToString(obj);
  }
  
  /**
   * The soap client will call this method to have a library load an object base on a template.
   * The returned object(s) from the loader will be return to the client
   * @param template
   * @return String
   * @throws PersistenceException
   */
  public static String loadByTemplate(String template) throws PersistenceException
  {
    //Get the Unmarshalled list of blackboard object!
    List<ObserverAssociation> list = unMarshallObjects(template);
    if (list.isEmpty())
      return "";
    
    // Extract it.
    ObserverAssociation pObj = list.get(0);

    //Get loader!
    ObserverAssociationLoader cLoader = ObserverAssociationLoader.Default.getInstance();
    list = cLoader.load(pObj);
    
    return ClientUtility.convertToString(list);
  }  
    
  
  
  
  /**
   * Utility method used to unmarshall the object
   * @param src the src
   * @return the object that was unmarshalled
   * @throws PersistenceException if there was a problem
   */
  public static List<ObserverAssociation> unMarshallObjects(String src) throws PersistenceException
  {
    return unMarshallObjects(null, src);
  }
  
  /**
   * Utility method used to unmarshall the object
   * @param src the src
   * @return the object that was unmarshalled
   * @throws PersistenceException if there was a problem
   */
  public static List<ObserverAssociation> unMarshallObjects(Properties props, String src) throws PersistenceException
  {
    try
    { 
      RuntimeAuthority ra = new RuntimeAuthority(props, new StringReader(src), Authority.Operation.MANUAL);      
      ra.execute();
      return (List<ObserverAssociation>) ra.getObjectList();
    }
    catch (Exception exc)
    {
      throw new PersistenceException(exc);
    }
  }
  
  public static final String ID_LIST = "observerassociation.id.list";
}

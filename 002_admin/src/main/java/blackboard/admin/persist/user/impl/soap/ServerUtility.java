package blackboard.admin.persist.user.impl.soap;

import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.soap.IServerUtility;
import blackboard.admin.persist.user.IntegrationPersonPersister;
import blackboard.admin.persist.user.PersonLoader;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.authority.RuntimeAuthority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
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
 * This class is a class that handles all the serialization / deserialization of data
 * that will go through the SOAP connection for the PersonPersister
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
    PersonPersister p = (PersonPersister)getPersister();
    List<Person> list = unMarshallObjects(obj);
  
    Person tmp = null;
    //Run through and insert each object
    Iterator<Person> iter = list.iterator();
    ArrayList<String> aList = new ArrayList<String>(list.size());    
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
    PersonPersister p = (PersonPersister) getPersister();
    List<Person> list = unMarshallObjects(obj);

    ArrayList<String> aList = new ArrayList<String>(list.size());
    Person tmp = null;
    Iterator<Person> iter = list.iterator();
    while(iter.hasNext())
    {
      tmp = iter.next();      
      p.update(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);     
  }
  
  
  /**
   * Handles the SOAP Call on the server!
   * 
   * @exception PersistenceException if there was a problem with the objects.
   */ 
  public static String save(String obj) throws PersistenceException, ConstraintViolationException, ValidationException
  {
    PersonPersister p = (PersonPersister) getPersister();
    List<Person> list = unMarshallObjects(obj);

    ArrayList<String> aList = new ArrayList<String>(list.size());
    
    Iterator<Person> iter = list.iterator();
    Person tmp = null;
    while(iter.hasNext())
    {
      tmp = iter.next();
      p.save(tmp);
      aList.add(tmp.getId().toExternalString());
    }
    return ObjectSerializer.serializeObject(aList);    
  }
  
  public static String convert(String obj) throws PersistenceException, ValidationException
  {
    IntegrationPersonPersister p = IntegrationPersonPersister.Default.getInstance();
    List<Person> list = unMarshallObjects(obj);
  
    ArrayList<String> aList = new ArrayList<String>(list.size()); 
    Iterator<Person> iter = list.iterator();
    Person tmp = null;
    while(iter.hasNext())
    {
      tmp = iter.next();
      p.save(tmp, "");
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
    //Get the Persister
    PersonPersister p = (PersonPersister) getPersister();
    
    Properties props = (Properties)ObjectSerializer.deSerializeObject(strProps, ObjectSerializer.PROPERTIES_FILTER);
    
    //Run unmarshall
    List<Person> list = unMarshallObjects(props, obj);
    
    Results results = p.save(list, session);
    Iterator<Person> iter = list.iterator();
    Person tmp = null;
    ArrayList<String> aList = new ArrayList<String>(list.size());
    while(iter.hasNext())
    {
      tmp = iter.next();
      if (Id.isValidPkId(tmp.getId()))
        aList.add(tmp.getId().toExternalString());
      else
        aList.add("");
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
    PersonPersister p = (PersonPersister) getPersister();
    List<Person> list = unMarshallObjects(obj);
    Person person = list.get(0);
    p.remove(person);
  }
  
  /**
   * Handles the SOAP Call on the server!
   * 
   * @exception PersistenceException if there was a problem with the objects.
   */ 
  public static String removeList(String obj) throws PersistenceException
  {
    //Get the Persister
    PersonPersister p = (PersonPersister) getPersister();
    List<Person> list = unMarshallObjects(obj);
    return ObjectSerializer.serializeObject(p.remove(list));    
    
  }
    
  /** 
   * Create Session Method for this object
   */
  public static String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    PersonPersister p = (PersonPersister) getPersister();
    return p.createSession(dataSourceBatchUid);
  }
  /** 
   * Create Session Method for this object
   */
  public static void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
  {
    PersonPersister p = (PersonPersister) getPersister();
    p.createSession(dataSourceBatchUid, sessionId);    
  }
  /** 
   * Close Session Method for this object
   */
  public static void closeSession(String strSessionId) throws PersistenceException
  {
    PersonPersister p = (PersonPersister) getPersister();
    p.closeSession(strSessionId);        
  } 
  

  /**
   * The soap client will call this method to have a library load an object and return it to the client
   * @param batchUid
   * @return String
   * @throws PersistenceException
   */
  public static String load(String batchUid) throws PersistenceException, KeyNotFoundException
  {
    PersonLoader l = (PersonLoader) getLoader();
    Person person = l.load(batchUid);
    return ClientUtility.convertToString(person);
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
    PersonLoader l = (PersonLoader) getLoader();
    List<Person> list = unMarshallObjects(template);
    if(list.size() == 0) return "";
    list = l.load(list.get(0));
    return ClientUtility.convertToString(list);
  }  
  
  /**
   * Method to get the correct persister for this object
   * @return PersonPersister
   * @throws PersistenceException
   */
  private static Persister getPersister() throws PersistenceException { return PersonPersister.Default.getInstance(); }
  
  /**
   * Method to get the correct Loader for this object 
   * @return PersonLoader
   * @throws PersistenceException
   */
  private static Loader getLoader() throws PersistenceException { return PersonLoader.Default.getInstance(); }
  
  /**
   * Utility method used to unmarshall the object
   * @param src the src
   * @return the object that was unmarshalled
   * @throws PersistenceException if there was a problem
   */
  public static List<Person> unMarshallObjects(Properties props, String src) throws PersistenceException
  {
    try
    { 
      RuntimeAuthority ra = new RuntimeAuthority(props, new StringReader(src), Authority.Operation.MANUAL);      
      ra.execute();
      return (List<Person>) ra.getObjectList();
    }
    catch (Exception exc)
    {
      throw new PersistenceException(exc);
    }
  }
  
  /**
   * Utility method used to unmarshall the object
   * @param src the src
   * @return the object that was unmarshalled
   * @throws PersistenceException if there was a problem
   */
  public static List<Person> unMarshallObjects(String src) throws PersistenceException
  {
    return unMarshallObjects(null, src);
  }
  
  public static final String ID_LIST = "person.id.list";
}

package blackboard.admin.persist.user.impl.soap;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.persist.user.PersonXmlPersister;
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

/**
 * This class handles all the serialization / deserialization of data
 * that will go through the SOAP connection for Person objects
 */
public class ClientUtility implements IClientUtility
{
  /**
	 * Returns the nameSpace for the SOAP method invocation
	 * @return The nameSpace for the SOAP method invocation
	 */
	public String getObjectNameSpace(){return SOAP_URN;}
  
  /**
	 * Creates the SOAP Call to go the server for the specified object!
	 * 
	 * @param obj the object to be inserted
	 * @exception PersistenceException if there was a problem serializing the object.
	 */	  
  public void insert(Person obj) throws PersistenceException
  {
    // Each builder method replaces the single pending call. It sets the method name and clears the
    // argument vector before adding the new arguments. Only the most recent call made on this
    // object is what getMethodName and getArguments report.
    _sMethod = INSERT;				
		_vArgs.removeAllElements();
		// The server's insert takes one XML string, which may hold several persons. It answers
		// with a serialized list of their external ids.
		_vArgs.add(convertToString(obj));			
  }

  
	/**
	 * Creates the SOAP Call to go the server to update the given object!
	 */
  public void update(Person obj) throws PersistenceException 
  {
    _sMethod = UPDATE;			
		_vArgs.removeAllElements();
		_vArgs.add(convertToString(obj));
  }

	/** 
	 * Creates the SOAP Call to go the server!
	 */
  public void save(IAdminObject obj, String sessionId)throws PersistenceException 
  {
    // Throws ClassCastException if obj is not a Person.
    save((Person)obj, sessionId);    
  }

  
	/** 
	 * Creates the SOAP Call to go the server!
	 */
  public void convert(Person obj) throws PersistenceException 
  {
    _sMethod = CONVERT;			
		_vArgs.removeAllElements();
		_vArgs.add(convertToString(obj));
  }

  
  /**
	 * Creates the SOAP Call to go the server!
	 * 
	 * @exception PersistenceException if there was a problem serializing the object.
	 */	
	public void save(Person obj) throws PersistenceException
	{
		_sMethod = SAVE;			
		_vArgs.removeAllElements();
		_vArgs.add(convertToString(obj));    
	}
	/**
	 * Creates the SOAP Call to go the server!
	 * 
	 * @exception PersistenceException if there was a problem serializing the object.
	 */	
  public void save(Person obj, String sessionId) throws PersistenceException
  {
    _sMethod = SAVE;			
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(obj));
    // The argument order is fixed: person XML, then session id, then serialized settings. This
    // matches the parameter order of the server's save(obj, session, strProps).
    _vArgs.add(sessionId);
    
    // Disable password encryption in the settings sent along to the server
    Authority.getSettings().setProperty("encrypt.password", "N");    
    // The property is set before serializing, so the settings that are sent carry "N". The server
    // unmarshals the persons with these settings.
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }

	
  /**
	 * Creates the SOAP Call to go the server!
	 * @exception PersistenceException if there was a problem serializing the object.
	 */	
	public void save(List<Person> list) throws PersistenceException
	{
    //Call save!
	  _sMethod = SAVE;			
		_vArgs.removeAllElements();
		// Without a session id, the server's one-argument save runs. It saves each person in turn
		// and returns their ids.
		_vArgs.add(convertToString(list));  
	}


  /** 
   * Create the SOAP Call to go the server
   */
  public void save(List<Person> list, String sessionId) throws PersistenceException
  {
    //Call save!
    _sMethod = SAVE;			
    _vArgs.removeAllElements();
    _vArgs.add(convertToString(list));
    _vArgs.add(sessionId);
    
    // Disable password encryption in the settings sent along to the server
    Authority.getSettings().setProperty("encrypt.password", "N");    
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));
  }


  /**
	 * Creates the SOAP Call to go the server!
	 */
  public void convert(List<Person> list) throws PersistenceException 
  {
    //Call convert!
	  _sMethod = CONVERT;			
		_vArgs.removeAllElements();
		_vArgs.add(convertToString(list));
    
    // Disable password encryption in the settings sent along to the server
    Authority.getSettings().setProperty("encrypt.password", "N");    
    _vArgs.add(ObjectSerializer.serializeObject(Authority.getSettings()));   
  }  
  
	/**
	 * Creates the SOAP Call to go the server!
	 * @exception PersistenceException if there was a problem serializing the object.
	 */	
	public void remove(Person obj) throws PersistenceException
	{
		_sMethod = REMOVE;			
		_vArgs.removeAllElements();
		// The server removes only the first person it finds in the document.
		_vArgs.add(convertToString(obj));
		
	}

	
  /**
    * Creates the SOAP Call to go the server!
	 * @exception PersistenceException if there was a problem serializing the object.
   */	
  public void remove(List<Person> list) throws PersistenceException
  {
    _sMethod = REMOVE_LIST;			
    _vArgs.removeAllElements();
    // REMOVE_LIST maps to the server's removeList, which returns the persister's result in
    // serialized form.
    _vArgs.add(convertToString(list));
  }

  /**
   * Create Session Method for this object
   */
  public void createSession(String dataSourceBatchUid)
  {
    _sMethod = CREATE_SESSION;			
		_vArgs.removeAllElements();
		_vArgs.add(dataSourceBatchUid);
  }
  /**
   * The caller supplies the session id here. The server's two-argument createSession returns
   * nothing, while the one-argument form returns a new session id.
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
	
  /**
   * The server answers with the loaded person as XML, in the same form that convertToString
   * produces.
   */
  public void load(String batchUid)
  {
    _sMethod = LOAD;			
		_vArgs.removeAllElements();
		_vArgs.add(batchUid);  
  }

  
  public void load(Person template) throws PersistenceException
  { 
    // The server uses only the first person in the template document and returns an empty string
    // if there is none.
    _sMethod = LOAD_BY_TEMPLATE;			
		_vArgs.removeAllElements();
		_vArgs.add(convertToString(template));    
  }
  
	/**
	 * Returns the name of the method to call using SOAP
	 */
	public String getMethodName() {return _sMethod;}

	/**
	 * Returns the arguments to be sent to the server
	 */
	public Vector<String> getArguments(){return _vArgs;}
  
	/**
	 * Convenience method to turn the given object into an XML document.
	 * 
	 * @param obj The object we are converting into an XML document.
	 * @return The encoded String representation of the object to be sent to the server.
	 * @exception PersistenceException If there is a problem creating the XML node that represents the blackboard object.
	 */
	protected static String convertToString(Person obj) throws PersistenceException
	{
    PersonXmlPersister persist = PersonXmlPersister.Default.getInstance();
   
    // A new document is built for every object, and the persisted element becomes its root. Each
    // call therefore yields one standalone XML string.
    Document doc = null;
    try
    {
      doc = XmlUtil.buildDocument();
    }
    catch(Exception e)
    {
      throw new PersistenceException(e);
    }  
    Element element = persist.persist(obj, doc);
    doc.appendChild(element);

    String tmp = null;
    try
		{
			// An IOException or any other failure during encoding is wrapped in a
			// PersistenceException.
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
  
  /**
   * Wraps each person's separately encoded XML in one enterprise element. An empty list gives
   * "<enterprise></enterprise>". This is the form the server unmarshals for every call that
   * carries persons.
   */
  protected static String convertToString(List<Person> list) throws PersistenceException
  {
    StringBuilder sb = new StringBuilder();
    Iterator<Person> iter = list.iterator();
    sb.append("<enterprise>");
    while(iter.hasNext())
      sb.append(convertToString(iter.next()));
    
    sb.append("</enterprise>");
    return sb.toString();
  }
	
  /**
   * Collection of strings that represent the arguments to be sent to the server
   */
	private final Vector<String> _vArgs = new Vector<String>();
	/**
	 * Represents which method we are calling using SOAP
	 */
	private String _sMethod;
  
	
	/**
	 * These strings are sent as the namespace and the method to invoke. Each method name must
	 * match a static method on the server-side ServerUtility in this package.
	 */
	private static final String SOAP_URN = "PersonServerUtility";
  private static final String SAVE = "save";
  private static final String INSERT = "insert";
  private static final String UPDATE = "update";
  private static final String REMOVE = "remove";
  private static final String REMOVE_LIST = "removeList";
  
  private static final String CREATE_SESSION = "createSession";
  private static final String CLOSE_SESSION = "closeSession";
  private static final String LOAD = "load";
  private static final String LOAD_BY_TEMPLATE = "loadByTemplate";
  
	private static final String CONVERT = "convert";
  
}

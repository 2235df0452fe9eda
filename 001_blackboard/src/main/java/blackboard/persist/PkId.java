package blackboard.persist;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

/**
 * <code>Id</code> implementation with two key values. 
 * 
 * <pre>
 * DataType dataType = new DataType(Content.class);
 * PkId id = new PkId(container, dataType, "64");
 * System.out.println(id.toExternalString()); //Result is _64_1
 * </pre>
 */
@PublicAPI
public class PkId extends Id
{
  /** Serialization version */
  private static final long serialVersionUID = 8143141241222928654L;

  /** error msg constant  */
  private static final String ERROR_MSG = "Unable to parse provided PkId string [%s].";
  /** Default pk2 value. */
  @Deprecated
  public static final int DEFAULT_PK2 = 1;
  
  /** The pk1 component of the <code>PkId</code> */
  private long _pk1 = -1;
  
  /** The pk2 component of the <code>PkId</code> */
  private int _pk2 = -1;
  
  /**
   * Constructs a PkId with the provided values.
   *
   * @param container to use 
   * @param dataType of associated object
   * @param pk1 value of PkId
   * @param pk2 value of PkId
   * @throws IllegalArgumentException if pk1 or pk2 are negative
   */
  @Deprecated
  public PkId(Container container, DataType dataType, int pk1, int pk2)
      throws IllegalArgumentException
  {
    // The delegated constructor validates pk1 with the default pk2. pk2 is then replaced and
    // checked again.
    this(container, dataType, (long)pk1);
    _pk2 = pk2;
    validateKeyValues();
  }
  
  /**
   * Constructs a PkId with the provided values. Default pk2.
   *
   * @param container to use 
   * @param dataType of associated object
   * @param pk1 value of PkId
   * @throws IllegalArgumentException if pk1 are negative
   */
  public PkId(Container container, DataType dataType, long pk1)
      throws IllegalArgumentException
  {
    super(container, dataType);
    
    _pk1 = pk1;
    _pk2 = DEFAULT_PK2;
    
    validateKeyValues();
  }
   
  /**
   * Constructs a PkId with the provided values.
   *
   * @param container to use 
   * @param dataType of associated object
   * @param strPk1 string value of the pk1 component of PkId (as long)
   * @param strPk2 string value of the pk2 component of PkId (as int)
   * @throws IllegalArgumentException if pk1 or pk2 are negative, missing or cannot be parsed
   */
  @Deprecated
  public PkId(Container container, DataType dataType, String strPk1, String strPk2) throws IllegalArgumentException
  {
    super(container, dataType);
      
    try
    {
      if(strPk1 != null)
      {
        // A null string leaves the field at -1, which validateKeyValues rejects, so null ends in
        // IllegalArgumentException. Text out of range for long (or for int, with pk2) becomes
        // IllegalArgumentException through the catch below.
        _pk1 = Long.parseLong(strPk1); // NOTE: String could be numerically large external input
      }
      
      if(strPk2 != null)
      {
        _pk2 = Integer.parseInt(strPk2); // NOTE: String could be numerically large external input
      }
    }
    catch(NumberFormatException nfe)
    {
      throw new IllegalArgumentException(nfe.getMessage(), nfe);
    }
    
    validateKeyValues();
  }
  
  /**
   * Constructs a PkId with the provided values. Default pk2.
   *
   * @param container to use 
   * @param dataType of associated object
   * @param strPk string value of the pk1 or a valid PkId string form. Format accepted ...
   *   <p><pre>
   *   public long PkId.getKey()
   *   PkId.toString()
   *   PkId.toExternalString()
   *   DataType;PkId.toExternalString()</pre>
   * @throws IllegalArgumentException if pk is negative or cannot be parsed
   */
  public PkId(Container container, DataType dataType, String strPk) throws IllegalArgumentException
  {
    super(container, dataType);
      
    try
    {
      // Test/validate incoming string based on ID PATTERN
      Matcher m = PersistUtil.ID_PATTERN.matcher(strPk);
      if(m.matches())
      {
        String pk1 = m.group(1);
        if (null == pk1)
        {
          // Any pk2 digits in the input are ignored. "_76_5" gives pk1 76 and pk2 1.
          pk1 = m.group(2);
        }
        
        _pk1 = Long.parseLong(pk1); // NOTE: String could be numerically large external input
        _pk2 = DEFAULT_PK2;
      }
      else
      {
        // Test/validate incoming string using the standard dump format.
        // This is a common use-case scenario during debugging where someone cut and paste's the 
        // contents of a call to: System.out.println(myId);
        m = PersistUtil.TOSTRING_PATTERN.matcher(strPk);
        if(m.matches())
        {   
          _pk1 = Long.parseLong(m.group(1)); // NOTE: String could be numerically large external input
          _pk2 = DEFAULT_PK2;
        }
        else
        {
          // Last attempt: the DataType;_pk1_pk2 external id string format
          m = PersistUtil.EXTERNAL_ID_STRING_PATTERN.matcher(strPk);
          if (m.matches())
          {
            // For "a.B;_76_1" pk1 becomes 76. The data type name in the string is not compared
            // with dataType.
            _pk1 = Long.parseLong(m.group(1)); // NOTE: String could be numerically large external input
            _pk2 = DEFAULT_PK2;
          }
          else
          {
              throw new IllegalArgumentException(String.format(ERROR_MSG, strPk));                  
          } 
        }
      }
    }
    catch(PatternSyntaxException pse)
    {
      //unlikely to happen with static pattern
    }
    catch(Exception ee)
    {
      //log security event for invalid PkId detected
      logSecurityEvent(ee, strPk, "exception");
      
      // The mismatch thrown above also passes through this catch, so every unparsable string fires
      // a security event before being rethrown.
      if(ee instanceof IllegalArgumentException)
      {
        throw (IllegalArgumentException) ee;
      }

      throw new IllegalArgumentException(String.format(ERROR_MSG, strPk), ee);
    }
    // After the PatternSyntaxException branch, _pk1 is still -1, so that path also ends here in
    // IllegalArgumentException. The patterns admit only digits, so parsed keys are never negative.
    validateKeyValues();
  }
  
  /**
   * Logs a security event.  Called when an invalid PkId is detected.
   *
   * @param e exception that resulted from invalid PkId
   * @param strPk the Pk id passed in
   * @param action that resulted in the invalid Id
   */
  private void logSecurityEvent(Exception e, String strPk, String action)
  {
    SecurityEvent event = new SecurityEvent(SecurityEventCode.InvalidPkIdDetected, action);

    event.setException(e);
    event.setRequestParameter("id", strPk);

    SecurityEventManager.Factory.getInstance().fireEvent(event);
  }

  /**
   * Validates key values.
   *
   * @throws IllegalArgumentException if the key values are negative
   */
  private void validateKeyValues() throws IllegalArgumentException
  {
    if(_pk1 < 0 || _pk2 < 0)
    {
      throw new IllegalArgumentException("PkId key values must be non-negative.");
    }
  }

  /** @return returns true */
  public boolean isSet()
  {
    return true;
  }

  /**
   * @return Returns the pk1.
   */
  @Deprecated
  public int getPk1()
  {
    // Keys above Integer.MAX_VALUE wrap around. 2147483648 becomes -2147483648.
    return (int) _pk1;
  }
  
  /**
   * Gets the primary key value.
   * @return Returns the key.
   */
  public long getKey()
  {
    return _pk1;
  }

  /**
   * @return Returns the pk2.
   */
  @Deprecated
  public int getPk2()
  {
    return _pk2;
  }

  /**
   * Compares this <code>PkId</code> to another Object.  If the Object is a 
   * <code>PkId</code>, this method compares their data types, containers 
   * and both key values.
   *  
   * @param obj the Object to be compared.
   * @return   <code>true</code> if the objects are equal or <code>false</code> otherwise.
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }

    if(obj instanceof PkId)
    {
      PkId target = (PkId)obj;

      // Ids of the same key but a different type, container or pk2 are not equal. hashCode uses
      // pk1 alone, which stays consistent because equal ids share pk1.
      return hasSameDataType(target) && hasSameContainer(target)
          && _pk1 == target.getKey() && _pk2 == target.getPk2();
    }

    return false;
  }

  /**
   * Let the Id be Comparable for sorting purposes. Throws ClassCastException if the Object is not a
   * PkId.
   * 
   * @param obj the object to be compared.
   * @return Returns -1 if this is less than obj, 0 if this is equals to obj, 1 if this is
   *         greater than obj
   * @throws ClassCastException the obj is not a PkId
   */
  @Override
  public int compareTo(Id obj) throws ClassCastException
  {
    // Data type and container are ignored here, so this can return 0 for ids that equals rejects.
    // A non-PkId argument throws ClassCastException, and a null argument throws
    // NullPointerException.
    PkId anId = (PkId)obj;

    if(_pk1 < anId._pk1)
    {
      return -1;
    }
    else if(_pk1 > anId._pk1)
    {
      return 1;
    }
    else if(_pk2 < anId._pk2)
    {
      return -1;
    }
    else if(_pk2 > anId._pk2)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    return Long.valueOf(_pk1).hashCode();
  }

  /**
   * This is the external representation of this object's 
   * identity.
   * 
   * @return This is the external representation of this object's 
   * identity.
   */
  public String toExternalString()
  {
    // pk1 64 and pk2 1 give "_64_1", the form that ID_PATTERN's second alternative reads back.
    return "_" + _pk1 + "_" + _pk2;
  }

  /**
   * @return a diagnostic formatted string  
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("PkId{");
    // This layout must keep matching PersistUtil.TOSTRING_PATTERN, which parses printed ids back
    // into keys.
    sb.append("key=").append(toExternalString());
    sb.append(", dataType=").append(getDataType());
    sb.append(", container=").append(getContainer());
    sb.append("}");

    return sb.toString();
  }
  
  @Override
  public Object loadObject()
      throws PersistenceException
  {
    try
    {
      BbPersistenceManager mgr;
      mgr = BbPersistenceManager.getInstance(getContainer());
      String loaderType = DataType.toDbLoaderType(this.getDataType());
      Loader loader = mgr.getLoader(loaderType);
      Class<?> loaderClass = loader.getClass();
      // loadById is found by reflection on the loader's runtime class. A missing method, a null
      // loader, or an exception thrown inside loadById all surface as PersistenceException.
      Method method = loaderClass.getMethod("loadById", new Class[] { Id.class });
      return method.invoke(loader, this);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to invoke \"loadById\" method on loader.", e);
    }
  }

  @Override
  public void setContainer()
  {
    // Takes the container of the current default database persistence manager.
    this.setContainer(PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer());
  }
}

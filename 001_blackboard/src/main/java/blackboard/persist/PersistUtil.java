package blackboard.persist;

import blackboard.persist.datatypeext.DataTypeExtension;
import blackboard.persist.datatypeext.DataTypeExtensionFactory;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for Id related tasks.
 *
 */
public class PersistUtil
{
  /** Allowed pattern for extracting a valid PkId out of a string value */
  static final Pattern ID_PATTERN = Pattern.compile("^(\\d+)$|^_?(\\d+)_\\d+$");
  /** The standard format of an Id.toString() method call */
  static final Pattern TOSTRING_PATTERN = Pattern.compile("^PkId\\{key=_(\\d+)_\\d+, dataType=.*, container=.*\\}$");
 
  /** DataType;_pk1_pk2 format */
  static final Pattern EXTERNAL_ID_STRING_PATTERN = Pattern.compile("^[a-z-A-Z\\d_$\\.]+;_(\\d+)_\\d+$");
  
  /**
   * Create an id String value using the following format...
   * <p>DataType.getName() + ";" + id.toExternalString()</p>
   * @param id The id to extract values for.
   * @return Formatted String value that represents the <code>Id</code> provided.
   */
  public static String createExternalIdString(Id id)
  {
    // For a PkId with key 64 and pk2 1, this yields the data type's name followed by ";_64_1". The
    // id must not be null.
    return id.getDataType().getName() + ";" + id.toExternalString();
  }
  
  /**
   * <p>Generates a list of ids for the provided parameters.  
   * Features: parses a comma separated string value and generates an <code>Id</code> 
   * of the given type for each extracted id value.</p>
   * 
   * @param type The <code>DataType</code> for the <code>Id</code> to generate.
   * @param commaSepString A comma separated <code>String</code> of key values that are used to 
   * create a collection of <code>Id</code> instances.
   * @return List An array with many ids instances. 
   * @throws PersistenceException May be thrown during <code>Id</code> persistence manager features.
   */
  public static List<Id> generateIdsFromCommaSeparatedString(DataType type, String commaSepString) throws PersistenceException
  {
    // Prebuild this manager for performance
    BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

    List<Id> ids = new ArrayList<Id>();
    // split drops trailing empty pieces, so "1,2," yields two entries. An empty string still
    // yields one empty entry. Pieces are not trimmed, so " 2" is passed on with its space. A null
    // string throws NullPointerException.
    String[] strIds = commaSepString.split(",");
    for(String strId : strIds)
    {
      // One manager, fetched before the loop, serves every entry. The first entry that fails
      // aborts the call and no partial list is returned.
      ids.add(bbPm.generateId(type, strId));
    }

    return ids;
  }
  /**
   * <p>Generates an array of ids from the provided parameters.</p>
   * @param type The <code>DataType</code> for the <code>Id</code> to generate.
   * @param strIds Array of key values that are used to create a collection of <code>Id</code> instances.
   * @return List An array with many ids instances. 
   * @throws PersistenceException May be thrown during <code>Id</code> persistence manager features.
   */
  public static List<Id> generateIds(DataType type, String[] strIds) throws PersistenceException
  {
    // Prebuild this manager for performance
    BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

    List<Id> ids = new ArrayList<Id>();
    for(String strId : strIds)
    {
      ids.add(bbPm.generateId(type, strId));
    }
   
    return ids;
  }
  
  /**
   * <p>Generates an array of ids from the provided parameters.</p>
   * @param strIds Array of key values that are used to create a collection of <code>Id</code> instances.
   * @return List An array with many ids instances. 
   * @throws IllegalArgumentException May be thrown during invalid <code>Id</code> conversion.
   * @throws PersistenceException May be thrown during <code>Id</code> persistence manager features.
   */
  public static List<Id> generateIds(String[] strIds) throws IllegalArgumentException, PersistenceException
  {
    List<Id> ids = new ArrayList<Id>();
    for(String strId : strIds)
    {
      // Each entry must carry the "DataType;key" form. The first bad entry throws and discards the
      // ids already built.
      Id id = generateId(strId);
      ids.add(id);
    }
   
    return ids;
  }  
  
  /** 
   * <p><code>Id</code> generation from an id string value. Needs to meet the following characteristics</p>
   * Input example ... "blackboard.platform.plugin.PlugIn;76" <br/>
   * Can work for all common formats with a sub string character parser for ';'.
   * @param fullId The value to be transformed into an <code>Id</code>
   * @return Id Instance populated from the inbound string value
   * @throws IllegalArgumentException May be thrown during invalid <code>Id</code> conversion.
   * @throws PersistenceException May be thrown during <code>Id</code> persistence manager features.
   */
  public static Id generateId(String fullId) throws IllegalArgumentException, PersistenceException
  { 
    BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

    try
    {
      // Only the first ';' splits the input. For "a.B;76" the class name is "a.B" and the key text
      // is "76".
      int index = fullId.indexOf(';');
      // If we don't have the correct characteristic, raise invalid exception.
      if (index == -1)
      {
        throw new IllegalArgumentException("No DataType value found in id string: " + fullId);
      }

      String className = fullId.substring(0, index);
      String idValue = fullId.substring(index + 1);
      DataType dataType;
      try
      {
        // Lookup order: Class.forName with this class's loader, then the extension registry, then
        // the thread's context class loader. A name that resolves to a loadable class never
        // reaches the extension registry.
        dataType = new DataType(Class.forName(className));
      }
      catch(ClassNotFoundException cnfe)
      {
        // didn't find by name, now attempt by extension
        DataTypeExtension extension = DataTypeExtensionFactory.getDataTypeExtensionByClassName(className); 
        if(null == extension) //Still null so try the context class loader
        {
          // If this also fails, the ClassNotFoundException reaches the outer catch.
          dataType = new DataType(Class.forName(className, true, Thread.currentThread().getContextClassLoader()));
        }
        else
        {
          dataType = extension.getDataType();
        }
      }
      
      return bbPm.generateId(dataType, idValue);
    }
    catch(ClassNotFoundException cnfe)
    {
      // The ClassNotFoundException is not attached as the cause.
      throw new IllegalArgumentException("DataType value can not be mapped to a valid type.");
    }
  }
  
  /**
   * <p>Generates a state that provides a recommendation regarding whether or not an object reference
   * based on a mapping, requires a new or special insert.</p>
   * @param target Instance thats state will be analyzed.
   * @param map Metadata for the inbound instance.
   * @return boolean Whether or not a new row should be inserted as a result of this instance.
   */
  @SuppressWarnings("deprecation")
  public static boolean willRequireInsert(Object target, DbObjectMap map)
  {
    Container container = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer();

    return willRequireInsert(container, target, map);
  }

  /**
   * <p>Generates a state that provides a recommendation regarding whether or not an object reference
   * based on a mapping, requires a new or special insert.</p>
   * @param container The container in which the resources was saved.
   * @param target Instance thats state will be analyzed.
   * @param map Metadata for the inbound instance.
   * @return boolean Whether or not a new row should be inserted as a result of this instance.
   */
  public static boolean willRequireInsert(Container container, Object target, DbObjectMap map)
  {
    try
    {
      // get ID from DTO
      Id id = (Id)map.getTargetValue(target, "id");
      // A failed read or cast of the "id" property also lands in the catch. An id that cannot be
      // read therefore counts as needing an insert.
      return willRequireInsert(container, id);
    }
    catch(Exception e)
    {
      // getting here might very well be a problem, but likely not
      return true;
    }

  }

  /**
  * <p>Generates a state that provides a recommendation regarding whether or not an object reference
  * based on a mapping, requires a new or special insert.</p>
   * @param id The id that is to be analyzed.
   * @return boolean Whether or not a new row should be inserted as a result of this instance.
   */
  @SuppressWarnings("deprecation")
  public static boolean willRequireInsert(Id id)
  {
    Container container = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer();

    return willRequireInsert(container, id);
  }
  
  /**
  * <p>Generates a state that provides a recommendation regarding whether or not an object reference
  * based on a mapping, requires a new or special insert.</p>
  * @param container The container in which the resources was saved.
  * @param id The id that is to be analyzed.
  * @return boolean Whether or not a new row should be inserted as a result of this instance.
  */
  public static boolean willRequireInsert (Container container, Id id)
  {
    // Any exception, including one from a null container, yields true, so a doubtful id leads to
    // an insert.
    try
    {
      // An id that is valid to the container has already been inserted and requires an update instead
      return !container.isValidId(id);
    }
    catch(Exception e)
    {
      // getting here might very well be a problem, but likely not
      return true;
    }
  
  }

  /**
   * Gets the safe string form of an ID, regardless of null or value status.
   * @param id An ID to return the string value of.
   * @return String The value of the ID in String format.  If <code>Id</code> was null - value is the 
   * String representation of <code>"null"</code> else it is the non-null ID value.
   */
  public static String getSafeIdString(Id id) 
  {
    if(null == id)
    {
      return "null";
    }
    
    return id.toExternalString();
  }

  /**
   * <p>Denotes (by bb property) whether or not the inbound IDs are forced/required to be strictly
   * valid.</p>
   * 
   * <p>The property that is evaluated is <code>blackboard.use.strict.id.values</code>.</p>
   * 
   * @return boolean Flag that denotes whether or not we are using Strict ID validation.
   */
  public static boolean useStrictIdValues()
  {
    // The value is fixed when the holder class is first initialised. Later property changes are
    // not seen while this class stays loaded.
    return ConfigurationHolder.USE_STRICT;
  }

  /**
   * Implementation of the initialization on demand holder pattern.
   * The holder class is only loaded by the JVM when it is first needed, so the
   * property is read lazily and only once.
   *
   */
  private static final class ConfigurationHolder 
  {
    /**
     * If the configuration lookup throws here, the holder's class initialisation fails, and every
     * later call to useStrictIdValues fails as well.
     */
    private static final boolean USE_STRICT = getUseStrict(); 

    /**
     * Internal that retrieves the property that denotes whether or not the inbound IDs are forced/required to be strictly
     * valid.
     * 
     * @return boolean Indicates whether or not to use strict ID checking/validation
     */
    private static boolean getUseStrict()
    {
      ConfigurationService cs = ConfigurationServiceFactory.getInstance();
      
      // defaults to 'false' when the property is not present
      return "true".equals(cs.getBbProperty("blackboard.use.strict.id.values", "false"));
    }
  }

  /**
   * Verifies that the provided id string is of a valid form, to sufficiently model a valid <code>PkId</code>.
   * 
   * @param strPk <code>String</code> representation of a <code>PkId</code>
   * @return boolean does the provided string appear to comprise a valid PkId string value; false for null
   */
  public static boolean isValidPkId(String strPk)
  {
    try 
    {
      // A null strPk makes matcher throw NullPointerException, which the catch below turns into
      // false.
      Matcher m = ID_PATTERN.matcher(strPk);
      if(m.matches())
      {
        // Group 1 is set for bare digits such as "76". Group 2 is set for "_76_1" or "76_1".
        // Exactly one of them is non-null.
        String pk1 = m.group(1);
        if (null == pk1)
        {
          pk1 = m.group(2);
        }
        // NOTE: String could be numerically large external input - catch/validate pk1 valid parsing
        Long.parseLong(pk1); // validate parse
        // Digits beyond the long range, such as 20 nines, throw NumberFormatException and give
        // false. The pk2 digits are only matched, never parsed.
        return true;
      }
      
      // Test/validate incoming string using the standard dump format.
      // This is a common use-case scenario during debugging where someone cut and paste's the 
      // contents of a call to: System.out.println(myId);
      m = TOSTRING_PATTERN.matcher(strPk);
      // Only the key is checked. The dataType and container text may be anything.
      if(m.matches())
      {
        // NOTE: String could be numerically large external input - catch/validate pk1 valid parsing
        Long.parseLong(m.group(1)); // validate parse
        return true; 
      }
    }
    catch(NullPointerException npe) 
    {
      // null input -- don't error
      return false;
    } 
    catch(NumberFormatException en)
    { 
      // simply return false and leave the error handling to the caller
      return false;
    }  
    
    // The "DataType;_pk1_pk2" form is not accepted here, although the PkId string constructor
    // accepts it.
    return false;
  }
}

package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseDbMarshaller;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *
 * This class is simple implementation of <code>DbObjectMap</code> useful
 * for derived classes that wish to quickly implement their persistent
 * classes.
 *
 */
public class SimpleDbObjectMap extends AbstractDbObjectMap
{

  /**
   * The table name for this Map
   */
  protected final String _tableName;
  /**
   * The alias name for this table
   */
  protected final String _tableAlias;

  /**
   * The class of the objects represented by this map.
   *
   */
  protected final Class<?> _objectClass;

  /**
   * The mappings for this class, keyed by name.
   */
  protected LinkedHashMap<String, Mapping> _mapping;
  
  /**
   * Post-processors run in the order they were added.
   */
  private ArrayList<UnmarshallingPostProcessing> _unmarshallingPostProcessingList = new ArrayList<UnmarshallingPostProcessing>();

  private final ValueHandler _valueHandler;
  private boolean _hasLobs = false;

  /**
   * Simple constructor.
   *
   * @param objectClass The class that extends <code>DataBaseObject</code> that
   * is represented by this map.
   * @param tableName The table name of the object represented by the map.
   * @param handler The value handler that flushes the values from the object.
   */
  public SimpleDbObjectMap(Class<?> objectClass, String tableName, ValueHandler handler)
  {
    // An empty string serves as the table alias.
    this(objectClass, tableName, "", handler);
  }

  /**
   * Complete instantiation of the simple object map.
   * 
   * @param objectClass The <code>DataBaseObject</code> class
   * @param tableName Table name represented by this <code>DataBaseObject</code>
   * @param tableAlias Alias for that table
   * @param handler The value handler that flushes the values from the object.
   */
  public SimpleDbObjectMap(Class<?> objectClass, String tableName, String tableAlias, ValueHandler handler)
  {
    super();
    _objectClass = objectClass;
    _tableName = tableName;
    _tableAlias = tableAlias;
    // A LinkedHashMap keeps the order in which mappings were added, and getMappingList and
    // getPrimaryKeyMapping follow that order.
    _mapping = new LinkedHashMap<String, Mapping>();
    _valueHandler = handler;
  }

  /**
   * Return the table name of the map.
   *
   * @return String representing the table name.
   */
  public String getTableName()
  {
    return _tableName;
  }

  /**
   * Return the value hander used by this map.
   *
   * @return The value handler used by this map.
   */ 
  protected ValueHandler getValueHandler()
  {
    return _valueHandler;
  }

  /**
   * Return the alias for the table.
   *
   * @return String representing the table alias.
   */
  public String getAliasTableName()
  {
    return _tableAlias;
  }

  /**
   * Instantiates an object of type <code> DataBaseObject</code>,  as defined
   * by the mapping.  This method returns an un-cached instance, so the return
   * value of this method should not be considered unique within the context of
   * DbContainer processing.
   * <p/>
   * This method will throw if it cannot construct an object, but we keep it
   * here, throwing SQLException, so that subclasses the procrastinate the
   * creation of new objects being created with the resultset have the ability
   * to throw.
   *
   * @param rst the resultset.
   * @param strTableAlias a prefix to use before the column names in the
   *                      resultset.
   * @return the un-initialized <code>DataBaseObject</code>
   * @throws PersistenceException if there is another error in newly creating the
   *                              object
   */
  public Object newObjectInstance(ResultSet rst, String strTableAlias)
      throws PersistenceException, SQLException
  {
    try
    {
      // Requires an accessible no-argument constructor; any failure is wrapped in a
      // PersistenceException naming the class.
      return _objectClass.newInstance();
    }
    catch (Exception err)
    {
      String msg = "Could not instantiate object of type: " + _objectClass
          + ": " + err.getMessage();
      throw new PersistenceException(msg, err);
    }
  }

  /**
   * Adds a mapping to this object.  This can be called various number of times
   * per object of type <code> DataBaseObject</code>.
   *
   * @param am A mapping that should be added.
   * @throws RuntimeException if am.getName() is duplicated in the list of
   * mappings
   */
  public void addMapping(Mapping am)
  {
    // Names must be unique; a duplicate throws instead of silently replacing the earlier mapping.
    if (_mapping.containsKey(am.getName()))
    {
      throw new RuntimeException("A mapping with same name [" + am.getName() +
          "] already exists.");
    }
    _mapping.put(am.getName(), am);
    // _hasLobs is set here only; removeMapping does not clear it, so it stays true once any LOB
    // mapping has been added.
    if(am instanceof IDbLobMapping)
    {
      _hasLobs = true;
    }
  }
  
  public void removeMapping(String strName)
  {
    Mapping map = getMapping(strName);
    if(map != null)
    {
      // Removing an absent name does nothing.
      _mapping.remove(strName);
    }    
  }
  
  /**
   * Return A mapping for a given name.
   *
   * @param strName the name of the mapping to get from this object.
   *
   * @return the mapping if it exists else null
   */
  public Mapping getMapping(String strName)
  {
    return _mapping.get(strName);
  }

  /**
   * Return the entire mapping list for this class.
   *
   * @return All <code>Mapping</code>s as a list.
   */
  public List<Mapping> getMappingList()
  {
    // Returns a copy, so callers cannot change the map through the list.
    return new ArrayList<Mapping>(_mapping.values());
  }

  /**
   * Add an unmarshalling post process to the class for processing once the
   * class has been un-marshalled from the database.
   *
   * @param upp The un-marshalling post process that will execute on the
   * un-marshalled object.
   */
  public void addUnmarshallingPostProcessing(UnmarshallingPostProcessing upp)
  {
    _unmarshallingPostProcessingList.add(upp);
  }

  /**
   * Returns all of the un-marshalling post processing objects on the this map.
   *
   * @return All of the un-marshalling post processing objects set on this
   * map
   */
  public List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing()
  {
    // Returns the live list, so callers can add to it or clear it directly.
    return _unmarshallingPostProcessingList;
  }

  /**
   * Clones the object giving a new reference to a copied object.
   *
   * @return A clone of the object
   */
  public Object clone()
  {
    // The map and list are cloned shallowly: each clone has its own containers but shares the
    // Mapping and post-processor instances.
    DbObjectMap map = (DbObjectMap)super.clone();
    ((SimpleDbObjectMap) map)._mapping =
        (LinkedHashMap<String, Mapping>)_mapping.clone();
    
    ((SimpleDbObjectMap) map)._unmarshallingPostProcessingList =
      (ArrayList<UnmarshallingPostProcessing>)_unmarshallingPostProcessingList.clone();

    return map;
  }

  /**
   * Indicates whether or not this object map has Lobs.
   * 
   * @return boolean
   */
  public boolean hasLobs()
  {
    return _hasLobs;
  }

  public DbMarshaller getMarshaller()
  {
    return new BaseDbMarshaller(this);
  }

  public DbUnmarshaller getUnmarshaller()
  {
    return new DbBbObjectMapUnmarshaller(this);
  }

  public DbUnmarshaller getUnmarshaller(String alias)
  {
    return new DbBbObjectMapUnmarshaller(this, alias);
  }

  /**
   * Return the primary key mapping.
   *
   * @return The primary key mapping or null if there isn't one
   */
  public Mapping getPrimaryKeyMapping()
  {
    // When several mappings are flagged as the primary key, the one added first is returned.
    for (Mapping entry : _mapping.values())
    {
      if (entry.getIsPrimaryKey())
      {
        return entry;
      }
    }
    // Didn't find a Primary Key
    return null;
  }

  public Object getTargetValue(Object target, String mappingName)
      throws PersistenceException
  {
    return getValueHandler().getTargetValue(target, this, mappingName);
  }

  public void setTargetValue(Object target, String mappingName, Object obj)
      throws PersistenceException
  {
    getValueHandler().setTargetValue(target, this, mappingName, obj);
  }
}

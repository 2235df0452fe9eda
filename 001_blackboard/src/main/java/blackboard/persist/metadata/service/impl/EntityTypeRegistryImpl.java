/*
 * Maps entity keys to records that hold a class name, table name, extension table prefix and
 * primary key, extensible and displayable flags, and a map factory builder class name. serviceInit
 * reads each Properties set registered under the blackboard.platform.entityTypes extension point
 * and turns each group of blackboard.entity.<key>.<attribute> properties into one record in
 * _registry. Each key lookup checks _registry first. On a miss it asks DataTypeExtensionFactory
 * for a data type extension, and it throws EntityTypeNotFoundException when neither source
 * answers. Lookups by Class or DataType first resolve a key through getKey and then follow the
 * key-based path.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.datatypeext.DataTypeExtension;
import blackboard.persist.datatypeext.DataTypeExtensionFactory;
import blackboard.persist.metadata.service.EntityTypeNotFoundException;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation of a EntityTypeRegistry. Entities are specified by a key,
 * POJO Java class name, a Map Factory builder class, and table names.
 */
public class EntityTypeRegistryImpl implements EntityTypeRegistry, CorePlatformService, SingletonService
{
  /**
   * system configuration parameter name
   */
  public static final String CONFIG_PARAM = "blackboard.service.entitytyperegistry.param.config";

  /**
   * Prefix for entry configuration
   */
  private static final String CONFIG_PREFIX = "blackboard.entity.";

  /**
   * Key-to-record store filled by loadEntityTypesFromProperties and addEntry. Because it is a
   * HashMap, the order in which getKey and the entry set walk its values is unspecified.
   */
  private final Map<String, ImmutableRecord> _registry = new HashMap<String, ImmutableRecord>();

  /**
   * Assigned only in serviceInit, so the logging in getDataType depends on serviceInit having run
   * first.
   */
  private LogService _log;

  /**
   * Retrieve the class name registered for the specified key
   * 
   * @param key
   *          a String key
   * @return the class name of the entity
   * @throws EntityTypeNotFoundException
   *           if there is no entry associated with that key
   */
  public String getClassName(String key)
  {
    String className = null;
    // Registered records take priority, and the extension factory is asked only when the key is
    // not in _registry.
    EntityRecord e = _registry.get(key);
    if (null == e)
    {
      DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
      if (dataTypeExtension != null)
      {
        className = dataTypeExtension.getEntityRecord().getClassName();
      }
    }
    else
      className = e.getClassName();
    // A null class name counts as not found, whether it comes from an unknown key or from a record
    // loaded without an .impl property.
    if (className == null)
      throw new EntityTypeNotFoundException("Entity type not found for key: " + key);
    return className;
  }

  /**
   * The class name comes from getClassName, so an unknown key throws before any class loading is
   * attempted.
   */
  public DataType getDataType(String key)
  {
    String className = getClassName(key);
    Class<?> typeClass = null;
    try
    {
      typeClass = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // When the named class cannot be loaded, the data type extension for the same key supplies
      // the DataType instead.
      DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
      if (dataTypeExtension != null)
        return dataTypeExtension.getDataType();
      else
      {
        _log.logDebug(e.getMessage(), e);
      }
    }
    return new DataType(typeClass);
  }

  /**
   * Retreive the key associated with the specified className
   * 
   * @param className
   *          a POJO class name
   * @return a key
   * @throws EntityTypeNotFoundException
   *           if there is no entry
   */
  public String getKey(String className)
  {
    if (null == className)
      throw new NullPointerException("className is null");

    // iterate over the values
    Collection<ImmutableRecord> entries = _registry.values();

    // Linear scan that returns the first record whose class name matches. If two keys share a
    // class name, which key is returned depends on HashMap order.
    for (ImmutableRecord entry : entries)
    {
      if (entry.getClassName().equals(className))
        return entry.getKey();
    }
    // The extension factory is searched by class name only after no registered record matches.
    DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByClassName(className);
    if (dataTypeExtension != null)
      return dataTypeExtension.getKey();
    else
      throw new EntityTypeNotFoundException("Entity type not found for class: " + className );
  }

  /**
   * Delegates with Class.getName(), so the match is against the binary class name stored in each
   * record.
   */
  public String getKey(Class<?> dataObjectClass)
  {
    if (null == dataObjectClass)
      throw new NullPointerException("dataObjectClass is null");
    else
      return getKey(dataObjectClass.getName());
  }

  /**
   * Resolves through DataType.getName(), which has to equal a registered class name or an
   * extension's class name, or else getKey throws.
   */
  public String getKey(DataType dataType)
  {
    if (null == dataType)
      throw new NullPointerException("dataType is null");
    else
      return getKey(dataType.getName());
  }

  /**
   * Returns a Set containing all existing entity type registry entries. The
   * registry entries are not cloned, so the calling program should treat each
   * record as immutable.
   * 
   * @return a Set
   */
  public Set<EntityRecord> getEntrySet()
  {
    // Each call creates a new view, but the view reads _registry directly. It therefore lists only
    // records held here, not extension-supplied types, and it reflects later addEntry and
    // removeEntry calls.
    return new RegistryEntrySet();
  }

  /**
   * @see blackboard.persist.metadata.service.EntityTypeRegistry#isExtensible(blackboard.persist.DataType)
   */
  public boolean isExtensible(DataType dataType)
  {
    // An unknown type makes getKey or getEntry throw EntityTypeNotFoundException; the method does
    // not return false.
    return isExtensible(getKey(dataType));
  }

  /**
   * @see blackboard.persist.metadata.service.EntityTypeRegistry#isExtensible(java.lang.String)
   */
  public boolean isExtensible(String key)
  {
    return getEntry(key).isExtensible();
  }

  /**
   * @see blackboard.persist.metadata.service.EntityTypeRegistry#isExtensible(java.lang.Class)
   */
  public boolean isExtensible(Class<?> dataObjectClass)
  {
    return isExtensible(getKey(dataObjectClass));
  }

  public boolean isDisplayable(DataType dataType)
  {
    return isDisplayable(getKey(dataType));
  }

  public boolean isDisplayable(String key)
  {
    return getEntry(key).isDisplayable();
  }

  public boolean isDisplayable(Class<?> dataObjectClass)
  {
    return isDisplayable(getKey(dataObjectClass));
  }

  public String getTableName(String key)
  {
    String tableName = null;
    EntityRecord e = _registry.get(key);
    if (null == e)
    {
      DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
      if (dataTypeExtension != null)
      {
        tableName = dataTypeExtension.getEntityRecord().getTableName();
      }
    }
    else
      tableName = e.getTableName();
    // A record whose .table property was absent holds a null table name, so it is reported as not
    // found just like an unknown key.
    if (tableName == null)
      throw new EntityTypeNotFoundException("Entity type not found for key: " + key);
    return tableName;
  }

  /**
   * @see blackboard.persist.metadata.service.EntityTypeRegistry#getTableName(blackboard.persist.DataType)
   */
  public String getTableName(DataType dataType)
  {
    return getTableName(getKey(dataType));
  }

  public String getExtensionTablePrefix(DataType dataType)
  {
    return getExtensionTablePrefix(getKey(dataType));
  }

  public String getExtensionTablePrefix(String key)
  {
    String extensionTablePrefix = null;
    EntityRecord e = _registry.get(key);
    if (null == e)
    {
      DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
      if (dataTypeExtension != null)
      {
        extensionTablePrefix = dataTypeExtension.getEntityRecord().getExtensionTablePrefix();
      }
    }
    else
      extensionTablePrefix = e.getExtensionTablePrefix();
    // For records built in this class, the prefix falls back to the table name. It is null only
    // when neither an extension table nor a table name was set, or when the key is found nowhere.
    if (extensionTablePrefix == null)
      throw new EntityTypeNotFoundException("Entity type not found for key: " + key);
    return extensionTablePrefix;
  }

  /**
   * @see blackboard.persist.metadata.service.EntityTypeRegistry#getEntry(java.lang.String)
   */
  public EntityRecord getEntry(String key)
  {
    EntityRecord e = _registry.get(key);
    if (null == e)
    {
      DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
      if (dataTypeExtension != null)
        e = dataTypeExtension.getEntityRecord();
    }
    if (null == e)
      throw new EntityTypeNotFoundException("Entity type not found for key: " + key);
    return e;
  }

  /**
   * @see blackboard.persist.metadata.service.EntityTypeRegistry#getEntry(blackboard.persist.DataType)
   */
  public EntityRecord getEntry(DataType dataType)
  {
    // getKey already throws for an unknown type. The extension lookup by class name below
    // therefore runs only when the resolved key is not in _registry, which happens when getKey
    // found it through an extension.
    EntityRecord e = _registry.get(getKey(dataType));
    if (null == e)
    {
      DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByClassName(dataType.getName());
      if (dataTypeExtension != null)
        e = dataTypeExtension.getEntityRecord();
    }
    if (null == e)
      throw new EntityTypeNotFoundException("Entity type not found for data type: " + dataType);
    return e;
  }

  /**
   * Used by the getEntrySet method to include all entity type records in the
   * registry. It is a live view backed by the registry's values.
   */
  private class RegistryEntrySet extends AbstractSet<EntityRecord>
  {
    /**
     * Only iterator and size are defined, and AbstractSet derives the other operations from them.
     * contains on an ImmutableRecord therefore matches any record with the same class name.
     * Removing through the iterator removes from _registry itself, because this is the HashMap
     * values iterator.
     */
    @Override
    public Iterator iterator()
    {
      return _registry.values().iterator();
    }

    @Override
    public int size()
    {
      return _registry.size();
    }
  }

  /**
   * Properties sets are loaded in the order the extension registry returns them. A key that
   * appears again replaces the earlier record and logs a duplicate error.
   */
  public void serviceInit(ConfigurationService config)
  {
    _log = LogServiceFactory.getInstance();

    Collection<Properties> propertyList = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.entityTypes");

    for (Properties p : propertyList)
    {
      loadEntityTypesFromProperties(p);
    }
  }

  /** @see #loadEntityTypesFromProperties(Properties) **/
  protected void loadEntityTypesFromProperties(File propertyFile) throws IOException
  {
    // Reads the file through PropertiesUtil and then takes the same path as a Properties argument.
    // A read failure surfaces as the declared IOException.
    Properties props = PropertiesUtil.loadFromFile(propertyFile);
    loadEntityTypesFromProperties(props);
  }

  /**
   * Loads the entity registry from a Properties object.
   * @param props
   */
  protected void loadEntityTypesFromProperties(Properties props)
  {
    // Keys are collected first because each key appears once per attribute property. The Set makes
    // each key produce only one record.
    Set<String> entityKeys = new HashSet<String>();
    for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();)
    {
      String name = (String) e.nextElement();
      if (name.startsWith(CONFIG_PREFIX))
      {
        name = name.substring(CONFIG_PREFIX.length());
        // Cuts at the last dot: 'blackboard.entity.course.impl' yields 'course', and
        // 'blackboard.entity.a.b.table' yields 'a.b'. Each name with the prefix needs a dot after
        // it, since lastIndexOf returns -1 otherwise and substring throws.
        name = name.substring(0, name.lastIndexOf('.'));
        entityKeys.add(name);
      }
    }

    for (String key : entityKeys)
    {
      // A key without .impl gets a null class name, which getClassName later reports as not found.
      String className = props.getProperty(CONFIG_PREFIX + key + ".impl");
      // Boolean.valueOf treats only a case-insensitive 'true' as true, so an absent value or any
      // other text gives false.
      String extensible = props.getProperty(CONFIG_PREFIX + key + ".extensible", "false");
      String displayable = props.getProperty(CONFIG_PREFIX + key + ".displayable", "false");
      String tableName = props.getProperty(CONFIG_PREFIX + key + ".table");
      // Both extension settings default from the table name. Table 'course_main' with neither
      // setting given yields prefix 'course_main' and primary key 'course_main_pk1'.
      String extensionTablePrefix = props.getProperty(CONFIG_PREFIX + key + ".extensiontable", tableName);
      String extensionTablePK = props.getProperty(CONFIG_PREFIX + key + ".extensiontablepk", this.getDefaultExtensionPK(tableName));
      String mapFactoryBuilderClass = props.getProperty(CONFIG_PREFIX + key + ".mapFactoryBuilder");

      addEntry(key, className, tableName, extensionTablePrefix, extensionTablePK, Boolean.valueOf(extensible).booleanValue(), Boolean.valueOf(displayable).booleanValue(), mapFactoryBuilderClass);
    }
  }
  
  /**
   * If the table name is null, string concatenation yields the text 'null_pk1'.
   */
  private String getDefaultExtensionPK(String tableName)
  {
    return tableName + "_pk1";
  }

  /**
   * Add or overwrite an entry with explicit extension table settings
   * 
   * @param key
   * @param className
   * @param tableName
   * @param extensionTablePrefix
   * @param extensionTablePK
   * @param extensible
   * @param displayable
   * @param mapFactoryBuilderClass
   */
  private void addEntry(String key, String className, String tableName, String extensionTablePrefix, String extensionTablePK, boolean extensible, boolean displayable, String mapFactoryBuilderClass)
  {
    ImmutableRecord entry = new ImmutableRecord(key, className, tableName, extensionTablePrefix, extensionTablePK, extensible, displayable, mapFactoryBuilderClass);
    // A duplicate key is logged as an error, but the new record still replaces the old one.
    if (_registry.containsKey(key))
    {
      LogServiceFactory.getInstance().logError("Duplicate registry entry: " + CONFIG_PREFIX + key);
    }
    _registry.put(key, entry);
  }

  /**
   * Add or overwrite an entry in the programmatic registry
   * 
   * @param key
   * @param className
   * @param extensible
   */
  public void addEntry(String key, String className, String tableName, boolean extensible, boolean displayable, String mapFactoryBuilderClass)
  {
    // Programmatic entries cannot choose extension settings: the prefix is the table name, and the
    // primary key is the table name plus '_pk1'.
    addEntry(key, className, tableName, tableName, getDefaultExtensionPK(tableName), extensible, displayable, mapFactoryBuilderClass);
  }

  /**
   * Remove a key from the programmatic registry
   * 
   * @param key
   */
  public void removeEntry(String key)
  {
    // Only the local record is removed. If DataTypeExtensionFactory knows the key, lookups still
    // answer through it.
    _registry.remove(key);
  }

  public Class<?> getServiceInterface()
  {
    return EntityTypeRegistry.class;
  }

  public void serviceShutdown()
  {
    // nothing to release on shutdown
  }

  public void serviceStartup()
  {
    // nothing else happens on startup
  }

  /**
   * Simple holder for EntityTypeRegistry records in the programmatic Entity
   * Type Registry. All members are final.
   */
  static class ImmutableRecord implements EntityRecord
  {
    final String _key;
    final String _className;
    final boolean _extensible;
    final boolean _displayable;
    final String _tableName;
    final String _extensionTablePrefix;
    final String _extensionTablePK;
    final String _mapFactoryBuilderClass;

    public ImmutableRecord(String key, String className, String tableName, String extensionTablePrefix, String extensionTablePK, boolean extensible, boolean displayable, String mapFactoryBuilderClass)
    {
      this._key = key;
      this._className = className;
      this._extensible = extensible;
      this._displayable = displayable;
      this._tableName = tableName;
      this._extensionTablePrefix = extensionTablePrefix;
      this._extensionTablePK = extensionTablePK;
      this._mapFactoryBuilderClass = mapFactoryBuilderClass;
    }

    public String getKey()
    {
      return _key;
    }

    public String getClassName()
    {
      return _className;
    }

    public boolean isExtensible()
    {
      return _extensible;
    }

    public boolean isDisplayable()
    {
      return _displayable;
    }

    /**
     * Equality and hashCode use only the class name, so two records with different keys but the
     * same class are equal.
     */
    public boolean equals(Object obj)
    {
      if (null != obj && obj instanceof ImmutableRecord)
        return _className.equals(((ImmutableRecord) obj)._className);
      else
        return false;
    }

    public int hashCode()
    {
      return _className.hashCode();
    }

    public String toString()
    {
      return _className;
    }

    public String getTableName()
    {
      return _tableName;
    }

    public String getExtensionTablePrefix()
    {
      return _extensionTablePrefix;
    }

    public String getExtensionTablePK()
    {
      return _extensionTablePK;
    }

    public String getMapFactoryBuilderClass()
    {
      return _mapFactoryBuilderClass;
    }
  }
}

package blackboard.persist.metadata.service;

import blackboard.persist.DataType;

import java.util.Set;

/**
 * Registry of the entity types whose objects carry extension attributes: for each key the data
 * object class, its table, the prefix of its extension tables and the builder of its object map.
 */
public interface EntityTypeRegistry
{
  /** The registration of one entity type. */
  interface EntityRecord
  {
    String getKey();

    String getClassName();

    boolean isExtensible();

    boolean isDisplayable();

    String getTableName();

    String getExtensionTablePrefix();

    String getExtensionTablePK();

    /**
     * Fully qualified name of a DbObjectMapFactoryBuilder, created through its no-argument
     * constructor.
     */
    String getMapFactoryBuilderClass();
  }

  /**
   * Lookups by key; the key ties together the class, data type, table and map factory builder.
   */
  String getClassName(String key);

  DataType getDataType(String key);

  /**
   * Reverse lookups: the key registered for a class name, a class or a data type.
   */
  String getKey(String className);

  String getKey(Class<?> dataObjectClass);

  String getKey(DataType dataType);

  Set<EntityRecord> getEntrySet();

  boolean isExtensible(DataType dataType);

  boolean isExtensible(String key);

  boolean isExtensible(Class<?> dataObjectClass);

  boolean isDisplayable(DataType dataType);

  boolean isDisplayable(String key);

  boolean isDisplayable(Class<?> dataObjectClass);

  String getTableName(String key);

  String getTableName(DataType dataType);

  String getExtensionTablePrefix(DataType dataType);

  String getExtensionTablePrefix(String key);

  EntityRecord getEntry(String key);

  EntityRecord getEntry(DataType dataType);

  void addEntry(String key, String className, String tableName, boolean extensible, boolean displayable,
                String mapFactoryBuilderClass);

  void removeEntry(String key);
}

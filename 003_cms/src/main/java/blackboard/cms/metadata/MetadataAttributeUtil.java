package blackboard.cms.metadata;

import blackboard.persist.DataType;
import blackboard.persist.metadata.PropertyAttributeDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the custom attribute definitions of content system metadata and keeps them by name.
 * The platform's metadata API offers no store of custom definitions, so they are kept in memory
 * for the life of the application.
 */
public class MetadataAttributeUtil
{
  /**
   * A concurrent map, so definitions can be registered and read from several threads at once. It
   * lives as long as the class.
   */
  private static final Map<String, PropertyAttributeDefinition> DEFINITIONS =
      new ConcurrentHashMap<String, PropertyAttributeDefinition>();

  /**
   * Creates and registers a custom definition; a definition of the same name is replaced.
   */
  public static PropertyAttributeDefinition createCustomDefinition(String name, String label, DataType entityDataType,
                                                                   PropertyAttributeDefinition.ValueType valueType,
                                                                   String description, boolean isExternal,
                                                                   boolean isSecure, boolean isAvailable)
  {
    PropertyAttributeDefinition def = new CustomDefinition(name, label, entityDataType, valueType, isSecure, isAvailable);
    // A later definition of the same name replaces the earlier one. No entry is ever removed.
    DEFINITIONS.put(name, def);
    return def;
  }

  /**
   * @return a copy of the registered custom definitions, by name
   */
  public static Map<String, PropertyAttributeDefinition> getCustomDefinitions()
  {
    // Returns a copy, so callers cannot change the registry, and later registrations do not affect
    // a map already returned.
    return new HashMap<String, PropertyAttributeDefinition>(DEFINITIONS);
  }

  private static final class CustomDefinition implements PropertyAttributeDefinition
  {
    private final String _name;
    private final String _label;
    private final DataType _entityDataType;
    private final ValueType _valueType;
    private final boolean _secure;
    private final boolean _visible;

    CustomDefinition(String name, String label, DataType entityDataType, ValueType valueType, boolean secure,
                     boolean visible)
    {
      _name = name;
      _label = label;
      _entityDataType = entityDataType;
      _valueType = valueType;
      _secure = secure;
      _visible = visible;
    }

    public String getName() { return _name; }
    public String getLabel() { return _label; }
    public DataType getEntityDataType() { return _entityDataType; }
    public boolean isUserVisible() { return _visible; }
    public boolean isSecure() { return _secure; }
    public ValueType getValueType() { return _valueType; }
    /**
     * Only the Enum value type counts as enumerated.
     */
    public boolean isEnumerated() { return _valueType == ValueType.Enum; }

    public Object getValue(Object entity)
    {
      // Values come only from a BridelinMetadata; for any other entity, or for null, the result is
      // null.
      return (entity instanceof BridelinMetadata) ? ((BridelinMetadata) entity).getAttributeValue(_name) : null;
    }
  }
}

package blackboard.persist.metadata.service.impl;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Describes the attributes of entity types from their classes: a property attribute is a getter
 * of the entity class (getName or isName), typed by the getter's return type; reference attributes
 * are the {@link ReferenceAttribute} annotations of the class, its fields and its methods.
 */
public class AttributeDefinitionManagerImpl implements AttributeDefinitionManager, CorePlatformService,
    SingletonService
{
  /**
   * Returns null when the class has no public no-argument getter for the name. BbEnum and Java
   * enum return types give an enumerated definition of type Enum; everything else is typed by
   * valueType.
   */
  @Override
  public PropertyAttributeDefinition getPropertyDefinition(DataType dataType, String name)
  {
    Method getter = findGetter(dataType.getTypeClass(), name);
    if (getter == null)
    {
      return null;
    }
    Class<?> type = getter.getReturnType();
    // Checked before valueType, so enumeration getters never end up as MediumString.
    if (BbEnum.class.isAssignableFrom(type) || type.isEnum())
    {
      return new EnumeratedProperty(dataType, name, getter);
    }
    return new Property(dataType, name, getter, valueType(type));
  }

  /**
   * Collects the annotation on the class itself, then the declared fields and then the declared
   * methods of each class from the subclass up, private ones included. An attribute annotated on
   * both a field and its getter, or on an overridden method at two levels, is listed twice.
   */
  @Override
  public List<ReferenceAttribute> getReferenceAttributes(DataType dataType)
  {
    List<ReferenceAttribute> result = new ArrayList<ReferenceAttribute>();
    Class<?> cls = dataType.getTypeClass();
    addReference(cls, result);
    for (Class<?> c = cls; c != null; c = c.getSuperclass())
    {
      for (AnnotatedElement field : c.getDeclaredFields())
      {
        addReference(field, result);
      }
      for (AnnotatedElement method : c.getDeclaredMethods())
      {
        addReference(method, result);
      }
    }
    return result;
  }

  /** @return the value of the attribute if it is an id, else null. */
  @Override
  public Id getReferenceId(Object entity, AttributeDefinition definition)
  {
    if (definition instanceof PropertyAttributeDefinition)
    {
      Object value = ((PropertyAttributeDefinition) definition).getValue(entity);
      return (value instanceof Id) ? (Id) value : null;
    }
    return null;
  }

  public Class<?> getServiceInterface()
  {
    return AttributeDefinitionManager.class;
  }

  public void serviceInit(ConfigurationService config)
  {
    // the definitions are read from the entity classes when asked for
  }

  public void serviceStartup()
  {
    // nothing to start
  }

  public void serviceShutdown()
  {
    // nothing to release
  }

  private static void addReference(AnnotatedElement element, List<ReferenceAttribute> result)
  {
    ReferenceAttribute ref = element.getAnnotation(ReferenceAttribute.class);
    if (ref != null)
    {
      result.add(ref);
    }
  }

  /**
   * getMethod finds only public no-argument methods, inherited ones included. "get" is tried
   * before "is", whatever the return type, and a void method of either name is skipped. E.g.
   * "available" tries getAvailable, then isAvailable. An empty name throws at charAt(0).
   */
  private static Method findGetter(Class<?> cls, String name)
  {
    String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (String prefix : new String[] { "get", "is" })
    {
      try
      {
        Method m = cls.getMethod(prefix + suffix);
        if (m.getReturnType() != void.class)
        {
          return m;
        }
      }
      catch (NoSuchMethodException e)
      {
        // try the next form
      }
    }
    return null;
  }

  /**
   * Types not listed here, including String, byte and char, become MediumString. java.sql
   * subclasses of Date also give DateTime, never Date or Time.
   */
  private static PropertyAttributeDefinition.ValueType valueType(Class<?> type)
  {
    if (type == boolean.class || type == Boolean.class)
    {
      return PropertyAttributeDefinition.ValueType.Boolean;
    }
    if (type == int.class || type == Integer.class || type == short.class || type == Short.class)
    {
      return PropertyAttributeDefinition.ValueType.Integer;
    }
    if (type == long.class || type == Long.class)
    {
      return PropertyAttributeDefinition.ValueType.Long;
    }
    if (type == float.class || type == Float.class || type == double.class || type == Double.class)
    {
      return PropertyAttributeDefinition.ValueType.Float;
    }
    if (Calendar.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type))
    {
      return PropertyAttributeDefinition.ValueType.DateTime;
    }
    if (FormattedText.class.isAssignableFrom(type))
    {
      return PropertyAttributeDefinition.ValueType.FormattedText;
    }
    if (Id.class.isAssignableFrom(type))
    {
      return PropertyAttributeDefinition.ValueType.UniqueId;
    }
    return PropertyAttributeDefinition.ValueType.MediumString;
  }

  /** A property of an entity class, read through its getter. */
  private static class Property implements PropertyAttributeDefinition
  {
    private final DataType _dataType;
    private final String _name;
    private final Method _getter;
    private final ValueType _valueType;

    Property(DataType dataType, String name, Method getter, ValueType valueType)
    {
      _dataType = dataType;
      _name = name;
      _getter = getter;
      _valueType = valueType;
    }

    public String getName()
    {
      return _name;
    }

    /**
     * No separate label is known, so the name serves as the label.
     */
    public String getLabel()
    {
      return _name;
    }

    public DataType getEntityDataType()
    {
      return _dataType;
    }

    /**
     * Every class-derived property is visible and not secure.
     */
    public boolean isUserVisible()
    {
      return true;
    }

    public boolean isSecure()
    {
      return false;
    }

    public ValueType getValueType()
    {
      return _valueType;
    }

    public boolean isEnumerated()
    {
      return false;
    }

    public Object getValue(Object entity)
    {
      try
      {
        // An entity of the wrong class makes invoke throw IllegalArgumentException, which is not
        // caught here. If the getter itself threw, its exception becomes the cause.
        return _getter.invoke(entity);
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException("Cannot read " + _name + " of " + entity, e);
      }
      catch (InvocationTargetException e)
      {
        throw new IllegalStateException("Cannot read " + _name + " of " + entity, e.getCause());
      }
    }
  }

  /** A property whose values are the constants of an enumeration (BbEnum or Java enum). */
  private static class EnumeratedProperty extends Property implements EnumeratedAttributeDefinition
  {
    private final List<EnumeratedValue> _values = new ArrayList<EnumeratedValue>();

    EnumeratedProperty(DataType dataType, String name, Method getter)
    {
      super(dataType, name, getter, ValueType.Enum);
      Class<?> type = getter.getReturnType();
      // Java enums list their constants in declaration order; BbEnum types list their values
      // through BbEnum.getValues.
      Object[] constants = type.isEnum() ? type.getEnumConstants() : BbEnum.getValues(type);
      for (final Object constant : constants)
      {
        // BbEnum is checked first, so a type that is both uses toExternalString. The result also
        // serves as the label.
        final String external = (constant instanceof BbEnum) ? ((BbEnum) constant).toExternalString()
                                                             : ((Enum<?>) constant).name();
        _values.add(new EnumeratedValue()
        {
          public Object getEnumValue()
          {
            return constant;
          }

          public String getExternalString()
          {
            return external;
          }

          public String getLabel()
          {
            return external;
          }

          public boolean isAvailable()
          {
            return true;
          }
        });
      }
    }

    @Override
    public boolean isEnumerated()
    {
      return true;
    }

    public List<EnumeratedValue> getEnumeratedValues()
    {
      // The live list is returned, not a copy.
      return _values;
    }

    public EnumeratedValue fromEnumValue(Object enumValue)
    {
      for (EnumeratedValue value : _values)
      {
        // A null argument matches nothing and gives null, since equals is called on the stored
        // constant.
        if (value.getEnumValue().equals(enumValue))
        {
          return value;
        }
      }
      return null;
    }

    public EnumeratedValue fromExternalString(String externalString)
    {
      for (EnumeratedValue value : _values)
      {
        // Exact, case-sensitive match. If two values share an external string, the first one
        // listed is returned.
        if (value.getExternalString().equals(externalString))
        {
          return value;
        }
      }
      return null;
    }
  }
}

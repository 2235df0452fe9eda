package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.util.ReflectionUtil;

import java.beans.Introspector;

/**
 * Object map for plain beans: values are read and written through the bean property named after
 * the mapping (mapping "Name" uses getName/setName).
 */
public class ReflectionObjectMap extends SimpleDbObjectMap
{
  /**
   * The handler is shared by every map because it keeps no state and ignores the map argument.
   */
  public static final ValueHandler BEAN_VALUE_HANDLER = new ValueHandler()
  {
    public void setTargetValue(Object target, DbObjectMap map, String name, Object value)
        throws PersistenceException
    {
      // Introspector.decapitalize turns "Name" into "name" but leaves "URL" as is, because its
      // first two letters are capitals.
      ReflectionUtil.setPropertyValue(Introspector.decapitalize(name), target, value);
    }

    public Object getTargetValue(Object target, DbObjectMap map, String name) throws PersistenceException
    {
      return ReflectionUtil.getPropertyValue(Introspector.decapitalize(name), target);
    }
  };

  public ReflectionObjectMap(Class<?> objectClass, String tableName)
  {
    super(objectClass, tableName, BEAN_VALUE_HANDLER);
  }

  public ReflectionObjectMap(Class<?> objectClass, String tableName, String tableAlias)
  {
    super(objectClass, tableName, tableAlias, BEAN_VALUE_HANDLER);
  }
}

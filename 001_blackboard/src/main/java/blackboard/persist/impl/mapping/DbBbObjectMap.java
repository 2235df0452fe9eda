package blackboard.persist.impl.mapping;

import blackboard.data.BbAttribute;
import blackboard.data.BbObject;
import blackboard.persist.PersistenceException;

/**
 * Object map for {@link BbObject}s: values are read from and written to the object's
 * {@link blackboard.data.BbAttributes} under the mapping's name.
 */
public class DbBbObjectMap extends SimpleDbObjectMap
{
  /** Value handler working on the BbAttributes of a BbObject. */
  public static final ValueHandler BB_ATTRIBUTES_VALUE_HANDLER = new ValueHandler()
  {
    public void setTargetValue(Object target, DbObjectMap map, String name, Object value)
        throws PersistenceException
    {
      try
      {
        BbAttribute attribute = ((BbObject) target).getBbAttributes().getBbAttribute(name);
        // An existing attribute is set in place; otherwise setObject creates one under this name.
        if (attribute != null)
        {
          attribute.setValue(value);
        }
        else
        {
          ((BbObject) target).getBbAttributes().setObject(name, value);
        }
      }
      catch (RuntimeException e)
      {
        // Runtime failures are rethrown with the attribute name and target class.
        throw new PersistenceException("Cannot set attribute " + name + " on " + target.getClass(), e);
      }
    }

    public Object getTargetValue(Object target, DbObjectMap map, String name) throws PersistenceException
    {
      BbAttribute attribute = ((BbObject) target).getBbAttributes().getBbAttribute(name);
      // A missing attribute reads as null, the same as an attribute holding null.
      return attribute == null ? null : attribute.getValue();
    }
  };

  public DbBbObjectMap(Class<?> objectClass, String tableName)
  {
    super(objectClass, tableName, BB_ATTRIBUTES_VALUE_HANDLER);
  }

  public DbBbObjectMap(Class<?> objectClass, String tableName, String tableAlias)
  {
    super(objectClass, tableName, tableAlias, BB_ATTRIBUTES_VALUE_HANDLER);
  }
}

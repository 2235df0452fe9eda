/*
 * Reads and writes a target object's fields by reflection: each call looks up the named Mapping in
 * the given DbObjectMap and uses its physical name as the field name. Reads run inside a
 * privileged action, while writes call the reflection helper directly. Any exception from either
 * step is rethrown as a PersistenceException.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.util.ReflectionUtil;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * Handler that simply gets and sets attributes directly off the field members of the target object.
 */
public class FieldValueHandler implements ValueHandler
{

  /**
   * @{@inheritDoc}
   */
  @Override
  public void setTargetValue(final Object target,
                             DbObjectMap map,
                             String name,
                             final Object value)
  throws PersistenceException
  {
    try
    {
      final Mapping mapping = map.getMapping(name);
      ReflectionUtil.setFieldValue(mapping.getPhysicalName(), target, value);
    }
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public Object getTargetValue(final Object target,
                               DbObjectMap map,
                               String name)
  throws PersistenceException
  {
    try
    {
      final Mapping mapping = map.getMapping(name);
      // The privileged block lets the reflective read run with this handler's own permissions when
      // a security manager restricts the calling code.
      return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run()
        throws Exception
        {
            return ReflectionUtil.getFieldValue(mapping.getPhysicalName(), target);
        }
      });
    }
    catch (Exception e)
    {
      // Exceptions thrown from run arrive wrapped in a PrivilegedActionException, so that wrapper,
      // not the original exception, becomes the cause here.
      throw new PersistenceException(e);
    }
  }

}

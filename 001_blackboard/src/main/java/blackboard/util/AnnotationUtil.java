package blackboard.util;

import blackboard.platform.validation.constraints.Length;

import java.lang.reflect.Method;

/**
 * Reads the constraint annotations of data classes.
 */
public class AnnotationUtil
{
  private AnnotationUtil()
  {
  }

  /**
   * @return the max of the {@link Length} annotation on the named public getter of the class, or
   *         -1 if the getter does not exist or carries no such annotation.
   */
  public static int getMaxLength( Class<?> type, String fieldGetterMethod )
  {
    try
    {
      // Only public methods with no parameters are found, including inherited ones.
      Method m = type.getMethod( fieldGetterMethod );
      Length length = m.getAnnotation( Length.class );
      return length == null ? -1 : length.max();
    }
    catch ( NoSuchMethodException e )
    {
      return -1;
    }
  }
}

package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * GenericFieldFilter is a subclass of ListFilter that allows you to create a
 * filter for a field of a type natively accessible at runtime. A given field
 * is described using a method name that will be dispatched via reflection and
 * invoked on a an object of a given type (specified in the constructor).
 *
 * <p>
 * <b>NOTE:</b> The type of the field MUST implement java.lang.Comparable or be
 * a java.lang.String. Any other field type will throw IllegalArgumentException
 * at run-time.
 *
 * <p>
 * <b>eg:</b><br />
 * filter = new GenericFieldFilter("getUserName", Course.class, "sample.user", Comparison.EQUALS);
 *
 * <p>
 * This could be used with a list of courses... to find courses for user sample.user.
 *
 *
 */
@PublicAPI
public class GenericFieldFilter extends ListFilter
{
  protected Class<?> _targetClass;
  protected Object _targetForComparison;
  protected String _fieldAccessorMethod;
  protected List<Method> _methodList;
  protected ListFilter.Comparison _comparison;

  protected static final Object[] NULL_ARGS = new Object[0];

  /**
   * Constructor. Note that the field accessor - if correct - will be for a field
   * of type 'targetClass'. 'targetClass' may be a base class - target objects
   * in lists may be a derived type.
   *
   * @param fieldAccessorMethod a method of the form 'getXXX' or 'isXXX' that returns
   *        a field-type. The field-type MUST implement either java.lang.Comparable or be
   *        a string
   * @param targetClass the class to provide 'fieldAccessorMethod' on... and to
   *        test instances in lists with.
   * @param targetForComparison the object to test the list elements with.
   * @param comparison the comparison to use...
   * @throws IllegalArgumentException
   * @throws SecurityException
   */
  public GenericFieldFilter(String fieldAccessorMethod, Class<?> targetClass, Object targetForComparison,
      Comparison comparison)
    throws IllegalArgumentException, SecurityException
  {
    _fieldAccessorMethod = fieldAccessorMethod;
    _targetClass = targetClass;
    _targetForComparison = targetForComparison;
    _comparison = comparison;
    _methodList = new LinkedList<Method>();

    // The accessor may be a dot-separated chain, e.g. "getCourse.getTitle" gives two methods, each
    // looked up on the return type of the one before; a trailing dot or empty segment fails
    // lookup.
    String[] fieldAccessorMethodArray = _fieldAccessorMethod.split("\\.");
    Class<?> currentClass = targetClass;
    try
    {
      for (String strMethod : fieldAccessorMethodArray)
      {
        Method currentMethod = findAccessorMethod(strMethod, currentClass);
        _methodList.add(currentMethod);
        // The declared return type is used, so a later step must be public on that type, not only
        // on the runtime subclass.
        currentClass = currentMethod.getReturnType();
      }
    }
    catch (NoSuchMethodException e)
    {
      // Only the accessor string is kept as the message; the missing method's name and class are
      // dropped.
      throw new IllegalArgumentException(fieldAccessorMethod);
    }
  }

  /**
   * If given 'listElement' is of type 'targetClass', a comparison is done between it
   * and 'targetForComparison' via 'fieldAccessorMethod'. Returns true if the test is
   * passed. Otherwise, false.
   *
   * @param listElement a target being tested for inclusion.
   * @return true if the test is passed. Otherwise, false.
   *
   * @throws ClassCastException if 'listElement' is not of type 'targetClass'
   * @throws IllegalArgumentException
   */
  @Override
  protected boolean passesFilter(Object listElement)
  {
    // A null element also lands here, but getClass on null throws NullPointerException before the
    // ClassCastException is built.
    if (!_targetClass.isInstance(listElement))
      throw (new ClassCastException(listElement.getClass().getName()));

    try
    {
      Object field1 = null;
      Iterator<Method> methodIterator = _methodList.iterator();
      while (methodIterator.hasNext())
      {
        // If any step returns null, the chain stops and the element fails the filter.
        field1 = methodIterator.next().invoke(listElement, NULL_ARGS);
        if (field1 == null)
          return false;
        listElement = field1;
      }
      // A non-null final field that is neither String nor Comparable makes compareFields throw
      // IllegalArgumentException rather than returning a result.
      int compareVal = compareFields(field1, _targetForComparison);
      if (_comparison == Comparison.EQUALS) // equals comparison
        return (compareVal == 0);
      else if (_comparison == Comparison.NOT_EQUALS)
        return (compareVal != 0);
      else if (_comparison == Comparison.LESS_THAN) // less than
        return (compareVal < 0);
      else if (_comparison == Comparison.GREATER_THAN)
        return (compareVal > 0);
      else if (_comparison == Comparison.LESS_THAN_EQUALS)
        return (compareVal <= 0);
      else if (_comparison == Comparison.GREATER_THAN_EQUALS)
        return (compareVal >= 0);
      else
        throw (new IllegalArgumentException(_comparison.toString()));
    }
    catch (ClassCastException err)
    {
      // A ClassCastException from compareTo, e.g. comparing an Integer field with a String target,
      // makes the element fail the filter instead of propagating.
      return false;
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalArgumentException();
    }
    catch (InvocationTargetException e)
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Compares objects 'field1' and 'field2' - both are of
   * the return type of method 'fieldAccessorMethod'
   *
   * @param field1
   * @param field2
   * @return result of the comparison.
   * @throws IllegalArgumentException
   */
  @SuppressWarnings("unchecked")
  protected int compareFields(Object field1, Object field2) throws IllegalArgumentException
  {
    // Strings are compared through LocalizationUtil with flag false, while
    // GenericPropertyComparator passes true for the same call.
    if (field1 instanceof String && field2 instanceof String)
    {
      return LocalizationUtil.compareStrings((String) field1, (String) field2, false);
    }
    else if (field1 instanceof Comparable && field2 instanceof Comparable)
    {
      Comparable<Object> comparableField1 = (Comparable<Object>) field1;
      return comparableField1.compareTo(field2);
    }
    else if (field1 instanceof Boolean && field2 instanceof Boolean)
    {
      boolean b1 = ((Boolean) field1).booleanValue();
      boolean b2 = ((Boolean) field2).booleanValue();
      if (b1 == b2)
      {
        return 0;
      }
      else if (!b1 && b2)
      {
        // value1 < value2
        return -1;
      }
      else
      {
        // value1 > value2
        return 1;
      }
    }
    else if (field1 instanceof Calendar && field2 instanceof Calendar)
    {
      Date d1 = ((Calendar) field1).getTime();
      Date d2 = ((Calendar) field2).getTime();
      return d1.compareTo(d2);
    }
    else
    {
      throw (new IllegalArgumentException(_fieldAccessorMethod));
    }
  }

  private static Method findAccessorMethod(String fieldAccessorMethod, Class<?> targetClass)
      throws NoSuchMethodException, SecurityException
  {
    Class<?>[] parameterTypes = new Class[0];
    // getMethod finds only public methods, inherited ones included, with no parameters.
    return targetClass.getMethod(fieldAccessorMethod, parameterTypes);
  }
}

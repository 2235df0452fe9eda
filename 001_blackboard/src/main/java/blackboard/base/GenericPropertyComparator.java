package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * GenericPropertyComparator orders objects when provided with a property name,
 * eg "name". The property is read through the appropriate getter method, eg getName.
 * There are cases for Strings, java.lang.Comparable objects, Booleans and Calendars.
 * Any other property type results in an IllegalArgumentException.
 * <ul>
 * <li>Null property values sort before non-null values.</li>
 * <li>Boolean ordering is "false" before "true"</li>
 * <li>Sorting calendars involves sorting on the result of calendar.getTime</li>
 * </ul>
 *
 *
 */
@PublicAPI
public class GenericPropertyComparator<T> extends BaseComparator<T>
{
  private static final long serialVersionUID = 2374630970594430649L;
  
  private Class<?> _targetClass;
  private String _fieldDef;

  /**
   * Constructor. Sort in ascending order
   *
   * @param fieldDef the property name, eg "name," where getName is the
   * accessor method.
   * @param targetClass the class that objects being sorted implement/extend.
   */
  public GenericPropertyComparator(String fieldDef, Class<?> targetClass)
      throws IllegalArgumentException, SecurityException
  {
    this(true, fieldDef, targetClass);
  }

  /**
   * Constructor.
   *
   * @param ascending true if we are sorting in ascending order, false if in descending order.
   * @param targetClass the class that objects being sorted implement/extend.
   * @param fieldDef the property name, eg "name," where getName is the
   * accessor method.
   */
  public GenericPropertyComparator(boolean ascending, String fieldDef, Class<?> targetClass)
      throws IllegalArgumentException, SecurityException
  {
    super(ascending);

    _fieldDef = fieldDef;
    _targetClass = targetClass;
  }

  /**
   * Compares the configured property of both objects.
   *
   * @param o1 an object to compare.
   * @param o2 an object to compare.
   * @return the result of the comparison.
   * @throws ClassCastException if o1 or o2 is not an instance of the target class passed in
   * via the constructor.
   * @throws IllegalArgumentException
   */
  @Override
  protected int doCompare(T o1, T o2) throws ClassCastException, IllegalArgumentException
  {
    // Both objects are checked before any property is read, so a mismatch never reaches
    // PropertyUtils.
    if (!_targetClass.isInstance(o1))
    {
      throw new ClassCastException(_targetClass.getName());
    }
    if (!_targetClass.isInstance(o2))
    {
      throw new ClassCastException(_targetClass.getName());
    }

    try
    {
      // PropertyUtils takes a bean property name such as "name", not a getter name; nested forms
      // like "a.b" follow its own syntax.
      Object field1 = PropertyUtils.getProperty(o1,_fieldDef);
      Object field2 = PropertyUtils.getProperty(o2,_fieldDef);
      return compareFields(field1, field2);
    }
    catch (Exception err)
    {
      // Any lookup or comparison failure, including the IllegalArgumentException from
      // compareFields, comes out wrapped in RuntimeException.
      throw new RuntimeException(err);
    }
  }

  @SuppressWarnings("unchecked") // casting Comparable without using generic
  protected int compareFields(Object field1, Object field2) throws IllegalArgumentException
  {
    // Take care of null fields
    if (field1 == null && field2 == null)
      return 0;
    else if (field1 == null && field2 != null)
      return -1;
    else if ( field1 != null && field2 == null )
      return 1;
    
    if (field1 instanceof String && field2 instanceof String)
    {
      return LocalizationUtil.compareStrings((String) field1, (String) field2, true);
    }
    else if (field1 instanceof Comparable && field2 instanceof Comparable)
    {
      Comparable<Object> comparableField1 = (Comparable<Object>) field1;
      return comparableField1.compareTo(field2);
    }
    else if (field1 instanceof Boolean && field2 instanceof Boolean)
    {
      // False before True.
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
      throw (new IllegalArgumentException(_fieldDef));
    }

  }

}

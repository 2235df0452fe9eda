/*
 * Compares beans by a named property, using the platform's locale string collator for text and the
 * inherited comparator for other values. When a resource bundle is given, string property values
 * are treated as bundle keys and their looked-up texts are compared instead. Lists therefore sort
 * by the text shown rather than by the key.
 */
package blackboard.servlet.data;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.LocalizationUtil;

import java.text.Collator;
import java.util.Comparator;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.beanutils.PropertyUtils;

public class LocalizedBeanComparator extends BeanComparator
{

  BbResourceBundle _bundle;

  public LocalizedBeanComparator(String property)
  {
    super(property);
    _bundle = null;
  }

  public LocalizedBeanComparator(String property, BbResourceBundle bundle)
  {
    super(property);
    _bundle = bundle;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    String property = getProperty();
    Comparator comparator = getComparator();
    Collator stringCollator = LocalizationUtil.getStringCollator();
    // With no property set, the two objects themselves are compared: the collator for two strings,
    // the inherited comparator otherwise.
    if (property == null)
    {
      // compare the actual objects
      if(o1 instanceof String && o2 instanceof String)
        return stringCollator.compare(o1, o2);
      else
        return comparator.compare(o1, o2);
    }
    try
    {
      // get the property
      Object value1 = PropertyUtils.getProperty(o1, property);
      Object value2 = PropertyUtils.getProperty(o2, property);
      
      // Null property values sort before non-null ones, and two nulls count as equal.
      if(value1 == null && value2 == null)
        return 0;
        
      if(value1 == null && value2 != null)
        return -1;
        
      if(value1 != null && value2 == null)
        return 1;
      
      if(value1 instanceof String && value2 instanceof String)
      {
        if(_bundle != null)
          return stringCollator.compare(_bundle.getString((String)value1), _bundle.getString((String)value2));
        else
          return stringCollator.compare(value1, value2);
      }
      return comparator.compare(value1, value2);
    }
    catch (Exception e)
    {
      // Any failure, such as a missing property, is rethrown as a ClassCastException carrying the
      // original exception's text.
      throw new ClassCastException(e.toString());
    }
  }


}

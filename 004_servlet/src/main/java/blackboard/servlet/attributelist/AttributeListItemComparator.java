/*
 * Orders attribute-list items by the value each holds under one attribute name, so rows can be
 * sorted by a column.
 */
package blackboard.servlet.attributelist;

import blackboard.platform.attributelist.AttributeListItem;
import blackboard.platform.intl.LocalizationUtil;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class AttributeListItemComparator implements Comparator<AttributeListItem>, Serializable
{

  private static final long serialVersionUID = -643800702326563821L;

  private String _attributeName = null;
  
  public AttributeListItemComparator(String attributeName)
  {
    super();
    _attributeName = attributeName;
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public int compare(AttributeListItem item1, AttributeListItem item2)
  {
    Object value1 = item1.getValues().get(_attributeName);
    Object value2 = item2.getValues().get(_attributeName);
    // Absent or null values sort first: null against null gives 0, and null against a value gives
    // -1.
    if (value1 == null)
    {
      return (value2 == null ? 0 : -1);
    }
    else if (value2 == null)
    {
      return 1;
    }
    if ((value1 instanceof String) && (value2 instanceof String))
    {
      Collator collator = LocalizationUtil.getStringCollator();
      return collator.compare((String) value1, (String) value2);
    }
    // Non-string values must be mutually Comparable; a String paired with another type, or values
    // that are not Comparable, throw ClassCastException.
    return ((Comparable) value1).compareTo(value2);

  }
}

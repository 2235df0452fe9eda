/*
 * One selectable option with a label, a value, a selected flag and an optional sort string.
 * compareTo orders by label alone, while equals and hashCode use label and value together. Two
 * beans can therefore be equal yet differ in selection or sort string. The class is Serializable
 * with a fixed serial version.
 */
package blackboard.servlet.data;

import blackboard.util.StringUtil;

import java.io.Serializable;

public class MultiSelectBean implements Serializable, Comparable<MultiSelectBean>
{
  private static final long serialVersionUID = 7297437295117154728L;
  
  protected String _label;        // a label and value  
  protected String _value;        // are required
  protected boolean _isSelected;
  protected String _sortString;

  /**
   * Leaves label, value and sort string null and the selected flag false until setters are called.
   */
  public MultiSelectBean()
  {
    // required with 2 argument constructor
  }

  public MultiSelectBean(String label, String value)
  {
    _label = label;
    _value = value;
  }

  public void setLabel(String label)
  {
    _label = label; 
  }
  
  public String getLabel()
  {
    return _label;
  }

  /**
   * Getter for the sort string
   * 
   * @return  If sortstring is set it returns the sort string. Otherwise it defaults
   * to the label.
   */
  public String getSortString()
  {
    // A null or empty sort string falls back to the label, so callers can sort by getSortString
    // without checking.
    return StringUtil.isEmpty(_sortString) ? _label : _sortString;
  }
  
  public void setSortString(String sortString)
  {
    _sortString = sortString;
  }
  
  public void setValue(String value)
  {
    _value = value;
  }
  
  public String getValue()
  {
    return _value;
  }

  public void setSelected(boolean selected)
  {
    _isSelected = selected;
  }
  
  public boolean isSelected()
  {
    return _isSelected;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("label=").append(_label);
    sb.append("; value=").append(_value);
    sb.append("; sortString=").append(_sortString);
    sb.append("; isSelected=").append(_isSelected);

    return sb.toString();
  }
  
  @Override
  public int compareTo(MultiSelectBean obj)
  {
    // Orders by label with String.compareTo, which is case-sensitive and ignores the sort string.
    return getLabel().compareTo(obj.getLabel());
  }

  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Combines label and value with the usual factor of 31, counting null as 0, to match the
      // fields equals checks.
      result = prime * result + ((_label == null) ? 0 : _label.hashCode());
      result = prime * result + ((_value == null) ? 0 : _value.hashCode());
      return result;
  }

  @Override
  public boolean equals(Object obj) {
      if (this == obj)
          return true;
      if (obj == null)
          return false;
      // Requires the exact same class, so a subclass instance never equals a plain
      // MultiSelectBean.
      if (getClass() != obj.getClass())
          return false;
      MultiSelectBean other = (MultiSelectBean) obj;
      if (_label == null) {
          if (other._label != null)
              return false;
      } else if (!_label.equals(other._label))
          return false;
      if (_value == null) {
          if (other._value != null)
              return false;
      } else if (!_value.equals(other._value))
          return false;
      return true;
  } 
}

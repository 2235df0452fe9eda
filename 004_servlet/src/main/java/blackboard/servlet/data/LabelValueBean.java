package blackboard.servlet.data;

/**
 * Convenience class to model a key value pair.
 *
 */
public class LabelValueBean
{
  private String _label = null;
  private String _value = null;
  private boolean _isSelected = false;
  private String _extraInfo = null;

  /**
   * Convenience constructor.
   */
  public LabelValueBean()
  {
  }

  /**
   * Constructor.
   * 
   * @param label
   * @param value
   */
  public LabelValueBean(String label, Object value)
  {
    _label = label;
    // The value is kept as a string; a null value throws a NullPointerException here.
    _value = value.toString();
  }

  /**
   * Constructor.
   * 
   * @param label
   * @param value
   * @param extraInfo
   */
  public LabelValueBean(String label, Object value, String extraInfo)
  {
    _label = label;
    _value = value.toString();
    _extraInfo = extraInfo;
  }
  
  /**
   * Convenience constructor.
   * 
   * @param label the label of this item.
   * @param value the value of this item.
   * @param isSelected true iff this is the selected value.
   */
  public LabelValueBean(String label, Object value, boolean isSelected)
  {
    _label = label;
    _value = value.toString();
    _isSelected = isSelected;
  }
  
  /**
   * 
   * @return the extra info.
   */
  public String getExtraInfo()
  {
    return _extraInfo;
  }

  /**
   * Accessor method
   * Set the extra information
   */
  public void setExtraInfo(String extraInfo)
  {
    _extraInfo = extraInfo;
  }

  /**
   * 
   * @return the label of this item.
   */
  public String getLabel()
  {
    return _label;
  }

  /**
   * Accessor method.
   */
  public void setLabel(String label)
  {
    _label = label;
  }

  /**
   * 
   * @return the value of this item.
   */
  public String getValue()
  {
    return _value;
  }

  /**
   * Accessor method.
   */
  public void setValue(Object value)
  {
    // Same conversion as the constructors; null is not accepted.
    _value = value.toString();
  }
  
  /**
   * 
   *@return true iff this is the selected value
   */
  public boolean isSelected()
  {
    return _isSelected;
  }
  
  /**
   * 
   * @param isSelected true iff this is the selected value
   */
  public void setSelected(boolean isSelected)
  {
     _isSelected = isSelected;
  }

  /**
   * Synonym for isSelected().
   */
  public boolean getIsSelected()
  {
    return _isSelected;
  }
  
  /**
   * Synonym for setSelected().
   */
  public void setIsSelected(boolean isSelected)
  {
    _isSelected = isSelected;
  }
  
  /**
   *
   * @return A String representation of this item.
   */
  @Override
  public String toString()
  {
    // Gives, e.g., "LabelValueBean[Yes, 1, true]"; extra info is not included.
    StringBuilder sb = new StringBuilder("LabelValueBean[");
    sb.append(_label);
    sb.append(", ");
    sb.append(_value);
    sb.append(", ");
    sb.append(_isSelected);
    sb.append("]");
    
    return sb.toString();
  }
}

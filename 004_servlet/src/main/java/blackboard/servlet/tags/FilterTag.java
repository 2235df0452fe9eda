package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.FilterSelectOption;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The FilterTag is to be nested within a FilterListTag object and contain all possible matchable properties. If an
 * object's property does not match the FilterTag's value the object is removed from the iteration collection.
 * 
 */
public class FilterTag extends BaseFilterTag
{

  /** The property value (used for internal comparison) */
  private String _propertyValue;
  /** The property name that is rendered for a select option */
  private String _propertyName;
  /** Flag indicating if this option is currently selected */
  private boolean _selected = false;

  /**
   * Set the current property value used as the OPTION value attribute. The property value is used during evaluation to
   * filter the list elements.
   * 
   * @param propertyValue
   */
  public void setPropertyValue(String propertyValue)
  {
    _propertyValue = propertyValue;
  }

  /**
   * @return The property value of the tag
   */
  public String getPropertyValue()
  {
    return _propertyValue;
  }

  /**
   * This property name is used as the OPTION display name
   * 
   * @param propertyName
   */
  public void setPropertyName(String propertyName)
  {
    _propertyName = propertyName;
  }

  /**
   * @return The property name
   */
  public String getPropertyName()
  {
    return _propertyName;
  }

  /**
   * Adds the current FilterTag settings to its associated FilterListTag.
   * 
   * @return EVAL_BODY_INCLUDE
   * @exception JspTagException
   */
  public int doStartTag() throws JspTagException
  {

    // The nearest enclosing FilterListTag receives this option; nesting is required.
    FilterListTag filterList = (FilterListTag) TagSupport.findAncestorWithClass(this, FilterListTag.class);

    if (filterList == null)
    {
      LogServiceFactory.getInstance().logError("FilterTag must be used only within a FilterListTag");
      throw new JspTagException("FilterTag must be used only within a FilterListTag");
    }

    // If we are applying this filter but we do not match then we should be removed form the iterator list.
    if (StringUtil.notEmpty(_filterValue) && !_filterValue.equals("ALL"))
    {
      // _propertyValue must be set; a null value throws a NullPointerException here.
      if (!_propertyValue.equals(_filterValue))
      {
        filterList.setRemove();
      }
    }

    // The option is marked selected when it matches the current filter value, whether or not
    // filtering applies.
    if (_propertyValue.equals(_filterValue))
    {
      _selected = true;
    }
    else
    {
      _selected = false;
    }

    String displayName = _propertyName;
    if (displayName == null)
    {
      // Without a display name the option shows its raw value.
      displayName = _propertyValue;
    }
    FilterSelectOption option = new FilterSelectOption(displayName, _propertyValue, _selected);

    // The show-none default is always passed as false from this tag.
    filterList.addFilterOption(_displayTitle, _name, _onchange, _defaultAll, false, _filterValue, option);
    return EVAL_BODY_INCLUDE;
  }
}

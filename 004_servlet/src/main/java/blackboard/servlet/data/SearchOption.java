/*
 * Holds the label, value and selection flag for one choice in a search select box and renders them
 * as an HTML option element; the selection flag is fixed at construction, while the label, value
 * and input requirement can change afterwards.
 */
package blackboard.servlet.data;

/**
 * For generating HTML option tags within select boxes within search boxes
 */
public class SearchOption
{
  private String _label;
  private String _value;
  private final boolean _isSelected;
  /**
   * Defaults to true, so getHtml adds the requiresInput attribute only to options built or set
   * with false.
   */
  private boolean _requiresInput = true;

  public SearchOption(final String label, final String value, final boolean isSelected)
  {
    _label = label;
    _value = value;
    _isSelected = isSelected;
  }

  public SearchOption(final String label, final String value, final boolean isSelected, final boolean requiresInput)
  {
    this(label, value, isSelected);
    _requiresInput = requiresInput;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(final String value)
  {
    _value = value;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(final String label)
  {
    _label = label;
  }

  /**
   * HTML option tag representation of this object
   * 
   * @return the option tag
   */
  public String getHtml()
  {
    final StringBuilder sb = new StringBuilder();
    // The value goes inside single quotes and the label is appended as given; e.g. label Name,
    // value n, selected, requiresInput false gives <option value='n' selected
    // requiresInput="false">Name</option>.
    sb.append("<option value='" + _value + "'");
    if (_isSelected)
    {
      sb.append(" selected");
    }
    if (!_requiresInput)
    {
      sb.append(" requiresInput=\"false\"");
    }

    sb.append(">");
    sb.append(_label);
    sb.append("</option>");

    return sb.toString();
  }

  public boolean getRequiresInput()
  {
    return _requiresInput;
  }

  public void setRequiresInput(final boolean requiresInput)
  {
    _requiresInput = requiresInput;
  }
}

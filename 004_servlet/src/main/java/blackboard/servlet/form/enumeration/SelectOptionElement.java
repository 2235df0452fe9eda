package blackboard.servlet.form.enumeration;

import blackboard.servlet.form.FormElement;
import blackboard.util.TextFormat;

import javax.servlet.jsp.PageContext;

/**
 * One option of a {@link SelectElement}.
 */
public class SelectOptionElement extends FormElement
{
  protected final String _value;
  protected boolean _isSelected;

  public SelectOptionElement(String label, String value)
  {
    _label = label;
    // The value is fixed once the option is built; only the selection can change later.
    _value = value;
  }

  public String getValue()
  {
    return _value;
  }

  public void setIsSelected(boolean isSelected)
  {
    _isSelected = isSelected;
  }

  public boolean getIsSelected()
  {
    return _isSelected;
  }

  @Override
  public void render(PageContext pageContext) throws Exception
  {
    // Both the value and the label are escaped before they go into the attribute and the text.
    pageContext.getOut().write("<option value='" + TextFormat.escape(_value) + "'"
                               + (_isSelected ? " selected='selected'" : "") + ">" + TextFormat.escape(_label) + "</option>");
  }
}

package blackboard.servlet.form.enumeration;

import blackboard.servlet.form.DataElement;
import blackboard.util.TextFormat;

import javax.servlet.jsp.PageContext;

/**
 * One radio button of a group, followed by its label.
 */
public class RadioElement extends DataElement
{
  protected boolean _isSelected;
  protected boolean _isDisabled;
  protected String _onClick;

  public RadioElement()
  {
    _type = DataElement.Type.RADIO;
  }

  public void setIsSelected(boolean isSelected)
  {
    _isSelected = isSelected;
  }

  public boolean getIsSelected()
  {
    return _isSelected;
  }

  public void setIsDisabled(boolean isDisabled)
  {
    _isDisabled = isDisabled;
  }

  public void setOnClick(String onClick)
  {
    _onClick = onClick;
  }

  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    // Buttons of one group share the name, so each id adds the value.
    String id = TextFormat.escape(_name + "_" + _value);
    StringBuilder sb = new StringBuilder("<input type='radio' name='").append(_name).append("' id='").append(id)
        .append("' value='").append(TextFormat.escape(String.valueOf(_value))).append("'");
    if (_isSelected)
    {
      sb.append(" checked='checked'");
    }
    if (_isDisabled)
    {
      sb.append(" disabled='disabled'");
    }
    if (_onClick != null)
    {
      sb.append(" onclick='").append(_onClick).append("'");
    }
    // The label is tied to the button through the id, so clicking the label selects the button.
    sb.append("/><label for='").append(id).append("'>").append(TextFormat.escape(_label)).append("</label>");
    pageContext.getOut().write(sb.toString());
  }

  /**
   * In view mode only the selected button shows, as its label.
   */
  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    // An unselected button writes nothing, so a group in view mode shows only the chosen label.
    if (_isSelected)
    {
      pageContext.getOut().write(TextFormat.escape(_label));
    }
  }
}

package blackboard.servlet.form.element;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.form.DataElement;

import javax.servlet.jsp.PageContext;

/**
 * A checkbox submitting "true" when checked; view mode shows yes or no.
 */
public class CheckboxElement extends DataElement
{
  protected boolean _isSelected;

  public CheckboxElement()
  {
    _type = DataElement.Type.CHECKBOX;
    // Fixed submit value: a checked box sends "true", an unchecked one sends nothing at all, so a
    // missing parameter means false.
    _value = "true";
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
  public String getDisplayValue()
  {
    // Shows the yes or no entry of the common bundle, not the submitted value.
    return BundleManagerFactory.getInstance().getBundle("common").getString(_isSelected ? "action.yes" : "action.no");
  }

  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write("<input type='checkbox' name='" + _name + "' id='" + _name + "' value='" + _value + "'"
                               + (_isSelected ? " checked='checked'" : "") + "/>");
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getDisplayValue());
  }
}

package blackboard.servlet.form.element;

import blackboard.servlet.form.BaseDataElement;
import blackboard.servlet.form.DataElement;

import javax.servlet.jsp.PageContext;

/**
 * A hidden input; it is written the same way whether or not the form is writable.
 */
public class HiddenElement extends BaseDataElement
{
  /**
   * A hidden input gets no client-side check, since the user has no field to edit.
   */
  public HiddenElement()
  {
    _type = DataElement.Type.HIDDEN;
  }

  @Override
  protected String getValidationJavascript()
  {
    return "";
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getHTML());
  }
}

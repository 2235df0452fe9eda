package blackboard.servlet.form.element;

import blackboard.servlet.form.DataElement;

import javax.servlet.jsp.PageContext;

/**
 * A password input; its value is never shown in view mode.
 */
public class PasswordElement extends TextElement
{
  public PasswordElement()
  {
    _type = DataElement.Type.PASSWORD;
  }

  /**
   * Writing nothing keeps the stored password out of the page in view mode.
   */
  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    // nothing is shown for a password
  }
}

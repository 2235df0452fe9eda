package blackboard.servlet.form.element;

import blackboard.servlet.form.DataElement;

import javax.servlet.jsp.PageContext;

/**
 * Instructions text shown with a form; it takes no input, so it renders the same in edit and
 * view mode.
 */
public class InstructionsElement extends DataElement
{
  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    renderView(pageContext);
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    // Uses the same steptitle class that StepElement gives its heading.
    pageContext.getOut().write("<div class='steptitle'>" + getDisplayValue() + "</div>");
  }
}

package blackboard.servlet.form.element;

import blackboard.servlet.form.DataElement;

import javax.servlet.jsp.PageContext;

/**
 * A read-only field showing an already rendered value, the same in edit and view mode.
 */
public class DisplayFieldElement extends DataElement
{
  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    // Never renders an input, so the value is not submitted with the form.
    renderView(pageContext);
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getDisplayValue());
  }
}

package blackboard.servlet.form.element;

import blackboard.servlet.form.FormElement;
import blackboard.util.TextFormat;

import javax.servlet.jsp.PageContext;

/**
 * The title heading a step of a form.
 */
public class StepElement extends FormElement
{
  protected String _title;

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getTitle()
  {
    return _title;
  }

  @Override
  public void render(PageContext pageContext) throws Exception
  {
    // The title is escaped, so it is written as text and not as markup.
    pageContext.getOut().write("<h3 class='steptitle'>" + TextFormat.escape(_title) + "</h3>");
  }
}

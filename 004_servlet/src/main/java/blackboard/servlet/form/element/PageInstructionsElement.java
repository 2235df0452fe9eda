/*
 * Form element that renders FormattedText instructions wrapped in the instruction bar tag's start
 * and end HTML.
 */
package blackboard.servlet.form.element;

import blackboard.base.FormattedText;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.tags.InstructionbarTag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class PageInstructionsElement
  extends FormElement
{

  public PageInstructionsElement()
  {
  }

  public void setValue(FormattedText value)
  {
    _value = value;
  }

  public FormattedText getValue()
  {
    return _value;
  }

  public void render(PageContext pageContext)
    throws Exception
  {
    // A new tag is created and bound to the page on each render and kept in _tag.
    _tag = new InstructionbarTag();
    _tag.setPageContext(pageContext);
    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
    // WysiwygText converts the FormattedText into display HTML for this request, with no file
    // location given.
    WysiwygText wt = new WysiwygText(_value, null, req);
    JspWriter out = pageContext.getOut();
    out.print(_tag.getStartHtml());
    out.print(wt.getDisplayText());
    out.print(_tag.getEndHtml());
  }

  FormattedText _value;
  InstructionbarTag _tag;
}

package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The bb:toolbar tag holds the toolbar element tags (buttons, dividers, selects, forms), each of
 * which writes one table cell. The toolbar is written as a one-row table around them, and not at
 * all when none of its elements was visible.
 */
public class ToolbarTag extends BodyTagSupport
{
  private int _elementCount;

  /**
   * Called by each element that writes a cell.
   */
  public void incrementElementCount()
  {
    _elementCount++;
  }

  @Override
  public int doStartTag() throws JspTagException
  {
    // Counting restarts at zero on each use. Elements call incrementElementCount while the body
    // runs.
    _elementCount = 0;
    // The body is buffered so it can be dropped when no element wrote a cell.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspTagException
  {
    try
    {
      // With no visible element or no body, nothing is written at all, not even the table.
      if (_elementCount > 0 && bodyContent != null)
      {
        JspWriter out = pageContext.getOut();
        out.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"toolbar\"><tr>");
        out.print(bodyContent.getString());
        out.println("</tr></table>");
      }
    }
    catch (IOException ioe)
    {
      LogServiceFactory.getInstance().logError("IOException in ToolbarTag: " + ioe);
      throw new JspTagException("IOException in ToolbarTag: " + ioe);
    }
    return EVAL_PAGE;
  }
}

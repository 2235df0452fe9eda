package blackboard.servlet.tags;

import blackboard.servlet.renderer.ngui.datacollection.DataElementRenderer;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * Sub data element tag that wraps its data element in an <ol></ol> tag pair.
 * Otherwise it behaves like its parent DataElementTag.
 */
public class DataSubElementTag extends DataElementTag
{
  /**
   * Renders a <ol> tag followed by the start of the data element.
   */
  public int doStartTag() throws JspTagException
  {
    if(_isRequired){
      pageContext.setAttribute("hasRequired", "true", PageContext.REQUEST_SCOPE);
    }

    // This renderer is built without the element id, so an id set on a sub element is not passed
    // to the renderer.
    _dataElementRenderer = new DataElementRenderer(_label, _labelFor, _isRequired, false, null, _help, false);
    Writer w = pageContext.getOut();
    try
    {
      // The opening list tag is written before the element start so the element is nested in the
      // list; doEndTag must close it in reverse order.
      w.write("<ol>");
      _dataElementRenderer.renderLegacyStart(w);

    }
    catch (IOException e)
    {
      throw new JspTagException("IOException in " + getClass().getName() + ": ", e);
    }

    return EVAL_BODY_INCLUDE;
  }

  /**
   * Renders the end of the data element and closes the <ol> tag.
   */
  public int doEndTag() throws JspTagException
  {
    try
    {
      Writer w = pageContext.getOut();
      _dataElementRenderer.renderLegacyEnd(w);
      // Closed after the element end so the tags nest properly; reset() runs only when both writes
      // succeed.
      w.write("</ol>");
    }
    catch (IOException e)
    {
      throw new JspTagException("IOException in " + getClass().getName() + ": ", e);
    }
    reset();
    return EVAL_PAGE;
  }
}

package blackboard.servlet.tags;

import blackboard.util.StringUtil;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Document template tag that writes the head and the opening body at the start,
 * and closes the document at the end.
 *
 * @see ProductionDocTemplateHeadTag
 * @see ProductionDocTemplateBodyTag
 */
public class ProductionDocTemplateTag extends TagSupport
{
  /**
   * Holds its own head and body tag instances. Their output is combined here instead of being used
   * as separate tags in the page.
   */
  private ProductionDocTemplateHeadTag head = new ProductionDocTemplateHeadTag();
  private ProductionDocTemplateBodyTag body = new ProductionDocTemplateBodyTag();

  private void reset()
  {
    // New instances replace the old ones, so the title and handlers set for one use do not carry
    // into the next.
    body = new ProductionDocTemplateBodyTag();
    head = new ProductionDocTemplateHeadTag();
  }

  public void setOnLoad(String value)
  {
    if (StringUtil.notEmpty(value))
    {
      body.setOnLoad(value);
    }
  }

  public void setOnUnload(String value)
  {
    if (StringUtil.notEmpty(value))
    {
      body.setOnUnload(value);
    }
  }

  public void setTitle(String value)
  {
    if (StringUtil.notEmpty(value))
    {
      head.setTitle(value);
    }
  }

  public String getTitle()
  {
    return head.getTitle();
  }
  
  /**
   * perform head tag processing required at start of the tag
   *
   * @return always returns EVAL_BODY_INCLUDE.
   * @throws JspTagException
   */
  public int doStartTag() throws JspTagException
  {
    try
    {
      // init gets the page context first, because it reads and sets the response. Its failures are
      // printed and the document is still written.
      head.setPageContext(pageContext);
      head.init();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    try
    {
      JspWriter out = pageContext.getOut();
      out.print(getStartHtml());
      return EVAL_BODY_INCLUDE;
    }
    catch(Exception e)
    {
      throw new JspTagException("IOException in DocumentTemplateTag: ", e);
    }
  }

  /**
   *
   * @return int
   * @throws JspTagException
   */
  public int doEndTag() throws JspTagException
  {
    try
    {
      JspWriter out = pageContext.getOut();
      out.print(getEndHtml());
    }
    catch(Exception e)
    {
      throw new JspTagException("IOException in DocumentTemplateTag: ", e);
    }
    finally
    {
      reset();
    }
    // SKIP_PAGE stops the rest of the page after the closing markup, since the document is already
    // closed.
    return SKIP_PAGE;
  }

  /**
   * return the document start html block.
   */
  public StringBuilder getStartHtml() throws Exception
  {
    // Writes the whole head, then the opening body, in one block.
    StringBuilder html = new StringBuilder("");
    html.append(head.getStartHtml());
    html.append(head.getEndHtml());
    html.append(body.getStartHtml());
    return html;
  }

  /**
   * return the document end html block.
   */
  public StringBuilder getEndHtml()
  {
    return body.getEndHtml();
  }
}

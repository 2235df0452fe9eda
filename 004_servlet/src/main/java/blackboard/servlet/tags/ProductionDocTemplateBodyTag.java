/*
 * Writes the opening body element, with its class and event handler attributes, when the tag
 * starts; lets the tag body render; and writes the closing markup at the end. Each handler
 * attribute is written only when its field is non-empty. reset puts onLoad back to its default
 * after each use.
 */
package blackboard.servlet.tags;

import blackboard.util.StringUtil;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class ProductionDocTemplateBodyTag extends TagSupport
{
  /**
   * Always sits at the start of onLoad; setOnLoad appends to it rather than replacing it, so the
   * editor initialisation still runs. Example: the value init(); yields the default followed by
   * init();.
   */
  private static final String ONLOAD_DEFAULT = "if (typeof(initEditors) == 'function') { initEditors(); }; ";
 
  private String onLoad = ONLOAD_DEFAULT;
  private String onUnload = "";
  private String onSubmit = "";
  private String onResize = "";
  private String classStyle = "bbDefault";

  /**
   * Runs in doEndTag's finally so a reused instance starts over; classStyle is not touched and
   * keeps its last value.
   */
  private void reset()
  {
    onLoad = ONLOAD_DEFAULT;
    onUnload = null;
    onSubmit = null;
    onResize = null;
  }  

  public void setOnLoad(String value)
  {
    if (StringUtil.notEmpty(value))
    {
      onLoad += value;
    }
  }

  public void setOnUnload(String value)
  {
    if (StringUtil.notEmpty(value))
    {
      onUnload = value;
    }
  }

  public void setOnSubmit(String value)
  {
    if (StringUtil.notEmpty(value))
    {
      onSubmit = value;
    }
  }

  public void setOnResize(String value)
  {
    if (StringUtil.notEmpty(value))
    {
      onResize = value;
    }
  }

  public void setClassStyle(String value)
  {
    if (StringUtil.notEmpty(value))
    {
      classStyle = value;
    }
  }

  public String getOnSubmit()
  {
    return onSubmit;
  }
    
  public int doStartTag() throws JspTagException
  {
    try
    {
      JspWriter out = pageContext.getOut();
      out.print(getStartHtml());
      return EVAL_BODY_INCLUDE;
    }
    catch(Exception e)
    {
      throw new JspTagException("Exception in ProductionDocTemplateBodyTag: " + e);
    }   
  }

  public int doEndTag() throws JspTagException
  {
    try
    {
      JspWriter out = pageContext.getOut();
      out.print(getEndHtml());
    }
    catch(Exception e)
    {
      throw new JspTagException("Exception in ProductionDocTemplateBodyTag: " + e);
    }
    finally
    {
      reset();
    }
    return EVAL_PAGE;
  }

  /**
   * Example: with only the defaults set, the result is a body element with class bbDefault and an
   * onLoad attribute holding the editor check.
   */
  public StringBuilder getStartHtml()
  {

    StringBuilder html = new StringBuilder("");

    html.append("\n\n<body class=\"" + classStyle + "\"");

    if (StringUtil.notEmpty(onLoad))
    {
      html.append(" onLoad = \"" + onLoad + "\"");
    }
    if (StringUtil.notEmpty(onUnload))
    {
      html.append(" onUnload = \"" + onUnload + "\"");
    }
    if (StringUtil.notEmpty(onSubmit))
    {
      html.append(" onSubmit = \"" + onSubmit + "\"");
    }
    if (StringUtil.notEmpty(onResize))
    {
      html.append(" onResize = \"" + onResize + "\"");
    }
    html.append(">\n\n");

    return html;
  }

  /**
   * Closes three div elements, then body and html, so it has to pair with markup that opened those
   * divs.
   */
  public StringBuilder getEndHtml()
  {
    StringBuilder html = new StringBuilder("");

    // this will ensure all stuff under main div.
    html.append("</div>");
    html.append("</div></div></body>\n</html>");
    return html;
  }
}

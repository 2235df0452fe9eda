package blackboard.servlet.tags;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This Tag is used to provide instructions in a consistent bar on module pages.
 *
 */
public class InstructionbarTag extends BodyTagSupport
{
    /**
     * Name of this tag.
     */
    private static final String TAG_NAME = "InstructionbarTag";

    @Override
    public int doStartTag()
    {
        // The body is buffered so it can be inspected and wrapped in doEndTag.
        return EVAL_BODY_BUFFERED;
    }
    
    /**
   * End of tag processing.
   * <br>
   * Wraps the body contents in the instruction markup. A blank body is
   * written as empty content.
   *    <PRE>
   *      <p><span class="pageinstructions">
   *          TAG BODY
   *        </span></p>  
   *    </PRE>
   *       
   * @return EVAL_PAGE: Continue processing the JSP page
   * @throws JspTagException
   */
    @Override
    public int doEndTag() throws JspTagException
    {
      try
      {
        JspWriter out = pageContext.getOut();        
        String content = "";
        BodyContent bc = getBodyContent();
        // A body of only whitespace is replaced by empty content, but the wrapper markup is still
        // written.
        if ((bc != null) && (!bc.getString().trim().equals("")))
        {
          content = bc.getString();
        }
        out.print(getStartHtml());
        out.print(content);
        out.print(getEndHtml());

      }
      catch (IOException ex)
      {
          throw new JspTagException("IOException in InstructionbarTag: "+ex);
      }
      return EVAL_PAGE;
    }
    
    
    
    /**
     * build the starting html.
     * @return StringBuilder
     */
    public StringBuilder getStartHtml()
    {
      StringBuilder html = new StringBuilder("");
      html.append("<p><span class=\"pageinstructions\">");
      
      return html;
    }
  
    /**
     * build the ending html.
     *  @return StringBuilder
     */
    public StringBuilder getEndHtml()
    {
      StringBuilder html = new StringBuilder("");
      html.append("</span></p>");
      
      return html;
    }
}

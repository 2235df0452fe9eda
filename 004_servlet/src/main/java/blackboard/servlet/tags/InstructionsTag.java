package blackboard.servlet.tags;

import blackboard.servlet.renderer.ngui.datacollection.DataElementRenderer;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This Tag is used to render Page Level Instructions to be consistent with the NGUI 
 * look and feel. Page Level Instructions should be used instead of Blackboard:contextinstructionspanel if 
 * any of the content in the tag would go into that tag.
 */
public class InstructionsTag extends BodyTagSupport
{
  private static final long serialVersionUID = -8183390266366311326L;

  /**
   * Tag is used to render Page Level Instructions.
   */
  private static final String TAG_NAME = "InstructionsTag";

  /**
   * Helper class to render the appropriate HTML.
   */
  private transient DataElementRenderer _dataElementRenderer;

  /**
   * Start of tag processing.
   *
   * <br>This class performs the following operation:
   * It instantiates the <code>DataElementRenderer</code> and renders
   * the <code>DataElement</code>'s Box Title (the top horizonal rule).
   *
   * @return EVAL_BODY_INCLUDE Continue processing the JSP page
   * @throws JspTagException
   */
  @Override
  public int doStartTag() throws JspTagException
  {
    Writer out = pageContext.getOut();

    // instantiate the renderer class
    _dataElementRenderer = new DataElementRenderer(null, null, false, false, null, null, false);

    try
    {
      _dataElementRenderer.renderLegacyStart(out);

      // Render the starting tag for the body
      out.write("<p class=\"stepHelp\" tabindex=\"0\">");
    }
    catch (IOException e)
    {
      throw new JspTagException("IOException in InstructionsTag: " + e);
    }
    return EVAL_BODY_INCLUDE;
  }

  /**
   * End of tag processing.
   *
   * <br>This class performs the following operation: It renders
   * the <code>DataElement</code>'s Box End (the bottom horizonal rule).
   *
   * @return EVAL_PAGE Continue processing the JSP page
   * @throws JspTagException
   */
  @Override
  public int doEndTag() throws JspTagException
  {
    try
    {
      Writer out = pageContext.getOut();

      // Render ending tag for the body
      out.write("</p>");

      _dataElementRenderer.renderLegacyEnd(out);
    }
    catch (IOException e)
    {
      throw new JspTagException("IOException in InstructionsTag: " + e);
    }
    reset();
    return EVAL_PAGE;
  }

  private void reset()
  {
    _dataElementRenderer = null;
  }
}

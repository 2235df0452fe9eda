package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The bb:toolbarDivider tag is used to add a divider between toolbar elements. This tag has the
 * following attributes:
 * <p>
 * i. height (if not set, will default to "24")
 * </p>
 * <p>
 * The divider separates the other two elements on either side of it just like an imaginary divider
 * bar would.
 * </p>
 * <p>
 * This tag must appear inside the bb:toolbar tag, which can control the position of the toolbar as
 * well as its general styling. Therefore, to place this divider where you wish, simply need
 * to place this tag where you wish.
 * </p>
 */

public class ToolbarDividerTag extends TagSupport
{

  /**
   * Tag name
   */
  public static final String TAG_NAME = "ToolbarDividerTag";

  /**
   * Default height value
   */
  private static final String HEIGHT = "24";

  /**
   * Height of divider
   */
  private String _height = HEIGHT;

  /**
   * Gets divider height
   * 
   * @return divider height
   */
  public String getHeight()
  {
    // A null height, such as after setHeight(null), falls back to the default of 24 rather than an
    // empty value.
    if( null == _height )
    {
      return HEIGHT;
    }

    return _height;
  }

  /**
   * Sets divider height
   * 
   * @param height
   *          divider height
   */
  public void setHeight( String height )
  {
    _height = height;
  }

  @Override
  public int doStartTag() throws JspTagException
  {
    ToolbarTag toolbar = (ToolbarTag) TagSupport.findAncestorWithClass( this, ToolbarTag.class );
    if( toolbar == null )
    {
      LogServiceFactory.getInstance().logError( "A toolbar tag must be enclosed within a toolbar." );
      throw new JspTagException( "A toolbar tag must be enclosed within a toolbar." );
    }

    // Dividers always count as toolbar elements, unlike buttons, which count only when visible.
    toolbar.incrementElementCount();

    try
    {
      JspWriter out = pageContext.getOut();

      out.println( "<td nowrap=\"true\">" );
      out.println( "<img src=\"/images/spacer.gif\" border=\"0\" alt=\"\" width=\"1\" height=\"1\" class=\"toolbarElementImage\"/>" );
      // Only the divider image's height is configurable; its width is fixed at 2 pixels.
      out.println( "<img src=\"/images/ci/misc/gb_divider_cccccc.gif\" border=\"0\" alt=\"\" width=\"2\" height=\"" + getHeight() + "\" class=\"toolbarElementImage\"/>" );
      out.println( "<img src=\"/images/spacer.gif\" border=\"0\" alt=\"\" width=\"1\" height=\"1\" class=\"toolbarElementImage\"/>" );
      out.println( "</td>" );
    }
    catch( IOException ioe )
    {
      LogServiceFactory.getInstance().logError( "IOException in ToolbarDividerTag: " + ioe );
      throw new JspTagException( "IOException in ToolbarDividerTag: " + ioe );
    }
    
    return Tag.SKIP_BODY;
  }

}

package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The bb:toolbarEmpty tag is used to add completely customized content to the toolbar.
 * </p>
 * <p>
 * Anything can be placed within the body of the tag. It will be set as the content for a toolbar
 * table cell, wrapped in a span between two spacer images.
 * </p>
 * <p>
 * This tag must appear inside the bb:toolbar tag, which can control the position of the toolbar as
 * well as its general styling. Therefore, to place this element where you wish, simply need
 * to place this tag where you wish.
 * </p>
 */
public class ToolbarEmptyTag extends TagSupport
{
  /**
   * Tag name
   */
  public static final String TAG_NAME = "ToolbarEmptyTag";

  @Override
  public int doStartTag() throws JspTagException
  {
    ToolbarTag toolbar = (ToolbarTag) TagSupport.findAncestorWithClass( this, ToolbarTag.class );
    if( toolbar == null )
    {
      LogServiceFactory.getInstance().logError( "A toolbar tag must be enclosed within a toolbar." );
      throw new JspTagException( "A toolbar tag must be enclosed within a toolbar." );
    }

    // The element is counted before its body is evaluated, so it counts even if the body turns out
    // empty.
    toolbar.incrementElementCount();

    try
    {
      JspWriter out = pageContext.getOut();

      out.println( "<td nowrap=\"true\">" );
      out.println( "<img src=\"/images/spacer.gif\" border=\"0\" alt=\"\" width=\"1\" height=\"1\" class=\"toolbarElementImage\"/>" );
      // The span and cell opened here stay open while the body is written and are closed in
      // doEndTag.
      out.println( "<span class=\"toolbarElement\">" );
    }
    catch( IOException ioe )
    {
      LogServiceFactory.getInstance().logError( "IOException in ToolbarEmptyTag: " + ioe );
      throw new JspTagException( "IOException in ToolbarEmptyTag: " + ioe );
    }

    // The body goes straight to the page output between the opening and closing markup.
    return Tag.EVAL_BODY_INCLUDE;
  }

  /**
   * @return Tag.EVAL_PAGE
   */
  @Override
  public int doEndTag() throws JspTagException
  {
    // The ancestor check is repeated here so the closing markup is never written outside a
    // toolbar.
    ToolbarTag toolbar = (ToolbarTag) TagSupport.findAncestorWithClass( this, ToolbarTag.class );
    if( toolbar == null )
    {
      LogServiceFactory.getInstance().logError( "A toolbar tag must be enclosed within a toolbar." );
      throw new JspTagException( "A toolbar tag must be enclosed within a toolbar." );
    }

    try
    {
      JspWriter out = pageContext.getOut();

      out.println( "</span>" );
      out.println( "<img src=\"/images/spacer.gif\" border=\"0\" alt=\"\" width=\"1\" height=\"1\" class=\"toolbarElementImage\"/>" );
      out.println( "</td>" );

    }
    catch( IOException ioe )
    {
      LogServiceFactory.getInstance().logError( "IOException in ToolbarEmptyTag: " + ioe );
      throw new JspTagException( "IOException in ToolbarEmptyTag: " + ioe );
    }

    return Tag.EVAL_PAGE;
  }
}

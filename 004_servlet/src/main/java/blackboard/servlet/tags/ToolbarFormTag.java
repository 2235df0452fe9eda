package blackboard.servlet.tags;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * The bb:toolbarForm tag is used to add a form tag to the toolbar. Within the body of this tag, the
 * bb:toolbarSelect tag can be specified in order to get a menu for navigation to certain pages. The
 * rendered html is a form tag encompassed within an html td tag. This tag has the following
 * attributes:
 * <p>
 * i. method (if not set, will default to "post")
 * </p>
 * <p>
 * ii. encType (if not set, will default to "application/x-www-form-urlencoded")
 * </p>
 * <p>
 * iii. action (if not set, will default to "")
 * </p>
 * <p>
 * iv. name (if not set, will default to "")
 * </p>
 * <p>
 * The form tag and the go button should not be placed around this tag's body. This
 * tag will do that for you.
 * </p>
 * <p>
 * This tag must appear inside the bb:toolbar tag, which can control the position of the toolbar as
 * well as its general styling. Therefore, to place this form where you wish, simply need
 * to place this tag where you wish.
 * </p>
 */

public class ToolbarFormTag extends BodyTagSupport
{
  
  /**
   * Tag name
   */
  public static final String TAG_NAME = "ToolbarFormTag";

  /**
   * Default method value
   */
  private static final String METHOD = "post";

  /**
   * Default encoding type used in form
   */
  private static final String ENCTYPE = "application/x-www-form-urlencoded";

  /**
   * Form name
   */
  private String _name = null;

  /**
   * Form action (URL called when form is submitted)
   */
  private String _action = null;

  /**
   * HTTP method
   */
  private String _method = METHOD;

  /**
   * Encoding type
   */
  private String _encType = ENCTYPE;

  /**
   * Number of elements
   */
  private int _elementCount = 0;

  /**
   * Gets form name
   * 
   * @return form name
   */
  public String getName()
  {
    if( null == _name )
    {
      return "";
    }

    return _name;
  }

  /**
   * Sets form name
   * 
   * @param name
   *          form name
   */
  public void setName( String name )
  {
    _name = name;
  }

  /**
   * Gets form action
   * 
   * @return form action
   */
  public String getAction()
  {
    if( null == _action )
    {
      return "";
    }

    return _action;
  }

  /**
   * Sets form action
   * 
   * @param action
   *          form action
   */
  public void setAction( String action )
  {
    _action = action;
  }

  /**
   * Gets form method
   * 
   * @return form method
   */
  public String getMethod()
  {
    if( null == _method )
    {
      return METHOD;
    }

    return _method;
  }

  /**
   * Sets form method
   * 
   * @param method
   *          form method
   */
  public void setMethod( String method )
  {
    _method = method;
  }

  /**
   * Gets form encoding type
   * 
   * @return form encoding type
   */
  public String getEncType()
  {
    if( null == _encType )
    {
      return ENCTYPE;
    }

    return _encType;
  }

  /**
   * Sets form encoding type
   * 
   * @param encType
   *          form encoding type
   */
  public void setEncType( String encType )
  {
    _encType = encType;
  }

  /**
   * Gets the element count
   * 
   * @return element count
   */
  public int getElementCount()
  {
    return _elementCount;
  }

  /**
   * Sets the element count
   * 
   * @param elementCount
   *          element count
   */
  public void setElementCount( int elementCount )
  {
    _elementCount = elementCount;
  }

  /**
   * Increments element count
   */
  public void incrementElementCount()
  {
    _elementCount += 1;
  }

  @Override
  public int doStartTag()
  {
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  @Override
  public int doAfterBody()
  {
    String toolbarFormBody = getBodyContent().getString();
    // The body is handed to doEndTag through a request-scoped attribute under a fixed name, so
    // nested or sibling forms in one request share and overwrite the same key.
    pageContext.setAttribute( "TOOLBAR_FORM_BODY", toolbarFormBody, PageContext.REQUEST_SCOPE );

    // The body is read once and not repeated.
    return Tag.SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspTagException
  {
    // The count is cleared for the next use of this handler; an elementCount attribute is set again then.
    int elementCount = getElementCount();
    _elementCount = 0;

    // The toolbar check runs only at end tag, after the body has already been evaluated.
    ToolbarTag toolbar = (ToolbarTag) BodyTagSupport.findAncestorWithClass( this, ToolbarTag.class );
    if( toolbar == null )
    {
      LogServiceFactory.getInstance().logError( "A toolbar tag must be enclosed within a toolbar." );
      throw new JspTagException( "A toolbar tag must be enclosed within a toolbar." );
    }

    // If there are no elements inside the form, then do not render it.

    if( 0 == elementCount )
    {
      return Tag.EVAL_PAGE;
    }
    // The form adds one element to the toolbar no matter how many selects it contains.
    toolbar.incrementElementCount();
    

    try
    {
      BundleManager bundleMgr = BundleManagerFactory.getInstance();
      BbResourceBundle _bundle = bundleMgr.getBundle("tags");
      // The alt text of the go button is localized from the "tags" bundle on each render.
      String GO_ALT = _bundle.getString("button.label.go");

      StringBuilder html = new StringBuilder();

      html.append( "<td nowrap=\"true\">" );
      html.append( "<form action=\"" + getAction() + "\" enctype=\"" + getEncType() + "\" method=\"" + getMethod() + "\" name=\"" + getName() + "\" class=\"toolbarElementText\">" );
      html.append( "<span class=\"toolbarElement\">" );
      // findAttribute searches every scope in turn, and the value stored in doAfterBody is found
      // in request scope.
      html.append( pageContext.findAttribute( "TOOLBAR_FORM_BODY" ) );
      html.append( "<input type=\"image\" src=\"/images/ci/actionbar/go.gif\" alt=\"" );
      html.append( GO_ALT );
      html.append( "\" class=\"toolbarElementImage\"/>" );
      html.append( "</span>" );
      html.append( "</form>" );
      html.append( "</td>" );

      JspWriter out = pageContext.getOut();
      // The whole cell is built first and written in one call, so a failing bundle lookup writes
      // no partial markup.
      out.print( html );

    }
    catch( IOException ioe )
    {
      LogServiceFactory.getInstance().logError( "IOException in ToolbarFormTag: " + ioe );
      throw new JspTagException( "IOException in ToolbarFormTag: " + ioe );
    }

    return Tag.EVAL_PAGE;
  }
}

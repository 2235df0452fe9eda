package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The bb:toolbarSelect tag is used to add a select drop down menu to the toolbar. This tag must be
 * encompassed within the body tags of a bb:toolbarForm tag. This tag has the following attributes:
 * <p>
 * i. inputId (if not set, will default to "")
 * </p>
 * <p>
 * ii. label (if not set, will default to "")
 * </p>
 * <p>
 * iii. icon (if not set, will default to "")
 * </p>
 * <p>
 * iv. iconAlternative (if not set, will default to "")
 * </p>
 * <p>
 * v. iconHeight (if not set, will default to "24")
 * </p>
 * <p>
 * vi. iconWidth (if not set, will default to "24")
 * </p>
 * <p>
 * vii. isIconVisible (if not set, will default to true)
 * </p>
 * <p>
 * viii. isLabelVisible (if not set, will default to true)
 * </p>
 * <p>
 * The bb:toolbarSelectOption tag should be inserted between the body tags of this tag. This tag
 * will take what is provided between its body tags and place it within the html select tag.
 * </p>
 * <p>
 * The enclosing bb:toolbarForm tag must itself appear inside the bb:toolbar tag.
 * </p>
 */

public class ToolbarSelectTag extends TagSupport
{
  /**
   * Tag name
   */
  public static final String TAG_NAME = "ToolbarSelectTag";


  /**
   * Default icon height value
   */
  private static final String ICON_HEIGHT = "24";

  /**
   * Default icon width value
   */
  private static final String ICON_WIDTH = "24";

  /**
   * Default value in case the isIconVisible attribute is not specified
   */
  private static final boolean IS_ICON_VISIBLE = true;

  /**
   * Default value in case the isLabelVisible attribute is not specified
   */
  private static final boolean IS_LABEL_VISIBLE = true;

  /**
   *Id of input element, used in label tag
   */
  private String _inputId = null;

  /**
   * Text to be displayed in the label
   */
  private String _label = null;

  /**
   * Icon name
   */
  private String _icon = null;

  /**
   * Alternative text to be displayed with icon
   */
  private String _iconAlternative = null;

  /**
   * Height of icon
   */
  private String _iconHeight = ICON_HEIGHT;

  /**
   * Width of icon
   */
  private String _iconWidth = ICON_WIDTH;

  /**
   * Flag indicating whether or not icon is displayed
   */
  private boolean _isIconVisible = IS_ICON_VISIBLE;

  /**
   * Flag indicating whether or not the label is displayed
   */
  private boolean _isLabelVisible = IS_LABEL_VISIBLE;


  /**
   * Gets input Id value
   * 
   * @return input id value
   */
  public String getInputId()
  {
    if( null == _inputId )
    {
      return "";
    }

    return _inputId;
  }

  /**
   * Sets input Id value
   * 
   * @param inputId
   *          input id value
   */
  public void setInputId( String inputId )
  {
    _inputId = inputId;
  }


  /**
   * Gets label text
   * 
   * @return label text
   */
  public String getLabel()
  {
    if( null == _label )
    {
      return "";
    }

    return _label;
  }

  /**
   * Sets label text
   * 
   * @param label
   *          label text
   */
  public void setLabel( String label )
  {
    _label = label;
  }

  /**
   * Gets icon
   * 
   * @return icon name
   */
  public String getIcon()
  {
    if( null == _icon )
    {
      return "";
    }

    return _icon;
  }

  /**
   * Sets icon
   * 
   * @param icon
   *          icon name
   */
  public void setIcon( String icon )
  {
    _icon = icon;
  }

  /**
   * Gets icon alternative text
   * 
   * @return icon alternative text
   */
  public String getIconAlternative()
  {
    if( null == _iconAlternative )
    {
      return "";
    }

    return _iconAlternative;
  }

  /**
   * Sets icon alternative text
   * 
   * @param iconAlternative
   *          icon alternative text
   */
  public void setIconAlternative( String iconAlternative )
  {
    _iconAlternative = iconAlternative;
  }

  /**
   * Gets icon height
   * 
   * @return icon height
   */
  public String getIconHeight()
  {
    if( null == _iconHeight )
    {
      return ICON_HEIGHT;
    }

    return _iconHeight;
  }

  /**
   * Sets icon height
   * 
   * @param iconHeight
   *          icon height
   */
  public void setIconHeight( String iconHeight )
  {
    _iconHeight = iconHeight;
  }

  /**
   * Gets icon width
   * 
   * @return icon width
   */
  public String getIconWidth()
  {
    if( null == _iconWidth )
    {
      return ICON_WIDTH;
    }

    return _iconWidth;
  }

  /**
   * Sets icon width
   * 
   * @param iconWidth
   *          icon width
   */
  public void setIconWidth( String iconWidth )
  {
    _iconWidth = iconWidth;
  }

  /**
   * Gets flag indicating whether or not icon is visible
   * 
   * @return flag indicating whether or not icon is visible
   */
  protected boolean isIconVisible()
  {
    return _isIconVisible && StringUtil.notEmpty( _icon );
  }

  /**
   * Set flag to indicate whether or not to display icon
   * 
   * @param isIconVisible
   *          flag
   */
  protected void setIconVisible( boolean isIconVisible )
  {
    _isIconVisible = isIconVisible;
  }

  /**
   * Gets flag indicating whether or not label is visible
   * 
   * @return flag indicating whether or not label is visible
   */
  protected boolean isLabelVisible()
  {
    return _isLabelVisible && StringUtil.notEmpty( _label );
  }

  /**
   * Set flag to indicate whether or not to display the label
   * 
   * @param isLabelVisible
   *          flag
   */
  protected void setLabelVisible( boolean isLabelVisible )
  {
    _isLabelVisible = isLabelVisible;
  }


  @Override
  public int doStartTag() throws JspTagException
  {
    // The nearest enclosing toolbar form is required here; registering with it is what makes the
    // form render at all.
    ToolbarFormTag toolbarForm = (ToolbarFormTag) TagSupport.findAncestorWithClass( this, ToolbarFormTag.class );
    if( toolbarForm == null )
    {
      LogServiceFactory.getInstance().logError( "A toolbar form tag must be enclosed within a toolbar form." );
      throw new JspTagException( "A toolbar form tag must be enclosed within a toolbar form." );
    }

    // The count is raised before any output, so even a select whose writing fails has already
    // marked the form as non-empty.
    toolbarForm.incrementElementCount();
   
    try
    {
      JspWriter out = pageContext.getOut();
      
      if( isIconVisible() )
      {
        out.println("<img src=\"" + getIcon() + "\" border=\"0\" alt=\"" + 
          getIconAlternative() + "\" width=\"" + getIconWidth() + "\" height=\"" + 
          getIconHeight() + "\" class=\"toolbarElementImage\"/>" );
      }

      if( isLabelVisible() )
      {
        // The label's for attribute ties it to the select's id; with no inputId both are empty and
        // the link between them is lost.
        out.println( "<label class=\"toolbarElementText\" for=\"" + getInputId() + "\">" + 
            getLabel() + "</label>" ); 
      }

      // The select's name matches its id, so a normal form submit sends its value under that name.
      out.println( "<select id=\"" + getInputId() + "\" name=\"" + getInputId() + "\" class=\"toolbarElementText\">" );
    }
    catch( IOException ioe )
    {
      LogServiceFactory.getInstance().logError( "IOException in ToolbarSelectTag: " + ioe );
      throw new JspTagException( "IOException in ToolbarSelectTag: " + ioe );
    }
    // Option tags in the body are written directly inside the open select element.
    return Tag.EVAL_BODY_INCLUDE;
  }


  @Override
  public int doEndTag() throws JspTagException
  {
    // The closing tag checks for the outer toolbar, not the toolbar form checked at the start.
    ToolbarTag toolbar = (ToolbarTag) TagSupport.findAncestorWithClass( this, ToolbarTag.class );
    if( toolbar == null )
    {
      LogServiceFactory.getInstance().logError( "A toolbar tag must be enclosed within a toolbar." );
      throw new JspTagException( "A toolbar tag must be enclosed within a toolbar." );
    }

    try
    {
      JspWriter out = pageContext.getOut();
      
      out.println("</select>");
    }
    catch( IOException ioe )
    {
      LogServiceFactory.getInstance().logError( "IOException in ToolbarSelectTag: " + ioe );
      throw new JspTagException( "IOException in ToolbarSelectTag: " + ioe );
    }
    return Tag.EVAL_PAGE;

  }

}

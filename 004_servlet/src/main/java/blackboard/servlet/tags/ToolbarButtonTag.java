package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The bb:toolbarButton tag is used to add an element to the toolbar. It allows both an icon with an
 * alternative description as well as a text label to be associated with the element. These values
 * can be suppressed or defaulted. This tag has the following attributes:
 * <p>
 * i. label (if not set, will default to "")
 * </p>
 * <p>
 * ii. link (if not set, will default to "")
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
 * Note that label and iconAlternative may be specified using Resource Bundles by wrapping them
 * within the ${bbUI:getMessage( 'bundle.name', 'key' }" pattern.
 * </p>
 * <p>
 * The icon and text descriptions are rendered inside an anchor tag which is designed to take the
 * user to the specified link. If a link is not specified, then hovering over the icon will display
 * a hand rather than the typical pointer, but the link will not work.
 * </p>
 * <p>
 * This tag must appear inside the bb:toolbar tag, which can control the position of the toolbar as
 * well as its general styling. Therefore, to place this toolbar button where you wish, simply need
 * to place this tag where you wish.
 * </p>
 */

public class ToolbarButtonTag extends TagSupport
{
  /**
   * Tag name
   */
  public static final String TAG_NAME = "ToolbarButtonTag";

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
   * Text to be displayed on button
   */
  private String _label = null;

  /**
   * URL resulting when button is clicked
   */
  private String _link = null;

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
   * Flag indicating whether or not icon is displayed on button or not
   */
  private boolean _isIconVisible = IS_ICON_VISIBLE;

  /**
   * Flag indicating whether or not text is displayed on button or not
   */
  private boolean _isLabelVisible = IS_LABEL_VISIBLE;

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
   * Gets button redirect link
   * 
   * @return redirect link
   */
  public String getLink()
  {
    if( null == _link )
    {
      return "";
    }

    return _link;
  }

  /**
   * Sets button redirect link
   * 
   * @param link
   *          redirect link
   */
  public void setLink( String link )
  {
    _link = link;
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
      return "";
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
      return "";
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
   * Gets flag indicating whether or not icon is visible on button
   * 
   * @return flag indicating whether or not icon is visible on button
   */
  protected boolean isIconVisible()
  {
    // An icon counts as visible only if the flag is set and an icon name was given, so the flag
    // alone never renders an empty img tag.
    return _isIconVisible && StringUtil.notEmpty( _icon );
  }

  /**
   * Set flag to indicate whether or not to display icon in button
   * 
   * @param isIconVisible
   *          flag
   */
  protected void setIconVisible( boolean isIconVisible )
  {
    _isIconVisible = isIconVisible;
  }

  /**
   * Gets flag indicating whether or not label is visible on button
   * 
   * @return flag indicating whether or not label is visible on button
   */
  protected boolean isLabelVisible()
  {
    // As with the icon, an empty or missing label hides the label even when the flag is true.
    return _isLabelVisible && StringUtil.notEmpty( _label );
  }

  /**
   * Set flag to indicate whether or not to display text on button
   * 
   * @param isLabelVisible
   *          flag
   */
  protected void setLabelVisible( boolean isLabelVisible )
  {
    _isLabelVisible = isLabelVisible;
  }

  /**
   * Gets flag indicating whether or not button itself should be rendered
   * 
   * @return visibility flag
   */
  protected boolean isVisible()
  {
    // The button is rendered only if at least one of label or icon would actually appear;
    // otherwise it writes nothing and is not counted.
    return isLabelVisible() || isIconVisible();
  }

  /**
   * Sets flag indicating whether or not button itself should be rendered
   * 
   * @param isVisible
   *          visibility flag
   */
  protected void setVisible( boolean isVisible )
  {
    // Setting visibility sets both flags; reading it still depends on the icon and label values.
    setIconVisible( isVisible );
    setLabelVisible( isVisible );
  }

  @Override
  public int doStartTag() throws JspTagException
  {
    // The button writes a table cell, so it is valid only inside a toolbar; the check runs before
    // anything is written.
    ToolbarTag toolbar = (ToolbarTag) TagSupport.findAncestorWithClass( this, ToolbarTag.class );
    if( toolbar == null )
    {
      LogServiceFactory.getInstance().logError( "A toolbar tag must be enclosed within a toolbar." );
      throw new JspTagException( "A toolbar tag must be enclosed within a toolbar." );
    }

    if( isVisible() )
    {
      // The toolbar is only told about buttons that will output a cell, so hidden buttons do not
      // affect its element count.
      toolbar.incrementElementCount();

      try
      {
        JspWriter out = pageContext.getOut();

        // The one-pixel spacer images on both sides of the anchor give each element a fixed margin
        // inside its cell.
        out.println( "<td nowrap=\"true\">" );
        out.println( "<img src=\"/images/spacer.gif\" border=\"0\" alt=\"\" width=\"1\" height=\"1\" class=\"toolbarElementImage\"/>" );
        // With no link the href is empty, so the anchor still renders but goes nowhere useful.
        out.println( "<a href=\"" + getLink() + "\" class=\"toolbarElement\">" );

        if( isIconVisible() )
        {
          // Attribute values are written without escaping, so quotes in the icon or alt text end
          // up in the markup as given.
          out.print( "<img src=\"" + getIcon() + "\" border=\"0\" alt=\"" + getIconAlternative() + "\" width=\"" + getIconWidth() + "\" height=\"" + getIconHeight()
              + "\" class=\"toolbarElementImage\"/>" );
        }

        if( isLabelVisible() )
        {
          out.print( "<span class=\"toolbarElementText\">" + getLabel() + "</span>" );
        }

        out.println( "</a>" );
        out.println( "<img src=\"/images/spacer.gif\" border=\"0\" alt=\"\" width=\"1\" height=\"1\" class=\"toolbarElementImage\"/>" );
        out.println( "</td>" );
      }
      catch( IOException ioe )
      {
        LogServiceFactory.getInstance().logError( "IOException in ToolbarButtonTag: " + ioe );
        throw new JspTagException( "IOException in ToolbarButtonTag: " + ioe );
      }
    }

    // Any body of this tag is ignored; all output comes from the attributes.
    return Tag.SKIP_BODY;
  }
}

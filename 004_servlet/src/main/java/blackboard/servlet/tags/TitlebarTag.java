package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.data.TitlebarButtonBean;
import blackboard.servlet.renderer.ngui.PageTitleBarRenderer;
import blackboard.servlet.tags.data.ContextTag;
import blackboard.servlet.util.InterfaceManager;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * The bb:titlebar tag is used to generate a page title bar on the top of every Blackboard page.
 * <p>
 * This tag has the following attributes:
 * <p>
 * i. <strong>iconUrl</strong> - This attribute specifies the url of the icon to be used in the
 * page title bar. If it not specified, or if it is specified as an empty or blank string, then the
 * icon specified in the NavigationItem by the containing bb:nav tag will be used.
 * </p>
 * <p>
 * ii. <strong>isSequenceMapStyle</strong> - If set to true, this flag indicates that the title is
 * to be displayed in the style typically associated with a sequence map page. This basically means
 * that a different CSS class name is used to display the title text (wizardTitle rather than
 * pageTitle).
 * </p>
 * <p>
 * The body of this tag may contain the title text to be used in the page title bar. For example,
 * 
 * <pre>
 * &lt;bb:titlebar&gt;Page Title&lt;/bb:titlebar&gt;
 * </pre>
 * 
 * If no title text is specified, then the title text of the NavigationItem specified by the
 * enclosing bb:nav tag will be used. If this body content and the NavigationItem have title text,
 * then the body content title text will be used.
 * <p>
 * Note also that this tag opens a container div after the page title bar.
 * </p>
 */
public class TitlebarTag extends BodyTagSupport
{
  private static final long serialVersionUID = 6343355931608638198L;

  /**
   * icon URL attribute.
   */
  public static final String ICON_URL_ATTRIBUTE = "iconUrl";

  /**
   * pluginId attribute
   */
  public static final String PLUGIN_ID_ATTRIBUTE = "pluginId";

  /**
   * Tag name
   */
  private static final String TAG_NAME = "TitlebarTag";

  /**
   * Text displayed when no title specified and nav tag Navigation has no value.
   */
  private static final String NO_TITLE = "ERROR: No Title Provided to " + TAG_NAME;

  /**
   * The default icon.
   */
  private static final String DEFAULT_ICON = "blackboard_on.gif";

  /**
   * Constants used to indicate the CSS class name to be used when rendering the title.
   */
  private static final String DEFAULT_CSS_CLASS = "pageTitle";

  /**
   * Attribute that is put in request to indicate if the titlebar is present or not
   */
  private static final String TITLEBAR_PRESENT_ATTRIBUTE = "_titleBarTagPresent";

  /**
   * The icon URL.
   */
  private String _iconUrl = null;

  /**
   * The Plugin ID
   */
  private String _pluginId = null;

  /**
   * The CSS class name to be used to style the title.
   */
  public String _cssClassName = DEFAULT_CSS_CLASS;

  /**
   * The titlebar button of this tag.
   */
  private transient TitlebarButtonBean _titlebarButton = null;

  /**
   * Resets the state of this tag.
   */
  private void reset()
  {
    _iconUrl = null;
    _pluginId = null;
    _cssClassName = DEFAULT_CSS_CLASS;
    _titlebarButton = null;
  }

  /**
   * Set the plug in id
   * 
   * @param pluginId
   *          The name of the plugin
   */
  public void setPluginId(String pluginId)
  {
    _pluginId = pluginId;
  }

  /**
   * Get the plugin Id
   * 
   * @return The name of the plugin
   */
  public String getPluginId()
  {
    return _pluginId;
  }

  /**
   * Set the icon URL
   * 
   * @param iconUrl
   *          The icon URL
   */
  public void setIconUrl( String iconUrl )
  {
    _iconUrl = iconUrl;
  }

  /**
   * Get the icon URL
   * 
   * @return The icon URL
   */
  public String getIconUrl()
  {
    return _iconUrl;
  }

  /**
   * @param isSequenceMapStyle
   *          whether the title uses the sequence map (wizardTitle) style
   */
  public void setIsSequenceMapStyle( boolean isSequenceMapStyle )
  {
    if( isSequenceMapStyle )
    {
      _cssClassName = "wizardTitle";
    }
    else
    {
      _cssClassName = DEFAULT_CSS_CLASS;
    }
  }

  /**
   * @return Returns the cssClassName.
   */
  public String getCssClassName()
  {
    return _cssClassName;
  }

  /**
   * @return The TitlebarButtonBean of this tag.
   */
  public TitlebarButtonBean getTitlebarButton()
  {
    return _titlebarButton;
  }

  /**
   * @param titlebarButton
   *          The TitlebarButtonBean of this tag.
   */
  public void setTitlebarButton( TitlebarButtonBean titlebarButton )
  {
    _titlebarButton = titlebarButton;
  }

  /**
   * The Start tag
   */
  @Override
  public int doStartTag()
  {
    // Build the Icon
    if( (_pluginId != null) && (_pluginId.length() > 0) )
    {
      // The icon attribute is appended directly after the plugin id, so it has to start with a
      // slash; a null icon yields the literal text "null" in the path.
      String imgLoc = "/" + _pluginId + _iconUrl;
      _iconUrl = InterfaceManager.getPluginPath( imgLoc );
    }
    else if( StringUtil.isEmpty( _iconUrl ) )
    {
      // Only when no plugin id and no explicit icon are given does the enclosing nav tag's large
      // icon apply.
      NavigationItemControl nic = ContextTag.getNavigationItemControl( pageContext );
      if( null != nic )
      {
        _iconUrl = nic.getLargeIcon();
      }
    }

    // This runs after both branches, so a plugin path lookup or a nav item that yields an empty
    // icon still ends up with the default titlebar icon.
    if( StringUtil.isEmpty( _iconUrl ) )
    {
      _iconUrl = ImageUrlUtil.getTitlebarIcon( DEFAULT_ICON );
    }

    // Buffering the body lets doEndTag read it as the title text rather than having it written
    // straight to the page.
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  /**
   * The End tag
   * 
   * @exception JspTagException
   *              if there is error writing text
   */
  @SuppressWarnings("resource")
  @Override
  public int doEndTag() throws JspTagException
  {
    try
    {
      JspWriter out = pageContext.getOut();

      // Build the page title text. It is whatever the content of this tag is. If nothing
      // is specified, then obtain it from the NavigationItem bean. The final fallback
      // is the NO_TITLE value.

      String content = null;
      BodyContent bc = getBodyContent();
      // A body of only whitespace counts as no title, but when a title is used it is taken
      // untrimmed.
      if( (bc != null) && (!bc.getString().trim().equals( "" )) )
      {
        content = bc.getString();
      }

      else
      {
        NavigationItemControl nic = ContextTag.getNavigationItemControl( pageContext );
        if( nic != null )
        {
          // Use the labels of the current context
          ContextManager cm = ContextManagerFactory.getInstance();
          // The label depends on the current course, user and group, so the same nav item can show
          // different titles in different contexts.
          Context ctx = cm.getContext();
          content = nic.getLabel( ctx.getCourse(), ctx.getUser(), ctx.getGroup() );
        }
        else
        {
          // This placeholder is shown on the page instead of failing the request when no title
          // source exists.
          content = NO_TITLE;
        }
      }

      PageTitleBarRenderer renderer = new PageTitleBarRenderer( _iconUrl, content,
                                                                  _titlebarButton == null ? null : _titlebarButton.getHtml().toString(), true );
      renderer.render( out );
      // This div is opened but never closed here; the page has to close it after the titlebar.
      out.write( "<div class=\"container\">" ); // open the container div
      // indicate that the titlebar was in the page
      pageContext.getRequest().setAttribute( TITLEBAR_PRESENT_ATTRIBUTE, Boolean.TRUE );
    }
    catch( IOException e )
    {
      throw new JspTagException( "IOException in " + TAG_NAME + ": " + e );
    }
    finally
    {
      // Containers may pool and reuse tag instances, and doStartTag overwrites _iconUrl, so state
      // is cleared even when writing fails.
      reset();
    }
    return Tag.EVAL_PAGE;
  }

  /**
   * Returns true if a titlebar was found in a given jsp request.
   * 
   * @param pageContext
   *          the page context of the request
   * @return whether the titlebar was rendered in the request
   */
  static public boolean isTitlebarPresent( PageContext pageContext )
  {
    // The request attribute may be absent, in which case the result is false.
    Boolean present = (Boolean) pageContext.getRequest().getAttribute( TITLEBAR_PRESENT_ATTRIBUTE );
    return (present != null && present.equals( Boolean.TRUE ));
  }
}

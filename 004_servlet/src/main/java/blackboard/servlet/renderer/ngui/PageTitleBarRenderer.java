package blackboard.servlet.renderer.ngui;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.io.Writer;

/**
 * Renderer that renders a page title bar. 
 */


public class PageTitleBarRenderer extends BaseRenderer
{
  private static final String DEFAULT_ICON = "editpage_on.gif";

  /**
   * The url of the icon to be drawn for this title bar.
   */
  private final String _iconUrl;
  
  /**
   * The alt text of the icon to be drawn for this title bar.
   */
  private final String _iconAlt;
  
  /**
   * The title for the titlebar.
   */
  private final String _title;
  
  private final String  _titleColor;
  
  /**
   * The already-rendered context menu to include in this titlebar.
   */
  private final String _contextMenuHtml;
  
  /**
   * Page Title Bar Menu
   */
  private final String _pageTitleBarActionMenuHtml;

  /**
   * A toggle indicating whether to draw the container divs for this titlebar. These container divs are used to assert
   * formatting on the title bar. For titles which are not wrapped in a separate div for the page content, this boolean
   * should be 'true'.
   */
  private final boolean _drawContainerDiv;
  
  /**
   * A toggle to indicate whether to drawn the actual content of this title bar. While this is default 'true', this
   * boolean is convenient when the context menu needed for the entire page is to be rendered in this titlebar but the
   * actual titlebar contents is not. This is a typical situation when, for instance, secondary navigation items are
   * being rendered in their own titlebar and going directly to this include would provide the context menu but allow
   * this titlebar to control rendering of the actual main icon and title text content.
   */
  private final boolean _showTitleBar;
  
  /**
   * This field was added for the case where we need to hide the icon and show only the text
   */
  private final boolean _showIcon;
  
  /**
   * This is used by deployed items to indicate that a page title is for a course or org.
   * */
  private final String _iconOverlayUrl;
  
  /**
   * Alt text for icon overlay
   */
  private final String _iconOverlayAlt;
  
  /**
   * Boolean used by legacy render path (and the bean possibly) to indicate if javascript render mode
   * is enabled. If the legacy render mode is used, some methods must behave differently. 
   */
  private final boolean _isLegacy;
  
  /**
   * Flag to determine if anything is going to be rendered under this
   * page title. If set to true a padding class is added to make room
   * for the instruction display.
   */
  private boolean _headerHasInstructions;

  /**
   * Constructs a PageTitleBarRenderer that will apply the specified icon and title to a non-container page header.
   * 
   * @param navItem The navigation item supplying the icon and title.
   */
  public PageTitleBarRenderer(NavigationItemControl navItem)
  {
    // Uses the navigation item's large icon and label, with no context menu, and always shows the
    // title bar and icon.
    this(navItem.getLargeIcon(), "", navItem.getLabel(), null, false, true, true, "", "");
  }
  
  /**
   * Constructs a PageTitleBarRenderer that will apply the specified icon and title to a non-container page header.
   * 
   * @param iconUrl The url of the icon to apply to the page header.
   * @param title The title to apply to the page header.
   */
  public PageTitleBarRenderer(String iconUrl, String title, String contextMenuHtml)
  {
    this(iconUrl, title, contextMenuHtml, false);
  }
  
  /**
   * Constructs a PageTitleBarRenderer that will apply the specified icon and title to a non-container page header.
   * 
   * @param iconUrl The url of the icon to apply to the page header.
   * @param title The title to apply to the page header.
   * @param drawContainerDiv True if the container div's should be drawn around the contents, false otherwise.
   */
  public PageTitleBarRenderer(String iconUrl, String title, String contextMenuHtml, boolean drawContainerDiv)
  {
    this(iconUrl, title, contextMenuHtml, drawContainerDiv, true);
  }
  
  /**
   * Constructs a PageTitleBarRenderer that will apply the specified icon and title to a non-container page header.
   * 
   * @param iconUrl The url of the icon to apply to the page header.
   * @param title The title to apply to the page header.
   * @param drawContainerDiv True if the container div's should be drawn around the contents, false otherwise.
   * @param showTitleBar True if this include should actually draw its header image and title, false otherwise.
   */
  private PageTitleBarRenderer(String iconUrl, String title, String contextMenuHtml, boolean drawContainerDiv,
      boolean showTitleBar)
  {
    // Defaults to empty icon alt text, showing the icon, and no overlay.
    this(iconUrl, "", title, contextMenuHtml, drawContainerDiv, showTitleBar, true, "", "");
  }

  /**
   * Constructs a PageTitleBarRenderer that will apply the specified icon and title to a non-container page header.
   * 
   * @param iconUrl The url of the icon to apply to the page header.
   * @param iconAlt The alt text of the icon to apply to the page header.
   * @param title The title to apply to the page header.
   * @param drawContainerDiv True if the container div's should be drawn around the contents, false otherwise.
   * @param showTitleBar True if this include should actually draw its header image and title, false otherwise
   * @param showIcon True if this include needs to show the title icon, false otherwise.
   * @param iconOverlayUrl The url for the icon overlay (default: "" or null)
   * @param iconOverlayAlt The alt text for the icon overlay (default: "" or null)
   */
  public PageTitleBarRenderer(String iconUrl, String iconAlt, String title, String contextMenuHtml,
      boolean drawContainerDiv, boolean showTitleBar, boolean showIcon, String iconOverlayUrl, String iconOverlayAlt)
  {
    // Passes no action menu and an empty title color.
    this(iconUrl, iconAlt, title, contextMenuHtml, null, drawContainerDiv, showTitleBar, showIcon, iconOverlayUrl,
        iconOverlayAlt, "");
  }
  
  /**
   * Constructs a PageTitleBarRenderer that will apply the specified icon and title to a non-container page header.
   * 
   * @param iconUrl The url of the icon to apply to the page header.
   * @param iconAlt The alt text of the icon to apply to the page header.
   * @param title The title to apply to the page header.
   * @param drawContainerDiv True if the container div's should be drawn around the contents, false otherwise.
   * @param showTitleBar True if this include should actually draw its header image and title, false otherwise
   * @param showIcon True if this include needs to show the title icon, false otherwise.
   * @param iconOverlayUrl The url for the icon overlay (default: "" or null)
   * @param iconOverlayAlt The alt text for the icon overlay (default: "" or null)
   */
  public PageTitleBarRenderer(String iconUrl, String iconAlt, String title, String contextMenuHtml,
      String pageTitleBarActionMenuHtml, boolean drawContainerDiv, boolean showTitleBar, boolean showIcon,
      String iconOverlayUrl, String iconOverlayAlt, String titleColor)
  {
    _drawContainerDiv = drawContainerDiv;
    _title = title;
    _titleColor = titleColor;
    
    // An empty or null icon url falls back to the default title bar icon, so _iconUrl is never
    // empty.
    if (StringUtil.isEmpty(iconUrl)) {
      _iconUrl = ImageUrlUtil.getTitlebarIcon(PageTitleBarRenderer.DEFAULT_ICON);
    }
    else {
      _iconUrl = iconUrl;
    }
    _iconAlt = iconAlt;
    _contextMenuHtml = contextMenuHtml;
    _pageTitleBarActionMenuHtml = pageTitleBarActionMenuHtml;
    _showTitleBar = showTitleBar;
    _showIcon = showIcon;

    // We require the thread local util to be available. If this render is
    // invoked
    // from a JSP that has the JspResourceInclude tag in its header, this will be
    // available. Otherwise,
    // we force the legacy rendering.
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // The title bar helper script is only added when resource includes are active; otherwise the
    // template is told to use the legacy path.
    if (resourceIncludeUtil.isEnabled()) {
      resourceIncludeUtil.addJsFile("/javascript/titlebartagutils.js");
      _isLegacy = false;
    }
    else {
      _isLegacy = true;
    }
    
    // An empty overlay url is stored as null so the template can skip the overlay; the overlay alt
    // text is escaped here, but the title and icon alt text are not.
    _iconOverlayUrl = (StringUtil.isEmpty(iconOverlayUrl)) ? null : iconOverlayUrl;
    _iconOverlayAlt = (StringUtil.isEmpty(iconOverlayAlt)) ? "" : TextFormat.escape(iconOverlayAlt);
  }

  /**
   * Renders the page header and context menu per the parameters used in the constructor.
   */
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/pageTitleBar.vm");
    template.setParameter("title", _title);
    template.setParameter("titleColor", _titleColor);
    template.setParameter("iconUrl", _iconUrl);
    template.setParameter("iconAlt", _iconAlt);
    template.setParameter("drawContainerDiv", _drawContainerDiv);
    
    if (StringUtil.notEmpty(_contextMenuHtml)) {
      template.setParameter("contextMenuHtml", _contextMenuHtml);
    }
    
    if (StringUtil.notEmpty(_pageTitleBarActionMenuHtml)) {
      template.setParameter("pageTitleBarActionMenuHtml", _pageTitleBarActionMenuHtml);
    }

    template.setParameter("showTitleBar", _showTitleBar);
    
    template.setParameter("showIcon", _showIcon);
    
    template.setParameter("isLegacy", _isLegacy);
    
    // This flag is mutable and is read at render time, so the setter must be called before render
    // to add the padding class.
    template.setParameter("headerHasInstructions", _headerHasInstructions);
    
    // add the icon overlay params
    template.setParameter("iconOverlayUrl", _iconOverlayUrl);
    template.setParameter("iconOverlayAlt", _iconOverlayAlt);
    
    template.evaluate(w);
  }

  /**
   * Get flag for headerHasInstructions
   */
  public boolean getHeaderHasInstructions()
  {
    return _headerHasInstructions;
  }

  /**
   * Set flag for headerHasInstructions
   */
  public void setHeaderHasInstructions(boolean headerHasInstructions)
  {
    _headerHasInstructions = headerHasInstructions;
  }
  
}

package blackboard.servlet.renderer.ngui;

import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;

/**
 * This renderer is responsible for the "shell" of rendered pages. This shell includes a nav bar, nav menu, secondary
 * nav list, message div, page body content, and menu show/hide links.
 */
public class MenuWrappedPageRenderer extends BaseRenderer
{

  /**
   * The html for the page body content.
   */
  private final String _bodyHtml;

  /**
   * The html for content that goes directly before the pagebody content but after the main navigation, this is used to
   * render links in master control
   */
  private final String _preBodyHtml;

  /**
   * The html for the breadcumb bar
   */
  private final String _breadcrumbBarHtml;

  /**
   * The html for the page header
   */
  private final String _pageHeaderHtml;

  /**
   * The html for the receipts
   */
  private final String _inlineReceiptHtml;

  /**
   * The html for the alerts
   */
  private final String _alertHtml;

  /**
   * The html for the action bar
   */
  private final String _actionControlBarHtml;

  /**
   * The html for the course menu
   */
  private final String _menuHtml;

  /**
   * The html for the drawer
   */
  private String _drawerHtml;

  /**
   * The html for the footer
   */
  private final String _pageFooterHtml;

  /**
   * The html for the copyright section
   */
  private final String _copyrightHtml;

  /**
   * The css class for the page content area.
   */
  private final String _pageClass;

  /**
   * Boolean indicating if the menu is collapsed in the page.
   */
  private final boolean _isMenuCollapsed;

  /**
   * Boolean indicating if the action bar should force render being full width.
   */
  private final boolean _hasFullActionBar;

  /**
   * Constructs a menu wrapped page renderer
   * 
   * @param bodyHtml The html for the page's body
   * @param breadcrumbBarHtml The html for the breadcrumb bar
   * @param pageHeaderHtml The html for the page header
   * @param inlineReceiptHtml The html for the inline receipts
   * @param alertHtml The html for the alerts
   * @param menuHtml The html for the menu
   * @param actionControlBarHtml The config bar html
   * @param drawerHtml The drawer html
   * @param pageFooterHtml The html for the footer
   * @param copyrightHtml The html for the copyright section
   * @param pageClass The css class for the page content area.
   * @param isMenuCollapsed Boolean indicating if the menu is collapsed in the page.
   * @param hasFullActionBar Boolean indicating if the action bar should force to render being full width
   * @param preBodyHtml the html for content that goes directly before the pagebody content, but after the main
   *          navigation
   */
  public MenuWrappedPageRenderer(String bodyHtml, String breadcrumbBarHtml, String pageHeaderHtml,
      String inlineReceiptHtml, String alertHtml, String menuHtml, String actionControlBarHtml, String drawerHtml,
      String pageFooterHtml, String copyrightHtml, String pageClass, boolean isMenuCollapsed,
      boolean hasFullActionBar, String preBodyHtml)
  {
    _bodyHtml = bodyHtml;
    _breadcrumbBarHtml = breadcrumbBarHtml;
    _pageHeaderHtml = pageHeaderHtml;
    _inlineReceiptHtml = inlineReceiptHtml;
    _alertHtml = alertHtml;
    _menuHtml = menuHtml;
    _actionControlBarHtml = actionControlBarHtml;
    _drawerHtml = drawerHtml;
    _pageFooterHtml = pageFooterHtml;
    _copyrightHtml = copyrightHtml;
    _pageClass = pageClass;
    _isMenuCollapsed = isMenuCollapsed;
    _hasFullActionBar = hasFullActionBar;
    // Only the pre-body html is defaulted to an empty string; the other html fields keep null as
    // given.
    _preBodyHtml = preBodyHtml == null ? "" : preBodyHtml;
  }

  /**
   * Constructs a menu wrapped page renderer
   * 
   * @param bodyHtml The html for the page's body
   * @param breadcrumbBarHtml The html for the breadcrumb bar
   * @param pageHeaderHtml The html for the page header
   * @param inlineReceiptHtml The html for the inline receipts
   * @param menuHtml The html for the menu
   * @param actionControlBarHtml The config bar html
   * @param drawerHtml The drawer html
   * @param pageFooterHtml The html for the footer
   * @param copyrightHtml The html for the copyright section
   * @param pageClass The css class for the page content area.
   * @param isMenuCollapsed Boolean indicating if the menu is collapsed in the page.
   * @param hasFullActionBar Boolean indicating if the action bar should force to render being full width
   */
  public MenuWrappedPageRenderer(String bodyHtml, String breadcrumbBarHtml, String pageHeaderHtml,
      String inlineReceiptHtml, String menuHtml, String actionControlBarHtml, String drawerHtml,
      String pageFooterHtml, String copyrightHtml, String pageClass, boolean isMenuCollapsed, boolean hasFullActionBar)
  {
    // Passes null for the alert html and the pre-body html; the null pre-body html becomes an
    // empty string.
    this(bodyHtml, breadcrumbBarHtml, pageHeaderHtml, inlineReceiptHtml, null, menuHtml, actionControlBarHtml,
        drawerHtml, pageFooterHtml, copyrightHtml, pageClass, isMenuCollapsed, hasFullActionBar, null);
  }

  /**
   * Constructs a menu wrapped page renderer
   * 
   * @param bodyHtml The html for the page's body
   * @param breadcrumbBarHtml The html for the breadcrumb bar
   * @param pageHeaderHtml The html for the page header
   * @param inlineReceiptHtml The html for the inline receipts
   * @param menuHtml The html for the menu
   * @param actionControlBarHtml The config bar html
   * @param drawerHtml The drawer html
   * @param pageClass The css class for the page content area.
   * @param isMenuCollapsed Boolean indicating if the menu is collapsed in the page.
   * @param hasFullActionBar Boolean indicating if the action bar should force to render being full width
   */
  public MenuWrappedPageRenderer(String bodyHtml, String breadcrumbBarHtml, String pageHeaderHtml,
      String inlineReceiptHtml, String menuHtml, String actionControlBarHtml, String drawerHtml, String pageClass,
      boolean isMenuCollapsed, boolean hasFullActionBar)
  {
    this(bodyHtml, breadcrumbBarHtml, pageHeaderHtml, inlineReceiptHtml, menuHtml, actionControlBarHtml, drawerHtml,
        null, null, pageClass, isMenuCollapsed, hasFullActionBar);
  }

  /**
   * Renders the page shell
   */
  @Override
  public void render(Writer w)
  {
    // Body, menu, drawer and header parameters are always set, even when null; only the optional
    // sections below are set solely when non-empty, so the template can test for their presence.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/menuWrappedPage.vm");

    template.setParameter("breadcrumbBarHtml", _breadcrumbBarHtml);

    template.setParameter("pageHeaderHtml", _pageHeaderHtml);

    template.setParameter("preBodyHtml", _preBodyHtml);

    template.setParameter("bodyHtml", _bodyHtml);

    template.setParameter("menuHtml", _menuHtml);

    template.setParameter("drawerHtml", _drawerHtml);

    template.setParameter("isMenuCollapsed", _isMenuCollapsed);

    // The link title text flips with the collapsed state: it offers "show" when collapsed and
    // "hide" when expanded.
    template.setParameter("pullerLinkTitle", getPullerLinkTitle());

    if (StringUtil.notEmpty(_inlineReceiptHtml)) {
      template.setParameter("inlineReceiptHtml", _inlineReceiptHtml);
    }

    if (StringUtil.notEmpty(_alertHtml)) {
      template.setParameter("alertHtml", _alertHtml);
    }

    if (StringUtil.notEmpty(_actionControlBarHtml)) {
      template.setParameter("actionControlBarHtml", _actionControlBarHtml);
    }

    if (StringUtil.notEmpty(_pageClass)) {
      template.setParameter("pageClass", _pageClass);
    }

    if (StringUtil.notEmpty(_pageFooterHtml)) {
      template.setParameter("pageFooterHtml", _pageFooterHtml);
    }

    if (StringUtil.notEmpty(_copyrightHtml)) {
      template.setParameter("copyrightHtml", _copyrightHtml);
    }

    template.setParameter("hasFullActionBar", _hasFullActionBar);

    template.evaluate(w);
  }

  /**
   * Return the title for the menu show/hide link
   * 
   * @return String
   */
  private String getPullerLinkTitle()
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    BundleManager bMgr = BundleManagerFactory.getInstance();
    String courseOrgStr = resourceIncludeUtil.getCourseOrgString();
    // When the page has a course or organization label, the labeled message is used with it filled
    // in; otherwise the generic menu message is used.
    if (_isMenuCollapsed) {

      if (StringUtil.isEmpty(courseOrgStr)) {
        return bMgr.getBundle("ng_tags").getString("menu.show");
      }
      else {
        return bMgr.getBundle("ng_tags").getString("coursemenu.show",
            courseOrgStr);
      }
    }
    else {

      if (StringUtil.isEmpty(courseOrgStr)) {
        return bMgr.getBundle("ng_tags").getString("menu.hide");
      }
      else {
        return bMgr.getBundle("ng_tags").getString("coursemenu.hide",
            courseOrgStr);
      }
    }
  }
}

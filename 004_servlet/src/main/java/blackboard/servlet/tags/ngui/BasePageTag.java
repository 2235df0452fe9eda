package blackboard.servlet.tags.ngui;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.platform.LicenseException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.PersonalStyleHelper;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.HttpAuthUtil;
import blackboard.platform.servlet.HtmlSnippet;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.tinymce.TinyMceService;
import blackboard.platform.tinymce.TinyMceServiceFactory;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.ui.strategy.UiStrategy;
import blackboard.servlet.data.Breadcrumb;
import blackboard.servlet.helper.BreadcrumbHelper;
import blackboard.servlet.helper.InlineReceiptHelper;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.GoogleAnalyticsTemplateFactory;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.ngui.ActionControlBarRendererDelegate;
import blackboard.servlet.renderer.ngui.BasePageComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.BreadcrumbBarRenderer;
import blackboard.servlet.renderer.ngui.DrawerRenderer;
import blackboard.servlet.renderer.ngui.HtmlDocumentRenderer;
import blackboard.servlet.renderer.ngui.InlineReceiptRenderer;
import blackboard.servlet.renderer.ngui.PageHeaderRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionControlBarRenderer;
import blackboard.servlet.util.TagUtil;
import blackboard.util.CrossCourseNavHelper;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Provides the base page tag function for NGUI.
 *
 */
public abstract class BasePageTag extends BodyTagSupport implements
    BasePageComponentRendererDelegate, ActionControlBarRendererDelegate
{

  /**
   * Serialization id; keep it stable while the serialized form is unchanged.
   */
  private static final long serialVersionUID = -6811722570003094065L;

  // Javascript to always have called on load for Editors
  private final static String ONLOAD_DEFAULT = "if (typeof(initEditors) == 'function') { initEditors(); }; ";

  // ESAPI - Enterprise Security API init
  private final static String ONLOAD_ESAPI_DEFAULT = "if (window['org'] && window['org']['owasp']) { org.owasp.esapi.ESAPI.initialize(); }; ";

  protected BreadcrumbBarRenderer _breadcrumbBarRenderer;
  protected PageHeaderRenderer _pageHeaderRenderer;
  protected InlineReceiptRenderer _inlineReceiptRenderer;
  protected ActionControlBarRenderer _actionControlBarRenderer;
  protected DrawerRenderer _drawerRenderer;

  protected NavigationItemControl _nic;
  protected String _pageClass;
  protected String _containerClass;

  /** UI strategy for the page, if any. */
  protected UiStrategy _uiStrategy;


  /**
   * Finds a parent implementation of BasePageTag if exists.
   */
  public static BasePageTag getParentPageTag(JspTag child) {
    try {
      // This walks up through both classic and simple tag ancestors; a missing parent yields null.
      return (BasePageTag) SimpleTagSupport.findAncestorWithClass(child,
          BasePageTag.class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Utility method to get connection from parent page object. Returns null if
   * no parent or the connection manager is unable to provide a connection (both
   * conditions should be in error, but let the tag lib developer handle whether
   * or not a condition is valid).
   */
  public static Connection getConnection(JspTag child) {
    try {
      BasePageTag parent = getParentPageTag(child);
      if (null == parent) {
        return null;
      }
      // A child tag shares the parent page's cached connection instead of opening its own.
      return parent.getConnection();
    } catch (ConnectionNotAvailableException e) {
      LogServiceFactory.getInstance().logWarning("Unable to get connection", e);
      return null;
    }
  }

  public void setBreadcrumbBarRenderer(
      BreadcrumbBarRenderer breadcrumbBarRenderer) {
    _breadcrumbBarRenderer = breadcrumbBarRenderer;
  }

  public void setPageHeaderRenderer(PageHeaderRenderer pageHeaderRenderer) {
    _pageHeaderRenderer = pageHeaderRenderer;
  }

  public void setInlineReceiptRenderer(
      InlineReceiptRenderer inlineReceiptRenderer) {
    _inlineReceiptRenderer = inlineReceiptRenderer;
  }

  public void setActionControlBarRenderer(ActionControlBarRenderer actionControlBarRenderer) {
    _actionControlBarRenderer = actionControlBarRenderer;
  }

  public void setDrawerRenderer(DrawerRenderer drawerRenderer) {
    _drawerRenderer = drawerRenderer;
  }

  protected boolean _skipCoreCss = false;
  protected boolean _skipPage = false;
  protected String _title;
  protected String _onLoad;
  protected String _bodyClass;
  protected boolean _outputCopyright = false;

  private Connection _connection = null;
  private String[] _entitlements;
  private String _navItem;
  private String _license;
  private String _entitlement;
  private String _authentication;
  private String _contextOverride;
  private String _ctxId;
  private String _charset;
  private String _locale;
  private String _checkGuest;
  private boolean _flush;
  private boolean _outputBodyTags = true;
  private boolean _breadcrumbBarDisplayed = true;
  protected boolean _renderWidgets = false;

  /**
   * Sets up the context, registers the page resources and, when flushing, renders the start of
   * the document.
   */
  @Override
  public int doStartTag() throws JspException
  {
    try
    {
      _skipPage = false;
      int result = setupContext();
      String requestMethod = ((HttpServletRequest) pageContext.getRequest()).getMethod();
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      resourceIncludeUtil.setEnabled(true);
      if (!_skipPage)
      {
        if (_renderWidgets)
        {
          if (!_skipCoreCss)
          {
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            Context ctx = ContextManagerFactory.getInstance().getContext();
            // No course styles when context overridden to admin panel
            Course courseCssToAdd = Context.OverrideType.ADMIN_PANEL.name().equals(_contextOverride) ? null
                : ctx.getCourse();
            List<String> cssFiles = BrandingUtil.getCssUrls(request, ctx.getUser(), courseCssToAdd,
                ctx.getGroup(), PersonalStyleHelper.isHighContrast(request), !TagUtil.isLeftToRight());
            for (String css : cssFiles)
            {
              resourceIncludeUtil.addCssFile(css);
            }
          }
          resourceIncludeUtil.addJsFile("/javascript/prototype.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/fastinit.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/ngui/page.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/validateForm.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/numberLocalizer.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/accessibleSelect.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/popup.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/cookie.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/client_cache.js", "global");
          resourceIncludeUtil.addJsFile("/javascript/ngui/globalNavigation.js", "global");

          BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "inlineconfirmation.close");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "inlineconfirmation.refresh");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "hidden.link.close.menu");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "hidden.link.close.form");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "lightbox.loading");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.stopped");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.playing");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.cued");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.buffering");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.paused");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.ended");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.play");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.pause");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.mute");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.unmute");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "lightbox.overlay");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.playerControls");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.videoPlayerControls");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.play");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.stop");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.volumeUp");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.volumeDown");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.mute");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.videoStatus");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.closePlayerControls");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.embeddedVideoPlayer");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.of");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.view.on.flickr");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "mashups.content.data.msg");
          resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "contextmenu.frame.title");

          BbResourceBundle brandingBundle = BundleManagerFactory.getInstance().getBundle("branding");
          resourceIncludeUtil.addJsBundleMessage(brandingBundle, "frameset.contentframe.title");

          BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
          resourceIncludeUtil.addJsBundleMessage(commonBundle, "common.pair.paren");
        }

        resourceIncludeUtil.addJsFile("dwr_open/interface/UserDataDWRFacade.js");
        resourceIncludeUtil.addJsFile("dwr_open/interface/MashupDWRFacade.js");
        resourceIncludeUtil.addJsFile("/javascript/esapi4js/esapi-compressed.js", "global");
        resourceIncludeUtil.addJsFile("/javascript/esapi4js/resources/i18n/ESAPI_Standard_en_US.properties.js",
            "global");
        resourceIncludeUtil.addJsFile("/javascript/esapi4js/resources/Base.esapi.properties.js", "global");

        // Content type and locale of the response
        _charset = ConfigurationServiceFactory.getInstance().getDefaultEncoding().trim();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        String currentContentType = response.getContentType();
        // A response type already declaring UTF-8 is kept; any other type, or none, is replaced
        // with the configured default encoding.
        if (currentContentType == null || currentContentType.indexOf("UTF-8") == -1)
        {
          response.setContentType("text/html; charset=" + _charset);
        }
        BbLocale bbLocale = LocaleManagerFactory.getInstance().getLocale();
        response.setLocale(bbLocale.getLocaleObject());
        // The locale is written with a hyphen, so "en_US" becomes "en-US".
        _locale = bbLocale.getLocale().replace('_', '-');

        // When flushing, render the start of the document now
        if (isFlushingEnabled() && _renderWidgets)
        {
          // In flush mode the head is written here, so the analytics and quick link resources must
          // be added before it is rendered.
          setGoogleAnalyticsHtmlSnippet();
          addQuickLinksSnippet();
          resourceIncludeUtil.addJsFile("/javascript/browserSpecificBehavior.js", "global");
          Map<String, String> jsFiles = resourceIncludeUtil.getJsFiles();
          List<String> jsResourceBlocks = resourceIncludeUtil.getJsResourceBlocks();
          HtmlDocumentRenderer renderer = new HtmlDocumentRenderer(getDisplayTitle(), null, null, null, null,
              jsResourceBlocks, null, null, _charset, _locale, resourceIncludeUtil.getCssFiles(), jsFiles,
              null, _bodyClass, _outputBodyTags, requestMethod, resourceIncludeUtil.getPrintCssFile());
          renderer.renderStart(pageContext.getOut());

          // Start a fresh resource collection for the rest of the page, keeping the messages
          Map<String, String> jsMsgs = resourceIncludeUtil.getJsMessages();
          // The flushed head has already been written, so files collected so far must not be
          // emitted again; only the bundle messages carry over into the fresh instance, because
          // they are written at the end.
          JspResourceIncludeUtil.releaseThreadInstance();
          // releaseThreadInstance drops the enabled flag along with everything else, so it has to
          // be set again on the new instance.
          JspResourceIncludeUtil.getThreadInstance().setEnabled(true);
          JspResourceIncludeUtil.getThreadInstance().addJsBundleMessages(jsMsgs);
        }

        if (_renderWidgets)
        {
          doSetupPage();
        }
      }
      return result;
    }
    catch (Exception e)
    {
      // Releasing here keeps a failed start from leaving resources on the thread for the next
      // request it serves.
      JspResourceIncludeUtil.releaseThreadInstance();
      throw new JspException(e);
    }
  }

  /** Template method, let sub-classes do setup work according to their rendering needs. */
  protected void doSetupPage() throws JspException
  {
  }

  /** Template method to let sub-classes do the page rendering tasks. */
  protected abstract Renderer doFinishPage(String body) throws JspException;

  protected abstract boolean supportsFlushing();

  public NavigationItemControl getNavigationItemControl()
  {
    return _nic;
  }

  public void setOnLoad(String onLoad)
  {
    _onLoad = onLoad;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public void setNavItem(String navItem)
  {
    _navItem = navItem;
  }

  public void setLicense(String license)
  {
    _license = license;
  }

  public void setEntitlements(String[] entitlements)
  {
    if (null == entitlements)
    {
      _entitlements = null;
    }
    else
    {
      _entitlements = entitlements.clone();
    }
  }

  public void setEntitlement(String entitlement)
  {
    _entitlement = entitlement;
  }

  public void setAuthentication(String authentication)
  {
    _authentication = authentication;
  }

  public void setCheckGuest(String checkGuest)
  {
    _checkGuest = checkGuest;
  }

  public void setContextOverride(String contextOverride)
  {
    _contextOverride = contextOverride;
  }

  public void setCtxId(String ctxId)
  {
    _ctxId = ctxId;
  }

  public void setFlush(String flush)
  {
    // Flushing is on only when the attribute is "true" and the subclass supports it; any other
    // text, including null, leaves it off.
    _flush = Boolean.parseBoolean(flush) && supportsFlushing();
  }

  public void setOutputBodyTags(String outputBodyTags)
  {
    _outputBodyTags = Boolean.parseBoolean(outputBodyTags);
  }

  public void setOutputCopyright(String outputCopyright)
  {
    _outputCopyright = Boolean.parseBoolean(outputCopyright);
  }

  public void setShowBreadcrumbBar(boolean breadcrumbBarDisplayed)
  {
    _breadcrumbBarDisplayed = breadcrumbBarDisplayed;
  }

  public boolean isBreadcrumbBarDisplayed()
  {
    return _breadcrumbBarDisplayed;
  }

  public void setBodyClass(String bodyClass)
  {
    _bodyClass = bodyClass;
  }

  public void setSkipCoreCss(boolean skipCoreCss)
  {
    _skipCoreCss = skipCoreCss;
  }

  public boolean isSkipCoreCss()
  {
    return _skipCoreCss;
  }

  public boolean isFlushingEnabled()
  {
    return _flush;
  }

  public void setContainerClass(String containerClass)
  {
    _containerClass = containerClass;
  }

  public void addPageClass(String pageClass)
  {
    _pageClass = appendCssClass(_pageClass, pageClass);
  }

  public void addBodyClass(String bodyClass)
  {
    _bodyClass = appendCssClass(_bodyClass, bodyClass);
  }

  public void addContainerClass(String containerClass)
  {
    _containerClass = appendCssClass(_containerClass, containerClass);
  }

  /**
   * Sets a UiStrategy for the page. When a UiStrategy is set, that UiStrategy takes precedence over
   * everything else when it comes to navigation, breadcrumbs and page titles.
   */
  public void setUiStrategy(UiStrategy strategy, String navItem) throws BbSecurityException
  {
    // A null strategy changes nothing, leaving the page's own navigation and title handling in
    // place.
    if (strategy == null)
      return;

    _uiStrategy = strategy;

    // Check Entitlement (permissions) to this page
    strategy.checkEntitled();

    // Once authorised, set up the nav item control for the strategy
    try
    {
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      _nic = NavigationItemControl.createInstance(navItem,request.getParameter("tab_id"));
      _nic.setUiStrategy(strategy);
      pageContext.setAttribute("blackboard.servlet.tags.data.ContextTag:NavigationItemControl", _nic, PageContext.REQUEST_SCOPE);
    }
    catch (Exception e)
    {
      // ignored
    }

    // Start the page
    strategy.startPage();
  }

  private static String appendCssClass(String allClasses, String classToAppend)
  {
    // An empty class to append leaves the current value as it is, and that value may be null.
    if (StringUtil.notEmpty(classToAppend))
    {
      if (StringUtil.isEmpty(allClasses))
      {
        allClasses = classToAppend;
      }
      else
      {
        // This is a substring test, so with "btn-large" present, adding "btn" is skipped.
        if (allClasses.indexOf(classToAppend) < 0)
          allClasses += " " + classToAppend;
      }
    }

    return allClasses;
  }

  /**
   * Takes the set of Javascript messages and builds the correct html script tag output. Sub classes
   * might need to process the messages if they render a full page themselves.
   *
   * @param jsMessages
   *          - The list of messages to output as javascript
   * @return The html string output
   */
  protected String processMessages(Map<String, String> jsMessages)
  {
    StringBuilder jsMessagesStr = new StringBuilder("<script type=\"text/javascript\">");

    for (Map.Entry<String, String> entry : jsMessages.entrySet())
    {
      // Keys and values are put into the script as they are, so a single quote in a message ends
      // the JavaScript string.
      jsMessagesStr.append("page.bundle.addKey('").append(entry.getKey()).append("','").append(
          entry.getValue()).append("');");
    }

    jsMessagesStr.append("</script>");
    return jsMessagesStr.toString();
  }

  /**
   * Template method used by tag's doStartTag(). Page tag setup, binding in the
   * context, session etc. Sub-classes can override to tweak the behavior. Note:
   * Override with caution, don't remove somethings by accident.
   *
   * @return Page flow control value (EVAL_BODY_INCLUDE, EVAL_BODY_BUFFERED or
   *         SKIP_BODY).
   * @throws JspException
   */
  protected int setupContext() throws JspException
  {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    HttpServletResponse response = (HttpServletResponse) pageContext
        .getResponse();

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
    "tags");
    String licenseError = bundle.getString("error.msg.license");
    String defaultError = bundle.getString("error.default");

    // Set the Ajax mode first so later components can be aware of an Ajax page request
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // This must run before renderWidget() is read, because later components ask whether the
    // request is in Ajax mode.
    resourceIncludeUtil.setInAjaxMode(JspResourceIncludeUtil.AjaxUtil.isPageRequestInAjaxMode(request));
    _renderWidgets = resourceIncludeUtil.renderWidget();

    // Binding and license error are fatal conditions
    try
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      Context ctx = cm.getContext();

      // Setup some context based on the parameters
      if (StringUtil.notEmpty(_contextOverride))
      {
        try
        {
          ctx.setContextOverride(Context.OverrideType.valueOf(_contextOverride));
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logInfo(
              "Context override invalid: " + _contextOverride, e);
        }
      }
      if (StringUtil.notEmpty(_license))
      {
        try
        {
          LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(_license);
        }
        catch (Exception e)
        {
          throw new LicenseException(licenseError, e);
        }
      }

      // Login check (if we have a user and we are guest, and authentication
      // is required, then prompt for login)
      boolean skipPage = ((ctx == null) || (ctx.getUser() == null) || (ctx
          .getUser().isGuest() && ("Y".equalsIgnoreCase(_authentication))));
      // Authentication "N" overrides every case above, even a missing context or user.
      if ("N".equalsIgnoreCase(_authentication))
      {
        skipPage = false;
      }
      if (skipPage)
      {
        HttpAuthUtil.sendLoginRedirect(request, response);
        _skipPage = true; // tell doEndTag to skip rendering
        // SKIP_BODY together with _skipPage makes doEndTag return SKIP_PAGE without rendering.
        return SKIP_BODY;
      }

      // Add the context to the page context (with id passed in by user, or use
      // default bbContext)
      if (ctx != null)
      {
        if (_ctxId != null)
        {
          pageContext.setAttribute(_ctxId, ctx);
        }
        else
        {
          pageContext.setAttribute("bbContext", ctx);
        }
      }

      // Add nav item control to the request
      if (StringUtil.notEmpty(_navItem))
      {
    	  _nic = NavigationItemControl.createInstance(_navItem,request.getParameter("tab_id"));
        pageContext.setAttribute(
            "blackboard.servlet.tags.data.ContextTag:NavigationItemControl",
            _nic, PageContext.REQUEST_SCOPE);
      }
      else
      {
        _nic = null;
      }

      // Check the user's access to the page
      checkAccess();
    }
    catch (BbSecurityException e)
    {
      // On a security failure, a redirect is tried first; if none exists or it fails, the
      // exception is thrown.
      String redirectUrl = CrossCourseNavHelper.getFailureRedirectUrl(request,
          null);

      if (redirectUrl != null)
      {
        try
        {
          response.sendRedirect(redirectUrl);
          _skipPage = true; // tell doEndTag to skip rendering
          return SKIP_BODY;
        }
        catch (IOException e1)
        {
          LogServiceFactory.getInstance().logError("Failed to redirect", e1);
        }
      }

      throw new JspTagException(e);
    }
    catch (LicenseException e)
    {
      throw new JspTagException(e);
    }
    catch (Exception e)
    {
      throw new JspTagException(defaultError, e);
    }

    // Rendering mode: flushing or buffered
    return isFlushingEnabled() ? EVAL_BODY_INCLUDE : EVAL_BODY_BUFFERED;
  }

  /**
   * Throws a security exception if the user doesn't have access according to
   * http authentication, user entitlements, or guest explicit access to course
   * or tool. Guests are let through when the tool is set to allow guests at the
   * course level.
   *
   * @throws BbSecurityException
   *           If user does not have access.
   *
   */
  protected void checkAccess() throws BbSecurityException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User user = ctx.getUser();
    CourseMembership membership = ctx.getCourseMembership();

    // Guests are checked this way only when checkGuest is "Y" and a course context exists; on
    // success the method returns before every later check.
    if ("Y".equalsIgnoreCase(_checkGuest)
        && GuestUtil.isGuest(user, membership))
    {
      if (ctx.hasCourseContext())
      {
        // This checks if the tool has explicitly set to allow guest access
        try
        {
          CourseToolSettings toolSettings = ToolSettingsManagerFactory
          .getInstance().loadCourseToolSettings(ctx.getCourseId(),
              _nic.getNavigationItem().getApplication(),
              CourseToolSettings.CourseToolType.Application);

          // For guest, just check if it is available
          if (toolSettings.getGuestAllowedSetting().isAvailable())
          {
            return; // Valid, nothing more to process
          }
        }
        catch (ToolSettingsException e)
        {
          // ignore
        }
        catch (PersistenceException e)
        {
          final String msg = "Failed to load course tool settings for nav item: ";
          LogServiceFactory.getInstance().logError(msg + _nic.getHandle(), e);
        }
      }
      // If we are here, the guest was not explicitly allowed in the course,
      // so go thru the regular tests
    }

    // Default handling checks user entitlement to matching nav item (unless
    // authentication = N)
    if (_nic != null && !"N".equalsIgnoreCase(_authentication)
        && !_nic.userHasAccess())
    {
      HttpServletRequest request = (HttpServletRequest) pageContext
          .getRequest();

      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
      "tags");
      String accessError = bundle.getString("error.msg.access_denied");

      throw new BbSecurityException(accessError, request);
    }

    boolean isEntitled = true;
    if (_entitlements != null && _entitlements.length > 0)
    {
      isEntitled = SecurityUtil.userHasAnyEntitlements(_entitlements);
    }
    // A single entitlement replaces the result of the entitlement list, so when both are set only
    // the single one counts.
    if (StringUtil.notEmpty(_entitlement))
    {
      isEntitled = SecurityUtil.userHasEntitlement(_entitlement);
    }
    if (!isEntitled)
    {
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
      String accessError = bundle.getString("error.msg.access_denied");

      throw new BbSecurityException(accessError, request);
    }
  }

  /**
   * Track page access.
   *
   * @param nic
   *          the nav item control
   * @param ctx
   *          the context
   * @param breadcrumbRenderer
   */
  private void track(NavigationItemControl nic, Context ctx,
      BreadcrumbBarRenderer breadcrumbRenderer)
  {
    if (!_renderWidgets)
    {
      return; // Only track access when widgets are rendered
    }

    // Portal and system admin breadcrumb environments are not recorded as course access
    try
    {
      // A course in the context counts as course access unless the breadcrumb environment is
      // "portal" or "sys_admin".
      boolean isCourse = (ctx.getCourse() != null);
      if ((breadcrumbRenderer != null)
          && (("portal".equals(breadcrumbRenderer.getEnvironment()))  ||
              ("sys_admin".equals(breadcrumbRenderer.getEnvironment()))))
      {
        isCourse = false;
      }

      // Course or portal access
      TrackingEvent.Type type = TrackingEvent.Type.PAGE_ACCESS;
      if (isCourse)
      {
        type = TrackingEvent.Type.COURSE_ACCESS;
      }

      TrackingEventManagerFactory.getInstance().postWebTrackingEvent(_navItem,
          nic, ctx, pageContext, type);
    }
    catch (Exception e)
    {
      // A tracking failure is logged at debug level and never stops the page from rendering.
      LogServiceFactory.getInstance().logDebug("Event tracking failure", e);
    }
  }

  /**
   * Reset this instance.
   */
  public void reset()
  {
    _authentication = null;
    _checkGuest = null;
    _contextOverride = null;
    _ctxId = null;
    _entitlement = null;
    _entitlements = null;
    _license = null;
    _navItem = null;
    _nic = null;
    _onLoad = null;
    _title = null;
    _flush = false;
    _pageClass = null;
    _containerClass = null;
    _outputBodyTags = true;
    _outputCopyright = false;
    _breadcrumbBarDisplayed = true;

    // Make sure to reset bundle/environment variables too
    _locale = null;
    _charset = null;
    _bodyClass = null;

    _skipPage = false;
    _renderWidgets = false;
    _skipCoreCss = false;
    _uiStrategy = null;

    resetRenderers();
    resetConnection();
  }

  /** Gets a shared connection per page tag instance. */
  private synchronized Connection getConnection() throws ConnectionNotAvailableException
  {
    // A connection taken inside a transaction is returned without being cached, so resetConnection
    // never rolls it back or releases it.
    if (null == _connection)
    {
      ConnectionManager mgr = ConnectionManager.getDefaultInstance();
      Connection connection = mgr.getConnection();
      if (mgr.isInTransaction(connection))
      {
        return connection;
      }
      _connection = connection;
    }
    return _connection;
  }

  private synchronized void resetConnection()
  {
    if (null != _connection)
    {
      // A cached connection is rolled back before it is released, so any uncommitted work on it is
      // discarded.
      DbUtil.rollbackConnection(_connection);
      ConnectionManager.getDefaultInstance().releaseConnection(_connection);
      _connection = null;
    }
  }

  public void resetRenderers()
  {
    _breadcrumbBarRenderer = null;
    _pageHeaderRenderer = null;
    _inlineReceiptRenderer = null;
    _actionControlBarRenderer = null;
    _drawerRenderer = null;
  }

  /**
   * Finishes the page: either completes a flushed document or renders the whole document from the
   * buffered body content.
   */
  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      if (!_skipPage)
      {
        // Context (could be null if called from tag)
        Context ctx = ContextManagerFactory.getInstance().getContext();

        // Request method
        String requestMethod = ((HttpServletRequest) pageContext.getRequest()).getMethod();

        // Check for flush argument
        if (isFlushingEnabled())
        {
          // Finish up the page and render
          doFinishPage(null);
          // Renderers are kept only when widgets are rendered; otherwise a renderer set by a child
          // tag is dropped.
          if (!_renderWidgets)
          {
            resetRenderers(); // Reset any renderers that are not needed here
          }

          // Setup output generators for the widgets that are being rendered
          JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil
              .getThreadInstance();

          // Get any message keys in the client cache for the breadcrumbs
          // support
          if (_breadcrumbBarRenderer != null)
          {
            BbResourceBundle ngtagsBundle = BundleManagerFactory.getInstance()
                .getBundle("ng_tags");
            resourceIncludeUtil.addJsBundleMessage(ngtagsBundle,
                "breadcrumbs.expand");
          }

          // For processing of Javascript messages.
          Map<String, String> jsMessages = resourceIncludeUtil.getJsMessages();
          List<String> jsBlocks = resourceIncludeUtil.getJsBlocks();
          // The message script is put first so page.bundle keys exist before other blocks run.
          if (jsMessages.size() > 0)
            jsBlocks.add(0, processMessages(jsMessages));

          // Always initialize editors
          resourceIncludeUtil.addOnLoadJsSnippet(ONLOAD_DEFAULT);
          resourceIncludeUtil.addOnLoadJsSnippet(ONLOAD_ESAPI_DEFAULT);

          resourceIncludeUtil.addOnLoadJsSnippetNotInDWRBatch("BrowserSpecific.registerListeners();");
          // If tag set the on load for the page

          if (StringUtil.notEmpty(_onLoad))
          {
            resourceIncludeUtil.addOnLoadJsSnippetNotInDWRBatch(_onLoad);
          }

          setGoogleAnalyticsHtmlSnippet();
          addQuickLinksSnippet();

          // Get collected output and add it to the HTML Head and Body
          Map<String, String> jsFiles = resourceIncludeUtil.getJsFiles();
          List<String> jsResourceBlocks = resourceIncludeUtil.getJsResourceBlocks();

          HtmlDocumentRenderer renderer = new HtmlDocumentRenderer(null, resourceIncludeUtil
              .getOnLoadJsSnippets(), resourceIncludeUtil
              .getOnLoadJsSnippetsNotInDWRBatch(), resourceIncludeUtil
              .getOnLoadUniqueJsSnippets(), jsBlocks, jsResourceBlocks,
              resourceIncludeUtil.getCssBlocks(), null, null, null,
              resourceIncludeUtil.getCssFiles(), jsFiles, resourceIncludeUtil
                  .getHtmlSnippets(), _bodyClass, _outputBodyTags,
              requestMethod, resourceIncludeUtil.getPrintCssFile());

          track(_nic, ctx, _breadcrumbBarRenderer);
          renderer.renderEnd(pageContext.getOut());
        }
        else
        {
          // Not flushing, so just get the body content of the page
          BodyContent bc = getBodyContent();
          String content = null;
          if (bc != null)
          {
            content = bc.getString();
            TinyMceService service = TinyMceServiceFactory.getInstance();
            try
            {
              HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
              content = service.getImageForMathml(content, req);
            }
            catch (Exception e)
            {
              LogServiceFactory.getInstance().logError("Exception occured while converting mathml to image", e);
              // If the MathML conversion fails, the original body is used unchanged.
              content = bc.getString();
            }
          }

          // Setup default renderers for inline receipts, breadcrumbs and course
          // header, if not already set
          if (_inlineReceiptRenderer == null && _renderWidgets)
          {
            InlineReceiptHelper inlineReceiptHelper = new InlineReceiptHelper((HttpServletRequest) pageContext
                .getRequest());
            _inlineReceiptRenderer = new InlineReceiptRenderer(inlineReceiptHelper.getMessages());
          }

          // Breadcrumbs and the header are built only when nothing was set earlier, a nav item
          // exists and widgets are rendered.
          if (isBreadcrumbBarDisplayed() && _breadcrumbBarRenderer == null &&
              _nic != null && _renderWidgets)
          {
            // Suppress course item in breadcrumbs when context overridden to
            // admin panel
            boolean suppressCourse = Context.OverrideType.ADMIN_PANEL.name().equals(
                _contextOverride);

            BreadcrumbHelper bcHelper = new BreadcrumbHelper(_nic, null, null, null,
                suppressCourse, false, (HttpServletRequest) pageContext.getRequest());
            List<Breadcrumb> breadcrumbs = bcHelper.generateBreadcrumbs();

            _breadcrumbBarRenderer = new BreadcrumbBarRenderer(pageContext,
                breadcrumbs, null, false, null, false, true, "",null, false, _navItem,
                suppressCourse);
          }
          if (_pageHeaderRenderer == null && _nic != null && _renderWidgets)
          {
            _pageHeaderRenderer = new PageHeaderRenderer(_nic);
          }

          // Final output
          track(_nic, ctx, _breadcrumbBarRenderer);
          Renderer bodyRenderer = doFinishPage(content);
          String bodyHtml = bodyRenderer.render();

          // Get collected output and add it to the HTML Head and Body
          JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil
          .getThreadInstance();

          // Get any message keys in the client cache for the breadcrumbs
          // support
          if (_breadcrumbBarRenderer != null && _renderWidgets)
          {
            BbResourceBundle ngtagsBundle = BundleManagerFactory.getInstance()
            .getBundle("ng_tags");
            resourceIncludeUtil.addJsBundleMessage(ngtagsBundle,
            "breadcrumbs.expand");
          }

          // For processing of Javascript messages.
          Map<String, String> jsMessages = resourceIncludeUtil.getJsMessages();
          List<String> jsBlocks = resourceIncludeUtil.getJsBlocks();
          if (jsMessages.size() > 0)
            jsBlocks.add(0, processMessages(jsMessages));

          // Always initialize editors & esapi
          resourceIncludeUtil.addOnLoadJsSnippet(ONLOAD_DEFAULT);
          resourceIncludeUtil.addOnLoadJsSnippet(ONLOAD_ESAPI_DEFAULT);

          resourceIncludeUtil.addJsFile("/javascript/browserSpecificBehavior.js", "global");
          resourceIncludeUtil.addOnLoadJsSnippetNotInDWRBatch("BrowserSpecific.registerListeners();");
          // If tag set the on load for the page

          if (StringUtil.notEmpty(_onLoad))
          {
            resourceIncludeUtil.addOnLoadJsSnippetNotInDWRBatch(_onLoad);
          }

          // Set the Google Analytics snippet
          setGoogleAnalyticsHtmlSnippet();
          addQuickLinksSnippet();

          // Get the values from the JspResourceIncludeUtil object
          Map<String, HtmlSnippet> htmlSnippets = resourceIncludeUtil
          .getHtmlSnippets();
          Map<String, String> cssFiles = resourceIncludeUtil.getCssFiles();
          Map<String, String> jsFiles = resourceIncludeUtil.getJsFiles();
          List<String> jsResourceBlocks = resourceIncludeUtil
          .getJsResourceBlocks();
          List<String> cssBlocks = resourceIncludeUtil.getCssBlocks();
          List<String> onLoadJsSnippets = resourceIncludeUtil
          .getOnLoadJsSnippets();
          List<String> onLoadJsSnippetsNotInDWRBatch = resourceIncludeUtil
          .getOnLoadJsSnippetsNotInDWRBatch();
          List<String> onLoadUniqueJsSnippets = resourceIncludeUtil.getOnLoadUniqueJsSnippets();

          HtmlDocumentRenderer documentRenderer = new HtmlDocumentRenderer(
              getDisplayTitle(),
              onLoadJsSnippets,
              onLoadJsSnippetsNotInDWRBatch,
              onLoadUniqueJsSnippets,
              jsBlocks, jsResourceBlocks, cssBlocks, bodyHtml, _charset,
              _locale, cssFiles, jsFiles, htmlSnippets, _bodyClass,
              _outputBodyTags, requestMethod,
              resourceIncludeUtil.getPrintCssFile());

          documentRenderer.render(pageContext.getOut());
        }

        // Call UI strategy to let it know that the page is rendered
        if ( _uiStrategy != null )
        {
          // Finish off the page
          _uiStrategy.endPage();
        }
        // Tag instances may be pooled, so every attribute goes back to its default and the
        // connection is released before reuse.
        reset();
        return EVAL_PAGE;

      } // end !_skipPage
      else
      {
        reset();
        return SKIP_PAGE;
      }
    }
    catch (Exception e)
    {
      reset();
      throw new JspException(e);
    }
    finally
    {
      // This always runs, success or failure, so no collected resources outlive the request on
      // this thread.
      JspResourceIncludeUtil.releaseThreadInstance();
    }
  }

  /**
   * Gets the page-specific title (without application name) for this page.
   */
  protected String getPageSpecificTitle()
  {
    String pageTitle = _title;
    if (StringUtil.isEmpty(pageTitle) && (_nic != null))
    {
      pageTitle = _nic.getLabel();
    }
    return pageTitle;
  }

  /**
   * Gets the entire document title for this page.
   */
  protected String getDisplayTitle()
  {
    String pageTitle = _title;
    if (StringUtil.isEmpty(pageTitle) && (_nic != null))
    {
      pageTitle = _nic.getLabel();
    }
    // The document title, unlike getPageSpecificTitle, goes through TagUtil.getDisplayTitle.
    return TagUtil.getDisplayTitle(pageTitle);
  }

  /**
   * Adds a google analytics html snippet to the page... if the template fails to load, it will be
   * logged and no HTML snippet will be added to the page
   */
  private void setGoogleAnalyticsHtmlSnippet()
  {
    try
    {
      StringWriter writer = new StringWriter();
      RendererTemplate template = GoogleAnalyticsTemplateFactory.getInstance()
          .loadTemplate("googleAnalyticsSnippet.vm");
      template.evaluate(writer);

      // A fixed key is used, so calling this at both the start and the end of a flushed page
      // stores a single snippet under that key.
      JspResourceIncludeUtil.getThreadInstance().addHtmlSnippet("google.analytics.script",
          writer.toString(), false);
    }
    catch (Exception e)
    {
      String msg = "Exception thrown while trying to generate Google Analytics Snippet. HTML pages will NOT contain the analytics script.";

      LogServiceFactory.getInstance().logDebug(
          msg, e);
    }
  }

  private void addQuickLinksSnippet()
  {
    JspResourceIncludeUtil jriu = JspResourceIncludeUtil.getThreadInstance();
    jriu.addJsFile("/javascript/scriptaculous/version_pinned_scriptaculous.js", "global");
    jriu.addJsFile("/javascript/ngui/lightbox.js", "global");
    jriu.addJsFile("/javascript/scriptaculous/effects.js", "global");
    jriu.addJsFile("/javascript/quick_links.js", "global");
    jriu.addOnLoadJsSnippet("quickLinks.createHelper();");
  }

}

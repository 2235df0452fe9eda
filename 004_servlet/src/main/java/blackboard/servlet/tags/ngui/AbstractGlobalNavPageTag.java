package blackboard.servlet.tags.ngui;

import blackboard.base.NameValue;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.ngui.GlobalNavMenuRenderer;
import blackboard.servlet.renderer.ngui.GlobalNavPageRenderer;
import blackboard.servlet.renderer.ngui.GlobalNavRenderer;

import com.google.common.base.Optional;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * This tag represents the base implementation for pages that can optionally render a global nav block.
 *
 */
public abstract class AbstractGlobalNavPageTag extends BasePageTag
{
  private static final long serialVersionUID = 2804237110101036171L;
  private static final String RESIZE_JS_BLOCK = "<script type='text/javascript'>globalNavigation.init(); Event.observe(window, 'resize', globalNavigation.onResize);</script>";
  private static final String JS_GROUP = "global_nav";
  
  private boolean _globalNav = true;

  public static final String GLOBAL_NAVIGATION = "globalNavigation";

  @Override
  protected void doSetupPage() throws JspException
  {
    try
    {
      // The start of the global nav frame can be written ahead of the body only when flushing;
      // otherwise the whole frame is built in doFinishPage around the content renderer.
      if (isFlushingEnabled() && outputGlobalNavigation())
      {
        GlobalNavPageRenderer learnPageRenderer = getPageRenderer();

        learnPageRenderer.renderStart(pageContext.getOut());
      }

      doSetupContent();
    }
    catch (IOException e)
    {
      throw new JspException(e);
    }
  }

  @Override
  protected Renderer doFinishPage(String bodyContents) throws JspException
  {
    Renderer content = doFinishContent(bodyContents);

    // This is evaluated again here rather than cached, so the request parameter or attribute is
    // read a second time at finish.
    if (outputGlobalNavigation())
    {
      GlobalNavPageRenderer pageRenderer = getPageRenderer(Optional.fromNullable(content));

      // In flushing mode the content is already on the output, so only the closing part is written
      // and null is returned; the non-flushing path returns a renderer that wraps the content.
      if (isFlushingEnabled())
      {
        pageRenderer.renderEnd(pageContext.getOut());

        // The resize script, JS files and CSS are added on both paths, so the page still gets the
        // scripts and styles whichever way it is written.
        addResizeJsBlock();

        addJsResources();

        // Global Nav CSS - needs override above theme
        addGlobalNavCss();

        return null;
      }
      else
      {
        addResizeJsBlock();

        addJsResources();

        // Global Nav CSS - needs override above theme
        addGlobalNavCss();

        return pageRenderer;
      }
    }
    
    return content;
  }

  private GlobalNavPageRenderer getPageRenderer()
  {
    return getPageRenderer(Optional.<Renderer> absent());
  }
  
  private GlobalNavPageRenderer getPageRenderer(Optional<Renderer> contentRenderer)
  {
    GlobalNavRenderer topNavRenderer = new GlobalNavRenderer(pageContext);
    GlobalNavMenuRenderer globalNavMenuRenderer = new GlobalNavMenuRenderer(pageContext);
    
    return new GlobalNavPageRenderer(topNavRenderer, globalNavMenuRenderer, contentRenderer);
  }

  private void addResizeJsBlock()
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    resourceIncludeUtil.addJsBlock(RESIZE_JS_BLOCK);
  }

  private void addGlobalNavCss()
  {
    NameValue globalNavCssLoc = BrandingUtil.getAppNavCssUrl();
    // Theme CSS
    String themeCss = globalNavCssLoc.getName();
    // Global nav CSS
    String globalNavCss = globalNavCssLoc.getValue();
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // The global nav stylesheet is placed after the theme stylesheet so its rules win over the
    // theme's.
    resourceIncludeUtil.addCssFileAfterAnother(globalNavCss, themeCss);
  }

  private void addJsResources()
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // DWR JS Library
    resourceIncludeUtil.addJsFile("/javascript/dwr/engine.js");
    resourceIncludeUtil.addJsFile("/javascript/dwr/util.js");
    // Global Nav Menu JS
    resourceIncludeUtil.addJsFile("/webapps/portal/global_nav_menu.js", JS_GROUP);
    // DWR UserFacade JS
    resourceIncludeUtil.addJsFile("dwr_open/interface/UserDWRFacade.js");
  }

  /**
   * Decide whether to output global navigation or not. If global navigation is turned off in this tag (via
   * setGlobalNavigation) or turned off in the request then this method will return false. For all other cases it
   * returns true.
   * 
   * @return true if global nav should be output. False otherwise.
   */
  private boolean outputGlobalNavigation()
  {
    ServletRequest request = pageContext.getRequest();

    // global navigation can be turned off from the URL or from a JSP, the URL takes precedence.
    String globalNavStr = request.getParameter(GLOBAL_NAVIGATION);
    boolean globalNav;
    // A URL parameter, when present, overrides the request attribute; a missing attribute counts
    // as on. Boolean.valueOf treats any value but "true" (ignoring case) as false, so
    // "globalNavigation=no" turns the nav off.
    if (null == globalNavStr)
    {
      // See if it is set on the request instead.
      Boolean tmp = (Boolean)request.getAttribute(GLOBAL_NAVIGATION);
      globalNav = (tmp == null ?  true : tmp.booleanValue());
    }
    else
    {
      // the parameter was set in the URL, so go with that.
      globalNav = Boolean.valueOf(globalNavStr);
    }
        
    // Both the tag setting and the request must allow it; either one being false suppresses the
    // nav.
    return getGlobalNavigation() && globalNav;
  }
  
  /**
   * 
   * @param outputGlobalNav      if false do not output global navigation
   */
  public void setGlobalNavigation(boolean outputGlobalNav)
  {
    _globalNav = outputGlobalNav;
  }
  
  /**
   * 
   * @return         true if global navigation should be output. Note that this does not take into account the URL parameter, which might be set to false.
   */
  protected boolean getGlobalNavigation()
  {
    return _globalNav;
  }

  protected abstract void doSetupContent() throws JspException;

  /**
   * 
   * @param bodyContents  Contents of the body tag
   * @return              Renderer. Can not be null in non-flushing case
   */
  protected abstract Renderer doFinishContent(String bodyContents) throws JspException;

}

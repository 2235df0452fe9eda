/*
 * Renders the breadcrumb bar for a page, either in place or by handing the finished renderer to an
 * enclosing page component. doStartTag builds the base crumb list with BreadcrumbHelper, then
 * evaluates the body so nested tags can append crumbs through addBreadcrumb. doEndTag builds a
 * BreadcrumbBarRenderer from that list, the optional view toggle renderer and the flags. Both
 * phases do nothing when the thread's resource include util says widgets are not rendered. endTag
 * clears per-use state so a reused instance starts from its defaults.
 */
package blackboard.servlet.tags.ngui;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.Breadcrumb;
import blackboard.servlet.helper.BreadcrumbHelper;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.BasePageComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.BreadcrumbBarRenderer;
import blackboard.servlet.renderer.ngui.ViewToggleRenderer;
import blackboard.servlet.renderer.ngui.ViewToggleRendererDelegate;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class BreadcrumbBarTag extends BodyTagSupport implements ViewToggleRendererDelegate
{
  private static final long serialVersionUID = 6209203288767861745L;

  private String _navItem;
  private String _environment;
  private boolean _suppressCourse;
  private List<Breadcrumb> _breadcrumbs;
  private String _target;
  private boolean _includeCourseMenuIcon = false;
  
  private boolean _assumeHelpPresent = false;
  private boolean _inFlow = false;
  private boolean _skipLastContentCrumb = false;
  private boolean _skipCrossCourseMenu = false;
  private boolean _suppressContentHierarchy = false;

  /**
   * Cached by getNavigationItemControl and cleared in endTag, so the lookup happens at most once
   * per use.
   */
  private transient NavigationItemControl _nic;

  private transient ViewToggleRenderer _viewToggleRenderer;

  @Override
  public void setViewToggleRenderer(ViewToggleRenderer viewToggleRenderer)
  {
    _viewToggleRenderer = viewToggleRenderer;
  }

  @Override
  public int doStartTag() throws JspException
  {
    try
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      if (!resourceIncludeUtil.renderWidget())
      {
        // Skipping the body here means nested addBreadcrumb calls never run on pages that render
        // no widgets.
        return SKIP_BODY;
      }
      
      NavigationItemControl nic = getNavigationItemControl();
      BreadcrumbHelper bcHelper = new BreadcrumbHelper(nic, _environment, _target, _breadcrumbs, _suppressCourse, _suppressContentHierarchy, _skipLastContentCrumb, (HttpServletRequest)pageContext.getRequest());

      // The generated list replaces any list given through setBreadcrumbs, which the helper
      // received as input. Crumbs added by the body are appended to this generated list
      // afterwards.
      _breadcrumbs = bcHelper.generateBreadcrumbs();

      // The body is buffered, and this tag never writes the buffer out, so only side effects of
      // the body such as addBreadcrumb take effect.
      return EVAL_BODY_BUFFERED;
    }
    catch (Exception e)
    {
      throw new JspException(e);
    }
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      if (!resourceIncludeUtil.renderWidget())
      {
        // Still resets state, so a skipped render leaves nothing behind for the next use.
        return endTag();
      }
      
      NavigationItemControl nic = getNavigationItemControl();

      // In-flow mode flips the boolean flag and selects the "InFlow" and "inflow" suffixes. The
      // handle comes from the resolved control when there is one, and otherwise falls back to the
      // raw navItem attribute.
      BreadcrumbBarRenderer renderer = new BreadcrumbBarRenderer(pageContext, _breadcrumbs, _viewToggleRenderer,
                                                                 _includeCourseMenuIcon, _environment, _assumeHelpPresent,
                                                                 !_inFlow, _inFlow ? "InFlow" : "", _inFlow ? "inflow" : "",
                                                                 false, nic != null ? nic.getHandle() : _navItem, _skipCrossCourseMenu);

      // Find the breadcrumb bar renderer delegate in parent tags, if any
      BasePageComponentRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this, BasePageComponentRendererDelegate.class, false);
      // An enclosing delegate takes the renderer and decides where it is placed. In-flow bars skip
      // that handoff and write directly to the page output.
      if (delegate != null && !_inFlow) // in-flow breadcrumbs are always rendered in place
      {
        delegate.setBreadcrumbBarRenderer(renderer);
      }
      else  // No delegate defined, render in place
      {
        renderer.render(pageContext.getOut());
      }

      return endTag();
    }
    catch (Exception e)
    {
      throw new JspException(e);
    }
  }

  private int endTag()
  {
    _breadcrumbs = null;
    _environment = null;
    _navItem = null;
    _suppressCourse = false;
    _target = null;
    _viewToggleRenderer = null;
    _inFlow = false;
    _skipLastContentCrumb = false;
    _nic = null;
    _skipCrossCourseMenu = false;
    _suppressContentHierarchy = false;

    return EVAL_PAGE;
  }

  public void addBreadcrumb(Breadcrumb b)
  {
    // Created lazily, because nested tags may add crumbs when no list was generated or set.
    if (_breadcrumbs == null)
      _breadcrumbs = new ArrayList<Breadcrumb>();

    _breadcrumbs.add(b);
  }

  public void setNavItem(String navItem)
  {
    _navItem = navItem;
  }

  public void setEnvironment(String environment)
  {
    _environment = environment;
  }

  public void setIsContent(boolean isContent)
  {
  }

  public void setSuppressCourse(boolean suppressCourse)
  {
    _suppressCourse = suppressCourse;
  }

  public void setBreadcrumbs(List<Breadcrumb> breadcrumbs)
  {
    _breadcrumbs = breadcrumbs;
  }

  public void setTarget(String target)
  {
    _target = target;
  }

  /**
   * Whether or not to add the course menu dropdown to the right side of breadcrumb bar.
   * 
   * @param includeCourseMenuIcon true to include the course menu dropdown.
   */
  public void setIncludeCourseMenuIcon(boolean includeCourseMenuIcon)
  {
    _includeCourseMenuIcon = includeCourseMenuIcon;
  }

  public void setAssumeHelpPresent(boolean val)
  {
    _assumeHelpPresent = val;
  }

  public boolean isInFlow()
  {
    return _inFlow;
  }

  public void setInFlow(boolean inFlow)
  {
    _inFlow = inFlow;
  }

  public boolean isSkipLastContentCrumb()
  {
    return _skipLastContentCrumb;
  }

  public void setSkipLastContentCrumb(boolean skipLastContentCrumb)
  {
    _skipLastContentCrumb = skipLastContentCrumb;
  }
  
  @Override
  public NavigationItemControl getNavigationItemControl()
  {
    // A cached control is returned as is, so the tab_id parameter is read only on the first
    // successful build.
    if (null != _nic)
    {
      return _nic;
    }
    
    if (StringUtil.notEmpty(_navItem))
    {
      try
      {
        // Build the control from this tag's nav item and the requested tab
        _nic = NavigationItemControl.createInstance(_navItem, pageContext.getRequest().getParameter("tab_id"));
      }
      catch (KeyNotFoundException e)
      {
        // Lookup failures are logged rather than thrown. _nic stays null, which lets the parent
        // page tag's control be used below.
        LogServiceFactory.getInstance().logError("Can not get Navigation Item Control", e);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Can not get Navigation Item Control", e);
      }         
    }
    
    // Otherwise fall back to the parent page's nav item control
    BasePageTag baseTag = BasePageTag.getParentPageTag(this);
    // If both the nav item lookup and the parent fallback yield nothing, the method returns null.
    // Callers such as doEndTag check for that.
    if(_nic == null && baseTag != null)
    {
      _nic = baseTag.getNavigationItemControl();
    }
    return _nic;
  }
  
  public boolean isSkipCrossCourseMenu()
  {
    return _skipCrossCourseMenu;
  }

  public void setSkipCrossCourseMenu(boolean skipCrossCourseMenu)
  {
    _skipCrossCourseMenu = skipCrossCourseMenu;
  }

  /**
   * This option is used to indicate that the breadcrumb helper should not attempt to add an initial course level
   * breadcrumb.
   * 
   * @param suppressContentHierarchy <code>true</code> if a default course level breadcrumb should not be automatically
   *          added, <code>false</code> otherwise.
   */
  public void setSuppressContentHierarchy(boolean suppressContentHierarchy)
  {
    _suppressContentHierarchy = suppressContentHierarchy;
  }
}

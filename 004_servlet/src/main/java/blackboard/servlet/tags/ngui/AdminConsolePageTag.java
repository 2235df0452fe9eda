/*
 * Builds the Admin Console page frame and, when widgets are rendered, a row of tabs drawn from the
 * admin-console navigation items. When flushing is on, the page is written in two parts:
 * doSetupPage writes the opening markup before the body runs, and doFinishPage writes the closing
 * markup and returns null. Otherwise doFinishPage collects the body, the message box and the
 * action control bar and returns one renderer that writes the whole page at once. findTabs loads
 * the items, sorts them with TAB_COMPARATOR and marks the one matching the page's navigation item
 * control as active.
 */
package blackboard.servlet.tags.ngui;

import blackboard.base.InitializationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.adminconsole.AdminConsoleManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.servlet.data.ngui.PageTab;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.ngui.AdminConsolePageRenderer;
import blackboard.servlet.renderer.ngui.PageTabsRenderer;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.servlet.jsp.JspException;

/**
 * The main tag for Admin Console pages.  This page renders the following aspects of a page.
 * <ul>
 * <li>The title of the page (floating left under top nav bar)</li>
 * <li>Action control bar with local action buttons from the stack of local nav items</li>
 * <li>Message box</li>
 * <li>The main content of the page</li>
 * </ul>
 * 
 * <pre>
 * {@code
 * 
 *  +---------------------------------------------------------------+
 *  |  Site Admin | Tools | Utilities                               |
 *  +---------------------------------------------------------------+
 *  |  +=======+ +=======+ +=======+                               |
 *  |  |       | |       | |       |                               |
 *  |  |       | |       | |       |                               |
 *  |  +=======+ +=======+ +=======+                               |
 *  +---------------------------------------------------------------+
 *  |  | Add Button | Action 1 | Action 2 |                         |
 *  |  +----------------------------------+                         |
 *  +---------------------------------------------------------------+
 *  |  [Message depending on type of message]                       |
 *  |-+-------------------------------------------------------------+
 *  | |                                                             |
 *  | |                                                             |
 *  | |                                                             |
 *  | |                                                             |
 *  | |                                                             |
 *  | |                 Content                                     |
 *  | |                                                             |
 *  | |                                                             |
 *  | |                                                             |
 *  | |                                                             |
 *  | |                                                             |
 *  +-+-------------------------------------------------------------+
 * 
 * }
 * </pre>
 */
public class AdminConsolePageTag extends BasePageTag
{
  private static final long serialVersionUID = 4111507896019424309L;
  
  // Items without an application come first, the rest are ordered by label
  private static final Comparator<NavigationItem> TAB_COMPARATOR = new Comparator<NavigationItem>() {
    @Override
    public int compare(NavigationItem o1, NavigationItem o2)
    {
      if (!Objects.equals(o1.getApplication(), o2.getApplication()) && (o1.getApplication() == null || o2.getApplication() == null))
      {
        if (o1.getApplication() == null)
        {
          return -1;
        }
        return 1;
      }
      return o1.getLabel().compareTo(o2.getLabel());
    }
  };
  
  /**
   * CSS class added to the page through addPageClass whenever the tab row is rendered.
   */
  private static final String TAB_PAGE_CLASS = "tabbedPane";
  
  @Override
  protected boolean supportsFlushing()
  {
    // Returning true lets BasePageTag enable the split rendering used by doSetupPage and
    // doFinishPage.
    return true;
  }

  @Override
  protected void doSetupPage()
  {
    if (isFlushingEnabled())
    {
      // Only the opening markup is written here, so body, message, action bar and tabs are all
      // passed as null. The tabs are supplied later, in doFinishPage.
      AdminConsolePageRenderer renderer = new AdminConsolePageRenderer(null, null, null, null);
      renderer.renderStart(pageContext.getOut());
    }
  }

  /**
   * @return The list of tabs.
   * @throws VirtualSystemException
   * @throws PersistenceException
   * @throws UnsetContextException
   * @throws InitializationException 
   */
  private List<PageTab> findTabs() throws VirtualSystemException, PersistenceException, UnsetContextException, InitializationException
  {
    boolean active = false;
    
    VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
    NavigationItemDbLoader loader = (NavigationItemDbLoader)BbPersistenceManager.getInstance(vi).getLoader("NavigationItemDbLoader");
    List<NavigationItem> plugins = loader.loadByFamily("bb-admin-console");
    
    NavigationApplicationDbLoader navAppLoader = (NavigationApplicationDbLoader)BbPersistenceManager.getInstance(vi).getLoader("NavigationApplicationDbLoader");
    List<NavigationApplication> applications = navAppLoader.loadByFilter(NavigationApplicationDbLoader.Filter.PLUGIN);
    
    // The plugin list is filtered against the plugin applications only when both lists have
    // entries. If either list is empty, the loaded items are kept as they are.
    if (CollectionUtils.notEmpty(plugins) && CollectionUtils.notEmpty(applications))
    {
      plugins = AdminConsoleManagerFactory.getInstance().filterAdminConsolePlugins(plugins, applications);   
    }
    
    NavigationItem plugin = loader.loadByInternalHandle("bb-admin-console");
    
    // Appending the console's own item means the list holds at least one entry, so the tabs.get(0)
    // fallback below always has a tab to mark.
    plugins.add(plugin);
    
    final List<PageTab> tabs = new ArrayList<PageTab>(plugins.size());
    Collections.sort(plugins, TAB_COMPARATOR);
    
    for (final NavigationItem ni : plugins)
    {
      PageTab tab = new PageTab();
      tab.setTitle(ni.getLabel());
      tab.setUrl(ni.getHref());
      // A tab is active only when the page has a navigation item control and that control's handle
      // equals the item's internal handle. Without a control, every tab starts inactive.
      tab.setActive(getNavigationItemControl() == null ? false : (ni.getInternalHandle().equals(getNavigationItemControl().getHandle()) ? true : false));
      
      tabs.add(tab);
      // The flag is OR-accumulated so that, after the loop, it shows whether any tab matched.
      active |= tab.getActive();
    }

    if (!active)  // No tab is active, make the first one so.
    {
      tabs.get(0).setActive(true);
    }
    
    return tabs;
  }
  
  @Override
  protected Renderer doFinishPage(String bodyContents) throws JspException
  {
    try
    {
      String pageTabsHtml = "";
      
      // _renderWidgets comes from the parent page tag. When it is false, no tabs are loaded and an
      // empty string is passed to the renderer.
      if (_renderWidgets)
      {
        PageTabsRenderer tabRenderer = new PageTabsRenderer(findTabs());
        pageTabsHtml = tabRenderer.render();
        addPageClass(TAB_PAGE_CLASS);
      }
      
      // Flush rendering of the bottom part of the page
      if (isFlushingEnabled())
      {
        // Only the tabs are needed for the closing markup, because the body has already streamed
        // to the output. The method returns null because nothing is left for the caller to render.
        AdminConsolePageRenderer renderer = new AdminConsolePageRenderer(null, null, null, pageTabsHtml);
        renderer.renderEnd(pageContext.getOut());
        return null;
      }
      else
      // Non-Flushing page rendering will write the page at once
      {
        // Render message box (if we have one)
        String inlineReceiptHtml = null;
        if (_inlineReceiptRenderer != null)
        {
          inlineReceiptHtml = _inlineReceiptRenderer.render();
        }

        // Render action control bar
        String actionControlBarHtml = null;
        if (_actionControlBarRenderer != null)
        {
          actionControlBarHtml = _actionControlBarRenderer.render();
        }
        
        // The message box and action control bar renderers are optional and are rendered to HTML
        // only when present. A missing one reaches the page renderer as null.
        return new AdminConsolePageRenderer(bodyContents, inlineReceiptHtml, actionControlBarHtml, pageTabsHtml);
      }
    }
    catch (Exception e)
    {
      // Checked exceptions from loading the tabs and runtime failures are both wrapped, so the JSP
      // sees a single JspException.
      throw new JspException(e);
    }
  }
}

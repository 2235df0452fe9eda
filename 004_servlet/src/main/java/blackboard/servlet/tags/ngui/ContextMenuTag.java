package blackboard.servlet.tags.ngui;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;
import blackboard.servlet.renderer.ngui.ContextMenuRendererDelegate;
import blackboard.servlet.renderer.ngui.ContextMenuRendererFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Context menu: the body adds the menu items (or a menu generator url gives them dynamically); the
 * menu is handed to the enclosing ContextMenuRendererDelegate, or written out in place.
 */
public class ContextMenuTag extends SimpleTagSupport
{
  protected List<ContextMenuItem> _menuItems = new ArrayList<ContextMenuItem>();
  protected String _menuLinkTitle;
  protected String _menuGeneratorURL;
  protected String _navItem;
  protected String _contextParameters;
  protected String _menuItemOrder;
  protected boolean _forceMenuRefresh = false;
  protected boolean _primaryMenuForCard = false;

  @Override
  public void doTag() throws JspException
  {
    // When widgets are not rendered on this thread, the body is not evaluated, so its item tags
    // never run. The attributes are still reset.
    if ( !JspResourceIncludeUtil.getThreadInstance().renderWidget() )
    {
      reset();
      return;
    }
    try
    {
      ContextMenuRenderer renderer = initializeMenuRenderer( ContextMenuRendererFactory.Type.DEFAULT_CONTEXT_MENU );
      if ( renderer != null )
      {
        // An enclosing delegate takes the renderer and places the menu itself. Without one, the
        // menu is written here.
        ContextMenuRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate( this,
                                                                                            ContextMenuRendererDelegate.class,
                                                                                            false );
        if ( delegate != null )
        {
          delegate.setContextMenuRenderer( renderer );
        }
        else
        {
          renderer.render( getJspContext().getOut() );
        }
      }
      // Fields are reset after each use so a reused instance does not keep the earlier items and
      // attributes.
      reset();
    }
    catch ( Exception e )
    {
      throw new JspException( e );
    }
  }

  /**
   * Evaluates the body, which adds the menu items, and creates the renderer of the menu.
   *
   * @return the renderer, or null when the menu has neither items nor a generator url
   */
  protected ContextMenuRenderer initializeMenuRenderer( ContextMenuRendererFactory.Type type ) throws JspException,
      IOException
  {
    JspFragment body = getJspBody();
    if ( body != null )
    {
      // The body's item tags call addContextMenuItem while it runs. A null writer sends the body's
      // output to the page's writer.
      body.invoke( null );
    }
    // A menu needs items or a generator url; either one alone is enough. Without both, nothing is
    // rendered.
    if ( _menuItems.isEmpty() && _menuGeneratorURL == null )
    {
      return null;
    }
    return ContextMenuRendererFactory.getContextMenuRenderer( type, _menuItems, _menuLinkTitle, _menuGeneratorURL,
                                                              _navItem, _contextParameters, _menuItemOrder,
                                                              _forceMenuRefresh );
  }

  /**
   * Called by the menu item tags of the body.
   */
  public void addContextMenuItem( ContextMenuItem item )
  {
    _menuItems.add( item );
  }

  protected void reset()
  {
    _menuItems = new ArrayList<ContextMenuItem>();
    _menuLinkTitle = null;
    _menuGeneratorURL = null;
    _navItem = null;
    _contextParameters = null;
    _menuItemOrder = null;
    _forceMenuRefresh = false;
    _primaryMenuForCard = false;
  }

  public void setMenuLinkTitle( String menuLinkTitle )
  {
    _menuLinkTitle = menuLinkTitle;
  }

  public void setMenuGeneratorURL( String menuGeneratorURL )
  {
    _menuGeneratorURL = menuGeneratorURL;
  }

  public void setNavItem( String navItem )
  {
    _navItem = navItem;
  }

  public void setContextParameters( String contextParameters )
  {
    _contextParameters = contextParameters;
  }

  public void setMenuItemOrder( String menuItemOrder )
  {
    _menuItemOrder = menuItemOrder;
  }

  public void setForceMenuRefresh( boolean forceMenuRefresh )
  {
    _forceMenuRefresh = forceMenuRefresh;
  }

  public void setPrimaryMenuForCard( boolean primaryMenuForCard )
  {
    _primaryMenuForCard = primaryMenuForCard;
  }
}

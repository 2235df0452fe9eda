package blackboard.servlet.tags.ngui.list;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;
import blackboard.servlet.renderer.ngui.ContextMenuRendererDelegate;
import blackboard.servlet.renderer.ngui.ContextMenuRendererFactory;
import blackboard.servlet.renderer.ngui.list.ListComponentRendererDelegate;
import blackboard.servlet.tags.ngui.ContextMenuTag;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Generates a context menu for the list used in ListElementTag
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class ListContextMenuTag extends ContextMenuTag
{

  /**
   * Whether or not to simply render the output inline (rather than just creating the definition javascript function).
   */
  private boolean _renderInline = false;
  private String _skipItems;
  private List<String> _listSkipItems;

  /**
   * Overrides the doTag method to support selection
   * 
   * @throws JspException
   */
  @Override
  public void doTag() throws JspException
  {
    ListComponentRendererDelegate inventoryListDelegate = RendererDelegateHelper.findRendererDelegate(this,
        ListComponentRendererDelegate.class, false);

    if (null == inventoryListDelegate)
    {
      throw new JspException("List context menu tag must be within inventory list tag type.");
    }

    // Only an InventoryListTag can report card view; for other delegates _primaryMenuForCard is
    // left as it is.
    if (inventoryListDelegate instanceof InventoryListTag)
    {
      InventoryListTag ilTag = (InventoryListTag) inventoryListDelegate;
      if (!ilTag.isShowCardView())
      {
        _primaryMenuForCard = false;
      }
    }

    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // When widgets are not rendered, attributes are still reset so the next use of the tag starts
    // clean.
    if (!resourceIncludeUtil.renderWidget())
    {
      reset();
      return;
    }

    try
    {
      setMenuLinkTitleForListContextMenu();

      ContextMenuRenderer renderer = super.initializeMenuRenderer(ContextMenuRendererFactory.Type.INVENTORY_LIST_CONTEXT_MENU);

      if (null != renderer)
      {

        // List action items are copied into the context menu only for rows that show a checkbox or
        // radio and only when a list action bar exists.
        if (inventoryListDelegate.currentRowShowsCheckboxOrRadio() && inventoryListDelegate.isListActionBarRendererSet())
        {
          Map<String, ListActionItem> listActionItemMap = new HashMap<String, ListActionItem>();
          for (ListActionItem item : inventoryListDelegate.getListActionBarRenderer().getListActionItems())
          {
            String cmId = item.getContextMenuId();
            if (StringUtil.notEmpty(cmId) && !shouldSkipItem(cmId))
            {
              // Keyed by context menu id; if two action items share an id, the later one replaces
              // the earlier.
              listActionItemMap.put(cmId, item);
            }
          }

          // For multi-selection, add the menu items to the context menu for those items marked available for selection
          // as part of the list action item
          // context menu ids were set in a particular order, we need to follow that
          // this implementation requires that there be a one-to-one map between ListActionItemId and the ContextMenuId
          // the addition of the ContextMenuId to a listElement which has a checkbox enables the inclusion of the
          // ContextMenuId in the
          // listActionItem ContextMenuSelectedIds.
          if (StringUtil.notEmpty(renderer.getMenuItemOrder()))
          {
            // Ids are trimmed, so "a, b" works; ids missing from the map are skipped.
            String[] contextMenuOrderStrArr = renderer.getMenuItemOrder().split(",");
            for (String contextMenuItemId : contextMenuOrderStrArr)
            {
              ListActionItem item = listActionItemMap.get(contextMenuItemId.trim());
              // Only items that need exactly one selected element are added, since the context
              // menu acts on a single row.
              if (null != item && item.getMinSelected() == 1)
              {
                _menuItems.add(new ContextMenuItem(item.getTitle(), item.getUrl(), item.getContextMenuId(), null,
                    null));
              }
            }
          }
        }

        ContextMenuRendererDelegate delegate = null;
        // Inline rendering skips the delegate lookup, so the menu is written straight to the
        // output.
        if (!_renderInline)
        {
          delegate = RendererDelegateHelper.findRendererDelegate(this, ContextMenuRendererDelegate.class, false);
        }

        if (null != delegate)
        {
          delegate.setContextMenuRenderer(renderer);
        }
        else
        {
          renderer.render(getJspContext().getOut());
        }
      }
      reset();
    }
    catch (Exception e)
    {
      throw new JspException(e);
    }

  }

  /**
   * The skip list is parsed once per tag use and kept until reset; blank entries are dropped.
   */
  private boolean shouldSkipItem(String cmId)
  {
    if (_skipItems != null)
    {
      if (_listSkipItems == null)
      {
        _listSkipItems = new ArrayList<String>();
        String[] skipItems = _skipItems.split(",");
        String trimmed;
        for (String it : skipItems)
        {
          trimmed = it.trim();
          if (StringUtil.notEmpty(trimmed))
          {
            _listSkipItems.add(trimmed);
          }
        }
      }
      return _listSkipItems.contains(cmId);
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.servlet.tags.ngui.ContextMenuTag#reset()
   */
  @Override
  protected void reset()
  {
    _renderInline = false;
    _skipItems = null;
    _listSkipItems = null;
    // Local fields are cleared first, then the base class state.
    super.reset();
  }

  /**
   * Set the menu link title to the default if one was not set.
   */
  private void setMenuLinkTitleForListContextMenu()
  {
    if (StringUtil.isEmpty(_menuLinkTitle))
    {
      // Set the menu link title using the label of the parent ListElementTag.
      try
      {
        ListElementTag parent = (ListElementTag) findAncestorWithClass(this, ListElementTag.class);
        if (null != parent)
        {
          BbResourceBundle bundleTags = BundleManagerFactory.getInstance().getBundle("tags");
          _menuLinkTitle = bundleTags.getString("list.inventory.contextmenu.alt", parent.getLabel());
        }
      }
      catch (Exception e)
      {
        // Any failure reading the bundle or label leaves the title null, leaving its handling to
        // the base renderer.
        _menuLinkTitle = null;
      }
    }
  }

  /**
   * @return whether or not to simply render the output inline (rather than just creating the definition javascript
   *         function).
   */
  public boolean isRenderInline()
  {
    return _renderInline;
  }

  /**
   * Sets whether or not to simply render the output inline (rather than just creating the definition javascript
   * function).
   * 
   * @param renderInline
   */
  public void setRenderInline(boolean renderInline)
  {
    _renderInline = renderInline;
  }

  /**
   * @param items comma separated context menu ids to leave out of the menu
   */
  public void setSkipItems(String items)
  {
    _skipItems = items;
  }

}

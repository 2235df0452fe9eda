package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that renders menu links for the NGUI page.
 */
public class ModifiableUrlsContextMenuRenderer extends ContextMenuRenderer
{
  /**
   * Menus with at most this many items render as a single inline button instead of a dropdown; the
   * default is 1.
   */
  public void setMinInlineActionSize(int minInlineActionSize)
  {
    _minInlineActionSize = minInlineActionSize;
  }

  public int getMinInlineActionSize()
  {
    return _minInlineActionSize;
  }

  /**
   * Clone a list of menu items.
   * 
   * @param src The original list.
   * @param removeIndex The index of the item to suppress/remove from the cloned list.
   * @return CloneList
   */
  private List<ContextMenuItem> cloneMenuItems(List<ContextMenuItem> src, int removeIndex)
  {
    // Each kept item is copied, so changes made by a modifier never reach the source list.
    List<ContextMenuItem> dst = new ArrayList<ContextMenuItem>();
    int index = 0;
    for (ContextMenuItem menuItem : src) {
      // The counter goes up for every item, so removeIndex counts positions in the source list; -1
      // keeps all items.
      if (index++ != removeIndex) {
        ContextMenuItem copy = new ContextMenuItem(menuItem);
        dst.add(copy);
      }
    }
    return dst;
  };

  /**
   * Set the item to hide from the menu.
   * @param hiddenItem the index of the item to hide
   */
  public void setHiddenMenuItem(int hiddenItem)
  {
    _hiddenItem = hiddenItem;
  }

  /**
   * Allow changing (modification) of menu items.
   * @param modifier the modifier applied to each menu item
   * @param extras the extras passed to the modifier
   */
  public void setUrlExtras(MenuItemModifier modifier, String extras)
  {
    // Always modify a clean copy.
    _menuItems = cloneMenuItems(_originalMenuItems, _hiddenItem);
    for (ContextMenuItem menuItem : _menuItems) {
      modifier.modifyItem(menuItem, extras); // modifier is responsible to test for secondary menu item.
    }
  }

  /**
   * Constructs the renderer.
   * @param menuItems the menu items
   * @param menuLinkTitle the menu link title
   * @param menuItemOrder the menu item order
   */
  protected ModifiableUrlsContextMenuRenderer(List<ContextMenuItem> menuItems, String menuLinkTitle,
      String menuItemOrder)
  {
    super(menuItems, menuLinkTitle, menuItemOrder, false);
    // Keeps an unmodified copy so later setUrlExtras calls always start from the original items.
    _originalMenuItems = cloneMenuItems(menuItems, -1); // Store a pristine copy.
  }

  /**
   * Implements renderer + modifier capability.
   * @param menuItems the menu items
   * @param menuLinkTitle the menu link title
   * @param menuGeneratorURL the menu generator url
   * @param navItem the navigation item
   * @param contextParameters the context parameters
   * @param menuItemOrder the menu item order
   */
  public ModifiableUrlsContextMenuRenderer(List<ContextMenuItem> menuItems, String menuLinkTitle,
      String menuGeneratorURL, String navItem, String contextParameters, String menuItemOrder)
  {
    super(menuItems, menuLinkTitle, menuGeneratorURL, navItem, contextParameters, menuItemOrder, false);
    _originalMenuItems = cloneMenuItems(menuItems, -1); // Store a pristine copy.
  }

  /**
   * Render the wrapped content.
   */
  @Override
  public void render(Writer w)
  {
    // Compares the current item list, which may already have had the hidden item removed, against
    // the inline threshold.
    if (_menuItems.size() <= _minInlineActionSize) {
      RendererTemplate template =
          RendererTemplateFactory.getInstance().loadTemplate("page/singleButtonContextMenu.vm");
      template.setParameter("itemList", _menuItems);
      template.evaluate(w);
    }
    else {
      super.render(w);
    }
  }

  public interface MenuItemModifier
  {
    public void modifyItem(ContextMenuItem menuItem, String extras);
  }

  /**
   * Pristine copy of the menu items.
   */
  private final List<ContextMenuItem> _originalMenuItems;

  // Index of the item to hide from the menu.
  private int _hiddenItem = -1;

  private int _minInlineActionSize = 1;
}

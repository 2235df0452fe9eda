package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;

import java.util.List;

import javax.servlet.jsp.JspException;

/**
 * The contextMenu tag used inside a list element
 *
 */
public class ListContextMenuRenderer extends ContextMenuRenderer
{
	/**
	 * Creates a ContextMenuRenderer with a predefined menu items
	 *
	 * @param menuItems
	 *            the list of the context menu items
	 * @param menuLinkTitle
	 *            the title of the link that needs to be rendered for the context menu
	 * @param menuItemOrder
	 *            the order of menu items for preview popup menu context menu contributions
	 * @param primaryMenuForCard
	 *            whether this menu is a primary menu selected by user for a list item
	 * @param inlineMenuItemOrder
	 *            comma delimited list of what menu items are to be rendered inline, in the order they should appear inline. To disable displaying any of the items inline, use empty string
	 */
	public ListContextMenuRenderer(List<ContextMenuItem> menuItems, String menuLinkTitle, String menuItemOrder, boolean primaryMenuForCard, String inlineMenuItemOrder)
	{
		// The fixed false argument is what the list variant adds over the general constructor; the
		// other values pass through unchanged.
		super(menuItems, menuLinkTitle, menuItemOrder, false, primaryMenuForCard, inlineMenuItemOrder);
	}

	/**
	 * Creates a ContextMenuRenderer for ajax calls to build the menuItems.
	 *
	 * @param menuItems
	 *            the list of the context menu items
	 * @param menuLinkTitle
	 *            the title of the link that needs to be rendered for the context menu
	 * @param menuGeneratorURL
	 *            the url of the servlet that will generate the menuItems
	 * @param navItem
	 *            the navigation item for which the menu is rendered
	 * @param contextParameters
	 *            A JSON ARRAY OF OBJECTS containing context to pass to the ajax callback url.
	 *            Format should be {"contextParam": value}, example: [{"courseId":"_3_1"}, {"contentId":"_4_1"}]
	 * @param menuItemOrder
	 *            the order of menu items for preview popup menu context menu contributions
	 * @param primaryMenuForCard
	 *            whether this menu is a primary menu selected by user for a list item
	 * @param inlineMenuItemOrder
	 *            comma delimited list of what menu items are to be rendered inline, in the order they should appear inline. To disable displaying any of the items inline, use empty string
	 */
	public ListContextMenuRenderer(List<ContextMenuItem> menuItems, String menuLinkTitle, String menuGeneratorURL, String navItem, String contextParameters, String menuItemOrder, boolean primaryMenuForCard, String inlineMenuItemOrder)
	{
		// Same as the other constructor: the list variant forces the same false flag and forwards
		// the remaining ajax-menu arguments.
		super(menuItems, menuLinkTitle, menuGeneratorURL, navItem, contextParameters, menuItemOrder, false, primaryMenuForCard, inlineMenuItemOrder);
	}

	public static void checkIsListContextMenuRenderer(ContextMenuRenderer contextMenuRenderer) throws JspException
	{
		// A null renderer passes the check, so only a present renderer of another
		// ContextMenuRenderer type is rejected.
		if (contextMenuRenderer != null && !(contextMenuRenderer instanceof ListContextMenuRenderer))
		{
			throw new JspException(
					"Use only listContextMenu/attrListContextMenu tags to render context menus inside a listElement/attrList, not other context menu tags.");
		}

	}
}

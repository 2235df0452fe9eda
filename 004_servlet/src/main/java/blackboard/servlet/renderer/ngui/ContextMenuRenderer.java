package blackboard.servlet.renderer.ngui;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This renderer generates a table row popup context menu.
 * 
 */
public class ContextMenuRenderer extends BaseRenderer {
    protected List<ContextMenuItem> _menuItems = null;
    private String _menuGeneratorURL = null;
    private String _navItem = null;
    private String _contextParameters = null;
    private final String _menuLinkTitle;
    // isDynamic is true if render menu content by generator, otherwise render static menu content
    private final boolean _isDynamic;
    private final String _menuItemOrder;
    private final String _inlineMenuItemOrder;
    private String _beforeShowFunc = null;
    private boolean _forceMenuRefresh = false;
    private boolean _primaryMenuForCard = false;

    /**
     * Construct a static context menu object
     * 
     * @param menuItems - List of context menu items
     * @param menuLinkTitle - context menu name
     * @param menuItemOrder - comma delimited string defining item order
     * @param forceMenuRefresh - if true and the menu div is present in the dom, force its hidden status to be
     *                           refreshed for the caches version of the page or overlay to be redrawn
     */
    protected ContextMenuRenderer(List<ContextMenuItem> menuItems, String menuLinkTitle, String menuItemOrder, boolean forceMenuRefresh)
    {
        this(menuItems, menuLinkTitle, menuItemOrder, forceMenuRefresh, false, null);
    }

    /**
     * Static menu: generator URL, nav item and context parameters stay null and are not passed to
     * the template.
     */
    protected ContextMenuRenderer(List<ContextMenuItem> menuItems, String menuLinkTitle, String menuItemOrder, 
        boolean forceMenuRefresh, boolean primaryMenuForCard, String inlineMenuItemOrder)
    {
        _isDynamic = false;
        _menuItems = menuItems;
        _menuLinkTitle = menuLinkTitle;
        _menuItemOrder = menuItemOrder;
        _forceMenuRefresh = forceMenuRefresh;
        _inlineMenuItemOrder = inlineMenuItemOrder;
        _primaryMenuForCard = primaryMenuForCard;
    }
    
    /**
     * Construct a dynamic context menu object
     * 
     * @param menuItems - List of context menu items
     * @param menuLinkTitle - context menu name
     * @param menuGeneratorURL
     * @param navItem - dynamic content navigation item
     * @param contextParameters - parameters to navItem
     * @param menuItemOrder - comma delimited string defining item order
     * @param forceMenuRefresh - if true and the menu div is present in the dom, force its hidden status to be
     *                           refreshed for the caches version of the page or overlay to be redrawn
     */
    protected ContextMenuRenderer(List<ContextMenuItem> menuItems, String menuLinkTitle, String menuGeneratorURL, String navItem, String contextParameters,
                                     String menuItemOrder, boolean forceMenuRefresh)
    {
        this(menuItems, menuLinkTitle, menuGeneratorURL, navItem, contextParameters, menuItemOrder, forceMenuRefresh, false, null);
    }

    /**
     * Dynamic menu: the template receives the generator URL, nav item and context parameters.
     */
    protected ContextMenuRenderer(List<ContextMenuItem> menuItems, String menuLinkTitle, String menuGeneratorURL, String navItem, String contextParameters,
            String menuItemOrder, boolean forceMenuRefresh, boolean primaryMenuForCard, String inlineMenuItemOrder)
    {
        _isDynamic = true;
        _menuItems = menuItems;
        _menuLinkTitle = menuLinkTitle;
        _menuGeneratorURL = menuGeneratorURL;
        _navItem = navItem;
        _contextParameters = contextParameters;
        _menuItemOrder = menuItemOrder;
        _forceMenuRefresh = forceMenuRefresh;
        _inlineMenuItemOrder = inlineMenuItemOrder;
        _primaryMenuForCard = primaryMenuForCard;
    }

    /**
     * render menu html content as specified in the template
     */
    public void render(Writer w)
    {
        RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/contextMenu.vm");
        template.setParameter("isDynamic", _isDynamic);
        template.setParameter("forceMenuRefresh", _forceMenuRefresh);
        if (_isDynamic)
        {
            template.setParameter("menuGeneratorURL", _menuGeneratorURL);
            template.setParameter("navItem", _navItem);
            template.setParameter("contextParameters", _contextParameters);
        }
        // Title and before-show function reach the template only when non-empty, so the template
        // sees them as unset otherwise.
        if (StringUtil.notEmpty(_menuLinkTitle))
        {
            template.setParameter("menuLinkTitle", _menuLinkTitle);
        }
        if (StringUtil.notEmpty(_beforeShowFunc))
        {
            template.setParameter("beforeShowFunc", _beforeShowFunc);
        }
        // A fresh id per render keeps the menu div, its item ids and the onload snippets of
        // several menus on one page apart.
        String uniqueId = UuidFactory.createUuid();
        template.setParameter("uniqueId", uniqueId);
        // Item ids are suffixed in place, so the caller's ContextMenuItem objects are changed and
        // a second render of the same list appends a second suffix.
        if (_menuItems != null && !_menuItems.isEmpty())
        {
            StringBuilder overwriteNavItems = new StringBuilder();
            for (ContextMenuItem item : _menuItems)
            {
                if (StringUtil.notEmpty(item.getId()))
                {
                    item.setId(getUniqueContextMenuIdStr(item.getId(), uniqueId));
                }
                if (StringUtil.notEmpty(item.getOverwriteNavItem()))
                {
                    overwriteNavItems.append(item.getOverwriteNavItem());
                    overwriteNavItems.append(",");
                }
            }
            // The inline order is applied only when there are items; the inline list follows the
            // order of ids in this string.
            if (StringUtil.notEmpty(_inlineMenuItemOrder))
            {
                List<ContextMenuItem> inlineMenuItems = new ArrayList<ContextMenuItem>();
                // split inline menu string by comma
                for (String inlineItemId : _inlineMenuItemOrder.split(","))
                {
                    // Inline ids get the same suffix the item ids received above, so the equality
                    // test below compares like with like; an id that matches no item is ignored.
                    inlineItemId = getUniqueContextMenuIdStr(inlineItemId, uniqueId);
                    Iterator<ContextMenuItem> it = _menuItems.iterator();
                    while (it.hasNext())
                    {
                        ContextMenuItem item = it.next();
                        if (inlineItemId.equals(item.getId()))
                        {
                            // Matching items are moved, not copied: after this loop _menuItems
                            // holds only the items left for the popup, in their original order.
                            it.remove();
                            inlineMenuItems.add(item);
                        }
                    }
                }
                if (inlineMenuItems.size() > 0)
                {
                    template.setParameter("inlineMenuItems", inlineMenuItems );
                }
            }
            template.setParameter("menuItems", _menuItems);
            template.setParameter("overwriteNavItems", overwriteNavItems.toString());
        }
        if (StringUtil.notEmpty(_menuItemOrder))
        {
            StringBuilder newOrderStr = new StringBuilder();
            // Each entry is suffixed to match the rewritten item ids, and the string always ends
            // with a trailing comma; "*separator*" entries pass through unchanged.
            for (String s : _menuItemOrder.split(","))
            {
                newOrderStr.append(getUniqueContextMenuIdStr(s, uniqueId));
                newOrderStr.append(",");
            }
            template.setParameter("menuOrderString", newOrderStr.toString());
        }
        JspResourceIncludeUtil resourceUtil = JspResourceIncludeUtil.getThreadInstance();
        if(resourceUtil.isEnabled()) 
        {
            // The snippets are registered only when the thread's resource util is enabled;
            // otherwise the page gets no onload hide call for this menu.
            resourceUtil.addOnLoadJsSnippet("page.ContextMenu.hideMenuDiv('" + uniqueId + (_primaryMenuForCard ? "', true" : "'") +");");
            resourceUtil.addOnRemoveObjectJsSnippet("page.ContextMenu.hiddenDivs.unset('" + uniqueId + "');");
        }
        template.evaluate(w);
    }

    /**
     * Trims the id and appends "_" plus the unique string, e.g. " edit " with "abc" becomes
     * "edit_abc". The "*separator*" marker is returned trimmed and without a suffix, so it is
     * matched as a literal in every menu.
     */
    private String getUniqueContextMenuIdStr(String id, String uniqueStr)
    {
        String idStr = id.trim();
        if (!StringUtil.isEqual("*separator*", idStr))
        {
            return id.trim() + "_" + uniqueStr;
        }
        return idStr;
    }
    
    public String getMenuItemOrder()
    {
        return _menuItemOrder;
    }
    
    public void setBeforeShowFunc(final String beforeShowFunc)
    {
        _beforeShowFunc = beforeShowFunc;
    }
}

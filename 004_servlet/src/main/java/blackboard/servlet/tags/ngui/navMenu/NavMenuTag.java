package blackboard.servlet.tags.ngui.navMenu;

import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.renderer.ngui.container.BaseListContainerRendererDelegate;
import blackboard.servlet.renderer.ngui.navmenu.NavMenuItemRenderer;
import blackboard.servlet.renderer.ngui.navmenu.NavMenuItemRendererDelegate;
import blackboard.servlet.renderer.ngui.navmenu.NavMenuRenderer;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Implementation for the NavMenuTag.
 * 
 * Children of this tag will all be {@link NavMenuItemTag}
 *  
 */
public class NavMenuTag extends BaseListContainerTag implements BaseListContainerRendererDelegate,
    NavMenuItemRendererDelegate
{
  /**
   * Children of this tag register their renderers here while the body runs. The list is filled in
   * body order and rendered at doEndTag.
   */
  private List<NavMenuItemRenderer> _itemRendererList;

  private String _listClass;

  private String _label;

  private String _menuCssClass;

  private boolean _showBottomListActionBar = true;

  /**
   * Handles the start of the tag
   * 
   * @throws JspException
   * @return int
   */
  public int doStartTag() throws JspException
  {
    super.doStartTag();

    // A new list is made for each use so items never carry over from an earlier run. It must exist
    // before the body adds items.
    _itemRendererList = new ArrayList<NavMenuItemRenderer>();

    return EVAL_BODY_BUFFERED;
  }

  /**
   * Handles the end of the tag
   * 
   * @throws JspException
   * @return int
   */
  public int doEndTag() throws JspException
  {
    try
    {
      addJsFile("/javascript/ngui/inventoryList.js");

      List<String> itemsHtml = null;
      Map<String, String> itemIdToNameMap = null;
      List<String> orderedIdList = null;

      // With no items, the HTML list, the name map and the ordered ids all stay null rather than
      // empty.
      if (!_itemRendererList.isEmpty())
      {
        itemsHtml = new ArrayList<String>();
        itemIdToNameMap = new HashMap<String, String>();
        orderedIdList = new ArrayList<String>();

        for (NavMenuItemRenderer itemRenderer : _itemRendererList)
        {
          itemsHtml.add(itemRenderer.render());

          // Ids are map keys, so a duplicate id keeps only the last title. orderedIdList still
          // records every occurrence in order.
          itemIdToNameMap.put(itemRenderer.getId(), itemRenderer.getTitle());

          orderedIdList.add(itemRenderer.getId());
        }
      }

      // The body content is read before super.doEndTag(), keeping this step ahead of whatever the
      // base class does there.
      String bodyHtml = null;
      BodyContent body = getBodyContent();
      if (body != null)
        bodyHtml = getBodyContent().getString();

      // Called after the items are rendered and before the renderer reads the base class's action
      // bar and header fields.
      super.doEndTag();

      NavMenuRenderer renderer =
          new NavMenuRenderer(itemsHtml, _listId, itemIdToNameMap, _label, _menuCssClass, bodyHtml,
                              _showBottomListActionBar, _listActionBarTopHtml,
                              _listActionBarBottomHtml, _listOptionHeaderTopHtml,
                              _listOptionHeaderBotHtml);

      renderer.setOrderedIdList(orderedIdList);

      renderer.render(pageContext.getOut());

    }
    catch (Exception e)
    {
      throw new JspException(e);
    }

    // Not reached on an exception. _showBottomListActionBar is not reset here and keeps its last
    // set value.
    reset();

    return EVAL_PAGE;
  }

  /**
   * Reset the tag for another run
   *  
   */
  protected void reset()
  {
    super.reset();
    _itemRendererList = null;
    _listClass = null;
    _label = null;
    _menuCssClass = null;
  }

  /**
   * Getter for listClass
   * 
   * @return String
   */
  public String getListClass()
  {
    return _listClass;
  }

  /**
   * Setter for listClass
   * 
   * @param className
   */
  public void setListClass(String className)
  {
    _listClass = className;
  }

  /**
   * Getter for id
   * 
   * @return String
   */
  public String getId()
  {
    return getListId();
  }

  /**
   * Setter for id
   * 
   * @param id
   */
  public void setId(String id)
  {
    setListId(id);
  }

  /**
   * Getter for label
   * 
   * @return String
   */
  public String getLabel()
  {
    return _label;
  }

  /**
   * Setter for label
   * 
   * @param label
   */
  public void setLabel(String label)
  {
    _label = label;
  }

  /**
   * This menu uses no list helper.
   * 
   * @see blackboard.servlet.renderer.ngui.container.BaseListContainerRendererDelegate#getListHelper()
   */
  public BaseListHelper getListHelper()
  {
    return null;
  }

  /**
   * @return the menuCssClass
   */
  public String getMenuCssClass()
  {
    return _menuCssClass;
  }

  /**
   * @param menuCssClass the menuCssClass to set
   */
  public void setMenuCssClass(String menuCssClass)
  {
    _menuCssClass = menuCssClass;
  }

  /**
   * @return the showBottomListActionBar
   */
  public boolean isShowBottomListActionBar()
  {
    return _showBottomListActionBar;
  }

  /**
   * @param showBottomListActionBar the showBottomListActionBar to set
   */
  public void setShowBottomListActionBar(boolean showBottomListActionBar)
  {
    _showBottomListActionBar = showBottomListActionBar;
  }

  /*
   * @see
   * blackboard.servlet.renderer.ngui.navmenu.NavMenuItemRendererDelegate#addNavMenuItemRenderer(
   * blackboard.servlet.renderer.ngui.navmenu.NavMenuItemRenderer)
   */
  public void addNavMenuItemRenderer(NavMenuItemRenderer renderer)
  {
    // Throws NullPointerException if called outside doStartTag/doEndTag, when the list is null.
    _itemRendererList.add(renderer);
  }
}

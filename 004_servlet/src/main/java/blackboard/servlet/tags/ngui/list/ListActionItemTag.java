package blackboard.servlet.tags.ngui.list;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.renderer.ngui.list.ListActionItemRenderer;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Renders a List Action Item element of the current List element.
 * 
 * 
 */
public class ListActionItemTag extends SimpleTagSupport
{
  /**
   * Default minimum number of List Elements that need to be selected.
   */
  public static final int DEFAULT_MIN_SELECTED = 1;

  /**
   * List Action Item title.
   */
  private String _title;

  /**
   * List Action Item url.
   */
  private String _url;

  /**
   * onClick event handler
   */
  private String _onClick;

  /**
   * List Action Item id. Can be specified allowing its styling via CSS.
   */
  private String _id;

  /**
   * Minimum number of List Elements that need to be selected in order for this List Action Item to be enabled.
   */
  private int _minSelected = DEFAULT_MIN_SELECTED;

  /**
   * Context Menu Item id associated with this List Action Item.
   */
  private String _contextMenuItemId = "";

  /**
   * Allows body content for ListActionItem. Stored before rendering.
   */
  private String _bodyHtml;

  /**
   * CSS class of the List Action Item.
   */
  private String _cssClass;

  /**
   * Whether the title is only displayed.
   */
  private boolean _titleIsDisplayOnly = false;

  /**
   * A custom on load JavaScript snippet
   */
  private String _onRefreshJsSnippet;

  /**
   * In case of custom body content, allow replacing the location attribute on the root element
   */
  private boolean _replaceLocationInBody = false;

  /**
   * If the list action item is defined within an parent list action menu tag, then add this action item to the parent
   * list action menu and let it render the link otherwise render itself and add it's renderer to the parent list
   * actionbar
   */
  @Override
  public void doTag() throws JspException, IOException
  {
    // A menu ancestor takes precedence: inside a menu the item joins that menu even when a bar
    // also encloses it.
    ListActionMenuTag menuParent = (ListActionMenuTag) findAncestorWithClass(this, ListActionMenuTag.class);

    ListActionBarTag parent = null;

    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // The snippet is registered whether the item ends up in a menu or directly in the bar.
    if (resourceIncludeUtil.isEnabled() && StringUtil.notEmpty(_onRefreshJsSnippet))
    {
      resourceIncludeUtil.addOnLoadJsSnippet(_onRefreshJsSnippet);
    }

    if (null != menuParent)
    {
      // Menu items are built without body HTML or the replace-location flag, so a body inside a
      // menu is never evaluated.
      ListActionItem item = new ListActionItem(_id, _title, _url, _onClick, _minSelected, _contextMenuItemId, null,
          _cssClass, _titleIsDisplayOnly);
      // add the list menu item to the menu
      menuParent.addListMenuItem(item);
    }
    else
    {
      parent = (ListActionBarTag) findAncestorWithClass(this, ListActionBarTag.class);
      if (null == parent)
      {
        throw new IllegalArgumentException(
            "ListActionItemTag must be in a ListActionMenuTag or a ListActionBarTag");
      }

      // If there is a body then we need to grab it prior to rendering.
      JspFragment body = getJspBody();
      if (null != body)
      {
        StringWriter sw = new StringWriter();
        body.invoke(sw);
        _bodyHtml = sw.toString();
      }

      // Create the ListActionItem instance.
      ListActionItem item = new ListActionItem(_id, _title, _url, _onClick, _minSelected, _contextMenuItemId,
          _bodyHtml, _cssClass, _titleIsDisplayOnly, _replaceLocationInBody);

      // Set the listActionItem instance into our Renderer.
      parent.addListActionItemOrMenuRenderer(new ListActionItemRenderer(item, parent.getListId()));
    }
    // Runs only when no exception was thrown; an error leaves the attributes set.
    reset();
  }

  /**
   * Reset attributes
   */
  private void reset()
  {
    _title = null;
    _url = null;
    _onClick = null;
    _id = null;
    // Restored to the defaults and not to null, matching the field initialisers, so a reused
    // instance behaves like a new one.
    _minSelected = DEFAULT_MIN_SELECTED;
    _contextMenuItemId = "";
    _bodyHtml = null;
    _cssClass = null;
    _titleIsDisplayOnly = false;
    _onRefreshJsSnippet = null;
    _replaceLocationInBody = false;
  }

  /**
   * Sets the title attribute
   * 
   * @param title
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * Sets the click event handler attribute
   * 
   * @param click
   */
  public void setOnClick(String click)
  {
    _onClick = click;
  }

  /**
   * Sets the url attribute
   * 
   * @param url
   */

  public void setUrl(String url)
  {
    _url = url;
  }

  /**
   * Sets the minimum selected attribute
   * 
   * @param minSelected
   */
  public void setMinSelected(int minSelected)
  {
    _minSelected = minSelected;
  }

  /**
   * Get method for JavaBean conventions
   * 
   * @return
   */
  public String getId()
  {
    return _id;
  }

  /**
   * Sets the id attribute. Empty values are ignored.
   * 
   * @param id
   */
  public void setId(String id)
  {
    // Null or empty ids keep the previous value, which is null after reset().
    if (StringUtil.isEmpty(id))
    {
      return;
    }
    _id = id;
  }

  /**
   * Sets the contextMenuItemId attribute. For use with multiple selection lists to allow items in this ListActionItem
   * to be added to the Inventory List's context menu during selection.
   * 
   * @param contextMenuItemId
   */
  public void setContextMenuItemId(String contextMenuItemId)
  {
    _contextMenuItemId = contextMenuItemId;
  }

  /**
   * Sets the cssClass attribute
   * 
   * @param cssClass
   */
  public void setCssClass(String cssClass)
  {
    _cssClass = cssClass;
  }

  /**
   * @return the titleIsDisplayOnly
   */
  public boolean isTitleIsDisplayOnly()
  {
    return _titleIsDisplayOnly;
  }

  /**
   * @param titleIsDisplayOnly
   *          the titleIsDisplayOnly to set
   */
  public void setTitleIsDisplayOnly(boolean titleIsDisplayOnly)
  {
    _titleIsDisplayOnly = titleIsDisplayOnly;
  }

  /**
   * A custom on load JavaScript snippet
   * @param snippet
   */
  public void setOnRefreshJsSnippet(String snippet)
  {
    _onRefreshJsSnippet = snippet;
  }

  /**
   * @return the replaceLocationInBody
   */
  public boolean isReplaceLocationInBody()
  {
    return _replaceLocationInBody;
  }

  /**
   * @param replaceLocationInBody
   *          the replaceLocationInBody to set
   */
  public void setReplaceLocationInBody(boolean replaceLocationInBody)
  {
    _replaceLocationInBody = replaceLocationInBody;
  }
}

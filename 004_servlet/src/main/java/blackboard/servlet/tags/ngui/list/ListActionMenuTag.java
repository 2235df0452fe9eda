package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.list.ListActionBarComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListActionMenuRenderer;
import blackboard.util.StringUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Renders one or more list action menu link elements. If this tag is dropped within bbng:listActionBar the lists action
 * items will be wrapped in a menu link. The menu link title is retrieved from the title attribute of this tag.
 * 
 */
public class ListActionMenuTag extends SimpleTagSupport
{
  /**
   * This menu link title
   */
  private String _title;

  /**
   * This menu link collection of list action menu items.
   */
  private List<ListActionItem> _items;

  /**
   * Local cache of bbng:list unique id
   */
  private String _listId;

  /**
   * Renders the listActionItem's wrapped in a menu
   */
  @Override
  public void doTag() throws JspException
  {
    // The title is checked before the body runs, so without a title nested items are never
    // evaluated.
    if (StringUtil.isEmpty(_title))
    {
      throw new JspException("List action menu title is required.");
    }

    // the body is evaluated so that nested items register themselves in _items;
    // its output is discarded
    try
    {
      StringWriter body = new StringWriter();
      JspFragment bodyFragment = getJspBody();
      if (bodyFragment != null)
      {
        // Nested ListActionItemTags add themselves to _items through addListMenuItem while this
        // runs.
        bodyFragment.invoke(body);
      }
    }
    catch (Exception e)
    {
      throw new JspException(e);
    }

    // Two lookups are needed: the delegate receives the menu renderer and the ListActionBarTag
    // ancestor provides the list id.
    ListActionBarComponentRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this,
        ListActionBarComponentRendererDelegate.class, false);
    if (null == delegate)
    {
      throw new IllegalArgumentException("ListActionMenuTag must be in a ListActionBarTag");
    }

    ListActionBarTag parent = (ListActionBarTag) findAncestorWithClass(this, ListActionBarTag.class);
    if (null == parent)
    {
      throw new IllegalArgumentException("ListActionMenuTag must be in a ListActionBarTag");
    }

    _listId = parent.getListId();

    // If no items we don't render anything
    if (null != _items && !_items.isEmpty())
    {
      delegate.addListActionItemOrMenuRenderer(new ListActionMenuRenderer(_title, _items, _listId));
    }

    reset();
  }

  /**
   * Add a ListItem to the collection of sub menu items.
   * 
   * @param item
   *          The ListActionItem to add to the collection of menu items
   */
  public void addListMenuItem(ListActionItem item)
  {
    if (null == _items)
    {
      // Created lazily; items from the body are appended to any list already set through setItems.
      _items = new ArrayList<ListActionItem>();
    }
    _items.add(item);
  }

  /**
   * Set the menu title attribute
   * 
   * @param title
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * For use as an EL expression, set the collection of List Items
   * 
   * @param items
   *          The list of ListActionItem items to render inside the menu.
   */
  public void setItems(List<ListActionItem> items)
  {
    // This list is used as given, so nested items added later go into the caller's list.
    _items = items;
  }

  /**
   * Reset property values after tag use is complete.
   */
  private void reset()
  {
    _title = null;
    _items = null;
  }

  /**
   * Get local cache of bbng:list unique id
   * 
   * @return
   */
  public String getListId()
  {
    return _listId;
  }
}

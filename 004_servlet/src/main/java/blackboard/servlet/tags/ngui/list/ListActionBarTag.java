package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.container.BaseListContainerRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListActionBarComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListActionBarRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionItemRenderer;
import blackboard.servlet.renderer.ngui.list.ListActionMenuRenderer;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Renders one or more list action items. The list action tag is the parent container of the listActionItem element. If a
 * listActionMenu tag is present within this tag, the renderer is wrapped in a dropdown menu link.
 * 
 * 
 */
public class ListActionBarTag extends BodyTagSupport implements ListActionBarComponentRendererDelegate
{
  /**
   * Indicates the list action item(s) should float to the top of the list
   */
  public static final String LOCATION_TOP = "_top";

  /**
   * Indicates the list action item(s) should float to the bottom of the list
   */
  public static final String LOCATION_BOTTOM = "_bottom";

  /**
   * Local cache of bbng:list unique id
   */
  private String _listId;

  /**
   * A collection of ListActionItemRenderers or ListActionMenuRenderers
   */
  private List<BaseRenderer> _listActionItemOrMenuRenderers;

  /**
   * Get the list id from the list container ancestor, or a default id if there is none
   * @return
   */
  @Override
  public int doStartTag()
  {
    // Nested action items read this id through getListId(), so it must be set before the body is
    // evaluated.
    BaseListContainerTag parent = (BaseListContainerTag) findAncestorWithClass(this, BaseListContainerTag.class);
    if (parent != null)
    {
      _listId = parent.getListId();
    }
    else
    {
      // Fallback id used when no list container encloses this bar.
      _listId = "listContainer";
    }

    // Buffering the body lets nested item and menu tags register their renderers here before
    // doEndTag builds the bar.
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Sets the listActionItemRenderers and listActionMenuRenderers in the list tag
   */
  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      // look up the provider from the parent list
      BaseListContainerRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this,
          BaseListContainerRendererDelegate.class, false);
      if (null == delegate)
      {
        throw new IllegalArgumentException("ListActionBarTag must be in an Inventory List page");
      }

      // Only the first list action bar with renderers is set on the list; later ones are ignored.
      if (null != _listActionItemOrMenuRenderers && !_listActionItemOrMenuRenderers.isEmpty()
          && !delegate.isListActionBarRendererSet())
      {
        ListActionBarRenderer renderer = new ListActionBarRenderer(_listActionItemOrMenuRenderers);
        delegate.setListActionBarRenderer(renderer);
      }

      // Clears collected renderers so a reused tag instance starts empty; _listId is not cleared
      // because doStartTag always overwrites it.
      reset();

    }
    catch (Exception e)
    {
      throw new JspException(e);
    }
    return EVAL_PAGE;
  }

  /**
   * Add an renderer to the collection of renderers which will render either ListActionItem or ListActionMenu. Throws an
   * exception if neither is passed in.
   * 
   * @param renderer
   *          A renderer of type ListActionItemRenderer or ListActionMenuRenderer which will be rendered in the parent
   *          ListActionMenuRenderer if present else directly within the ListActionBarRenderer
   */
  @Override
  public void addListActionItemOrMenuRenderer(BaseRenderer renderer) throws IllegalArgumentException
  {
    // Only these two renderer types are accepted; anything else fails right away instead of at
    // render time.
    if (!(renderer instanceof ListActionItemRenderer) && !(renderer instanceof ListActionMenuRenderer))
    {
      throw new IllegalArgumentException(
          "Renderers registered to the list action bar must be of type ListActionItemRenderer or ListActionMenuRenderer.");
    }

    if (null == _listActionItemOrMenuRenderers)
    {
      _listActionItemOrMenuRenderers = new ArrayList<BaseRenderer>();
    }

    _listActionItemOrMenuRenderers.add(renderer);
  }

  private void reset()
  {
    _listActionItemOrMenuRenderers = null;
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

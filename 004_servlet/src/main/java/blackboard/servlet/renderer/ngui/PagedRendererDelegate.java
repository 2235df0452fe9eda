package blackboard.servlet.renderer.ngui;

import blackboard.servlet.helper.PagedListHelper;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;

/**
 * Implemented by paged list tags to take the renderer of their list options (paging controls) and
 * to tell it about the list.
 */
public interface PagedRendererDelegate
{
  /**
   * @return true once a list options renderer was set on the list
   */
  public boolean isListOptionsRendererSet();

  /**
   * Called by the list options tag nested in the paged list to hand over its renderer.
   */
  public void setListOptionsRenderer(ListOptionsRenderer renderer);

  /**
   * Shared paging state. If it changes the results per page, getListUrl reflects that only after
   * recalculateListUrl.
   */
  public PagedListHelper getPagedListHelper();

  public String getListId();

  /**
   * @return true when the list shows at most a maximum number of items
   */
  public boolean isLimitMaxNumOfItems();

  /**
   * @return the URL the list is loaded from
   */
  public String getListUrl();

  /**
   * Rebuilds the list url after the paging helper changed the results per page.
   */
  public void recalculateListUrl();
}

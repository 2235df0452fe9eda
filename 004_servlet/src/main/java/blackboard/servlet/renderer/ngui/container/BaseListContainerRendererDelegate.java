package blackboard.servlet.renderer.ngui.container;

import blackboard.servlet.renderer.ngui.list.ListActionBarRenderer;
import blackboard.servlet.renderer.ngui.list.ListOptionElementHeaderRenderer;

/**
 * Implemented by list container tags (inventory lists, content lists, canvases) to take the
 * renderers of the tags nested in them.
 */
public interface BaseListContainerRendererDelegate
{
  /**
   * @return true once an action bar renderer was set on the list
   */
  public boolean isListActionBarRendererSet();

  /**
   * Called by the action bar tag nested in the list to hand over its renderer.
   */
  public void setListActionBarRenderer(ListActionBarRenderer renderer);

  public ListActionBarRenderer getListActionBarRenderer();

  /**
   * Called by the option element header tag nested in the list.
   */
  public void setListOptionElementHeaderRenderer(ListOptionElementHeaderRenderer renderer);

  /**
   * Adds the rendered option element (check box or radio button) of the current row.
   *
   * @param id the option element's id
   * @param html its rendered markup
   */
  public void addListOptionElementRenderer(String id, String html);
}

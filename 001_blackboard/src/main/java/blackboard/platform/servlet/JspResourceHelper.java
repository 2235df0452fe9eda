package blackboard.platform.servlet;

import blackboard.platform.intl.BbResourceBundle;

/**
 * Shared groups of JavaScript resources for JSP tags.
 */
public class JspResourceHelper
{
  /** Messages the drag-and-drop reordering script shows (keys of the ngui tags bundle). */
  private static final String[] DRAG_DROP_KEYS = { "dragdrop.instructions", "dragdrop.item.moved",
      "dragdrop.item.grabbed", "dragdrop.item.dropped", "dragdrop.cancelled" };

  /**
   * Registers each drag-and-drop message with the page's script bundle. The bundle passed in is
   * expected to be the one that holds these keys.
   */
  public static void addDragDropMessages(JspResourceIncludeUtil resourceIncludeUtil, BbResourceBundle bundle)
  {
    for (String key : DRAG_DROP_KEYS)
    {
      resourceIncludeUtil.addJsBundleMessage(bundle, key);
    }
  }
}

package blackboard.servlet.renderer.ngui.hierarchylist;

/**
 * Receives item renderers that a hierarchy list item builds up.
 */
public interface HierarchyListItemRendererDelegate
{
  /**
   * Add a list item renderer to the delegate object.
   */
  public void addHierarchyListItemRenderer(HierarchyListItemRenderer renderer);
}

package blackboard.servlet.renderer.ngui.hierarchylist;

/**
 * Receives list renderers that a hierarchy list builds up.
 */
public interface HierarchyListRendererDelegate
{
  /**
   * Add a list renderer to the delegate object.
   */
  public void addHierarchyListRenderer(HierarchyListRenderer renderer);
}

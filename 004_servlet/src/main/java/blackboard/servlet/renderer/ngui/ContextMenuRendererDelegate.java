package blackboard.servlet.renderer.ngui;

/**
 * Implemented by tags that take the context menu renderer of a context menu tag nested in them.
 */
public interface ContextMenuRendererDelegate
{
  /**
   * Called by the context menu tag nested in this tag to hand over its renderer.
   */
  public void setContextMenuRenderer(ContextMenuRenderer contextMenuRenderer);
}

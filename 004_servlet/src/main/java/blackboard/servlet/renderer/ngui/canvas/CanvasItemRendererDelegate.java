package blackboard.servlet.renderer.ngui.canvas;

/**
 * Base interface that needs to be implemented by all parent (hierarchy link top level item) canvasItem drawers.
 * 
 * 
 */
public interface CanvasItemRendererDelegate {

	/**
	 * Receives a child item renderer for a top level hierarchy item.
	 */
	public void addCanvasItemRenderer(CanvasItemRenderer canvasItemRenderer);
}

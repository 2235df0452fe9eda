package blackboard.servlet.renderer.ngui.canvas;

/**
 * Base interface that needs to be implemented by all grand parent CanvasItemDrawers that may have child lists of canvasItems.
 * An attached item is the only acceptable type of CanvasItem that can be added.
 * 
 * 
 */
public interface CanvasRendererDelegate {

	/**
	 * Receives a child list renderer for an item that can hold sub lists.
	 */
	public void addCanvasRenderer(CanvasRenderer canvasRenderer);
}

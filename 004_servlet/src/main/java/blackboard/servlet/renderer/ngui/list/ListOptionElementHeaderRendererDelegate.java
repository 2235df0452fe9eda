/*
 * Declares a hook for registering a filter selection renderer with an option header.
 */
package blackboard.servlet.renderer.ngui.list;

public interface ListOptionElementHeaderRendererDelegate
{

	public void addListFilterBySelectionTypeRenderer(ListFilterSelectionTypeRenderer rendererToRegister);
}

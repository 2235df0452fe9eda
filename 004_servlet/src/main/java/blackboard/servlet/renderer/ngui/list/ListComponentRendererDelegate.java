package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.renderer.ngui.container.BaseListContainerRendererDelegate;

/**
 * Components inside a list should info on the list itself, eg. their parent
 * 
 * 
 */
public interface ListComponentRendererDelegate extends BaseListContainerRendererDelegate
{
	/**
	 * @return true if the current row displays a checkbox or a radio button
	 */
	boolean currentRowShowsCheckboxOrRadio();

	/**
	 * @return true if interactivity is to be disabled on this list
	 */
	boolean isDisableInteractivity();
}

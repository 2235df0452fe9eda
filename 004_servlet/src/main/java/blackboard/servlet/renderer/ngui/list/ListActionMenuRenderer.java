/*
 * Renders a titled menu of action items through the listActionMenu template, handing over the
 * whole item list together with the location and list id. containsBulkActions reports whether any
 * item is a bulk action.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * A menu of actions within a list
 *
 */
public class ListActionMenuRenderer extends BaseRenderer
{

	private final String _title;
	private final List<ListActionItem> _items;
	private String _location;
	private final String _listId;

	public ListActionMenuRenderer(String title, List<ListActionItem> items, String listId)
	{
		_title = title;
		_items = items;
		_listId = listId;
	}

	public boolean containsBulkActions()
	{
		boolean containsBulkActions = false;
		// Stops at the first item whose title is not display-only; an empty list gives false.
		for (ListActionItem item : _items)
		{
			if (!item.isTitleIsDisplayOnly())
			{
				containsBulkActions = true;
				break;
			}
		}
		return containsBulkActions;
	}

	@Override
	public void render(Writer w)
	{
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/list/listActionMenu.vm");

		template.setParameter("title", _title);
		template.setParameter("items", _items);
		// Comes from setLocation, which ListActionBarRenderer calls before each render.
		template.setParameter("location", _location);
		template.setParameter("listId", _listId);
		template.evaluate(w);
	}

	/**
	 * @return the items
	 */
	public List<ListActionItem> getItems()
	{
		return _items;
	}

	public void setLocation(String location)
	{
		_location = location;
	}

}

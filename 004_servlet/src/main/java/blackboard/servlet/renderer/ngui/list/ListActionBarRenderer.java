/*
 * Renders a list's action bar by writing its child renderers in order, either above or below the
 * list. renderTop and renderBottom pass a location tag to renderInternal. renderInternal stamps
 * that tag on each action item or menu child, renders the child, and records whether any child
 * offers a bulk action. That flag is shared state read by containsBulkActions, so it reflects only
 * the most recent render. getListActionItems flattens the children into one item list.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.renderer.BaseRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * An action bar on a list that contains individual action items and/or menus
 *
 */
public class ListActionBarRenderer extends BaseRenderer
{
	/*
	 * Does this action bar contain at least one BulkActionItem?
	 */
	private boolean containsBulkActions = false;
	/**
	 * Children may be any BaseRenderer; only action item and menu renderers get a location and a
	 * bulk-action check, and all others are rendered as they are.
	 */
	private final List<BaseRenderer> _listItemOrMenuRenderers;

	public ListActionBarRenderer(List<BaseRenderer> listItemOrMenuRenderers)
	{
		_listItemOrMenuRenderers = listItemOrMenuRenderers;
	}

	@Override
	public void render(Writer w)
	{
		// Plain render is refused because children need a location, which only the top and bottom
		// entry points supply.
		throw new IllegalArgumentException("Use renderTop or renderBottom");
	}

	public void renderTop(Writer w) throws IOException
	{
		renderInternal(w, "_top");
	}

	public String renderTop() throws IOException
	{
		StringWriter sw = new StringWriter(4096);
		renderTop(sw);
		return sw.toString();
	}

	public void renderBottom(Writer w) throws IOException
	{
		renderInternal(w, "_bottom");
	}

	public String renderBottom() throws IOException
	{
		StringWriter sw = new StringWriter(4096);
		renderBottom(sw);
		return sw.toString();
	}

	private void renderInternal(Writer w, String location) throws IOException
	{
		// set a flag to identify if this action bar contains bulk action items
		containsBulkActions = false;
		for (BaseRenderer renderer : _listItemOrMenuRenderers)
		{
			if (renderer instanceof ListActionItemRenderer)
			{
				ListActionItemRenderer actionItemRenderer = (ListActionItemRenderer) renderer;
				actionItemRenderer.setLocation(location);
				if (actionItemRenderer.containsBulkActions())
				{
					containsBulkActions = true;
				}
			}
			else if (renderer instanceof ListActionMenuRenderer)
			{
				ListActionMenuRenderer listActionMenuRenderer = (ListActionMenuRenderer) renderer;
				listActionMenuRenderer.setLocation(location);
				if (listActionMenuRenderer.containsBulkActions())
				{
					containsBulkActions = true;
				}
			}
			// The child is rendered after its location is set, so it sees this pass's "_top" or
			// "_bottom" tag.
			renderer.render(w);
		}
	}
	
	public boolean containsBulkActions()
	{
		return containsBulkActions;
	}

	/**
	 * @return the listItemOrMenuRenderers
	 */
	public List<BaseRenderer> getListItemOrMenuRenderers()
	{
		return _listItemOrMenuRenderers;
	}

	/**
	 * Menus add all their items in order at their place in the bar, and a null child list yields
	 * an empty list.
	 */
	public List<ListActionItem> getListActionItems()
	{
		List<ListActionItem> items = new ArrayList<ListActionItem>();

		if (null != _listItemOrMenuRenderers)
		{
			for (BaseRenderer r : _listItemOrMenuRenderers)
			{
				if (r instanceof ListActionItemRenderer)
				{
					ListActionItemRenderer tempR = (ListActionItemRenderer) r;
					items.add(tempR.getItem());
				}
				else if (r instanceof ListActionMenuRenderer)
				{
					ListActionMenuRenderer tempR = (ListActionMenuRenderer) r;
					items.addAll(tempR.getItems());
				}
			}
		}

		return items;
	}

}

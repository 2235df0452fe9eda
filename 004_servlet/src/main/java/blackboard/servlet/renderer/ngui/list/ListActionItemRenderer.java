/*
 * Renders one list action item through the listActionItem template, passing its title, URL, id,
 * CSS class and the list id. The location set by the owning action bar decides placement. Items
 * with a display-only title count as non-bulk and appear only in the top bar.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;

/**
 * An action item within a list
 * 
 */
public class ListActionItemRenderer extends BaseRenderer
{
	private final ListActionItem _item;
	private String _location;
	private final String _listId;

	public ListActionItemRenderer(ListActionItem item, String listId)
	{
		_item = item;
		_listId = listId;
	}

	public boolean containsBulkActions()
	{
		// An item counts as a bulk action unless its title is display-only.
		return !_item.isTitleIsDisplayOnly();
	}

	/**
	 * render reads _location, so setLocation must run first; ListActionBarRenderer calls it with
	 * "_top" or "_bottom" before each render.
	 */
	@Override
	public void render(Writer w)
	{
		// Display-only items are rendered only in the top action bar.
		if (_item.isTitleIsDisplayOnly() && !_location.equals("_top"))
			return;

		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/list/listActionItem.vm");

		template.setParameter("location", _location);
		template.setParameter("title", _item.getTitle());
		template.setParameter("url", _item.getUrl());
		template.setParameter("id", _item.getId());
		template.setParameter("listId", _listId);
		template.setParameter("cssClass", _item.getCssClass());
		if (_item.isTitleIsDisplayOnly())
		{
			template.setParameter("titleIsDisplayOnly", true);
		}

		// The item may supply different body HTML per location; it is passed only when
		// StringUtil.notEmpty accepts it.
		String bodyHtml = _item.getBodyHtml(_location);
		if (StringUtil.notEmpty(bodyHtml))
		{
			template.setParameter("bodyHtml", bodyHtml);
		}

		template.evaluate(w);
	}

	public ListActionItem getItem()
	{
		return _item;
	}

	public void setLocation(String location)
	{
		_location = location;
	}

}

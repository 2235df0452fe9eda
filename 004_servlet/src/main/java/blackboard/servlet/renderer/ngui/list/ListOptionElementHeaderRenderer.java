/*
 * Renders the header of a list's option column from the listOptionElementHeader template. The
 * header carries select-all and unselect-all flags, the list id, body HTML, an optional legend,
 * and pre-rendered top and bottom filter selection HTML. renderTop and renderBottom set a "top" or
 * "bot" suffix and render to a string. Both filter HTML strings are passed on every pass whatever
 * the suffix.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Renders the listOptionElementHeader
 * 
 * 
 */
public class ListOptionElementHeaderRenderer extends BaseRenderer
{

	private final String _listId;
	private final boolean _showSelectAll;
	private final boolean _showUnselectAll;
	/**
	 * Holds lowercase "top" or "bot" after renderTop or renderBottom, unlike the "Top" and "Bot"
	 * of ListFilterSelectionTypeRenderer; it is null until one of them or setSuffix runs.
	 */
	private String _suffix;
	private final String _bodyHtml;
	/**
	 * Already rendered HTML strings, handed to the template unchanged.
	 */
	private final String _listFilterSelectionTypeTopHtml;
	private final String _listFilterSelectionTypeBotHtml;
	private final String _legend;

	/**
	 * selectAll and clearAll become the showSelectAll and showUnselectAll flags.
	 */
	public ListOptionElementHeaderRenderer(String bodyHtml, boolean selectAll, boolean clearAll, String listId,
			String listFilterSelectionTypeTopHtml, String listFilterSelectionTypeBotHtml, String legend)
	{
		_bodyHtml = bodyHtml;
		_showSelectAll = selectAll;
		_showUnselectAll = clearAll;
		_listId = listId;
		_listFilterSelectionTypeTopHtml = listFilterSelectionTypeTopHtml;
		_listFilterSelectionTypeBotHtml = listFilterSelectionTypeBotHtml;
		_legend = legend;
	}

	@Override
	public void render(Writer w) throws IOException
	{
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("list/listOptionElementHeader.vm");

		template.setParameter("showSelectAll", _showSelectAll);
		template.setParameter("showUnselectAll", _showUnselectAll);
		template.setParameter("listId", _listId);
		template.setParameter("suffix", _suffix);
		template.setParameter("bodyHtml", _bodyHtml);
		template.setParameter("listFilterSelectionTypeTopHtml", _listFilterSelectionTypeTopHtml);
		template.setParameter("listFilterSelectionTypeBotHtml", _listFilterSelectionTypeBotHtml);

		// The legend is set only when StringUtil.notEmpty accepts it; otherwise the template gets
		// no legend parameter at all.
		if (StringUtil.notEmpty(_legend))
			template.setParameter("legend", _legend);

		template.evaluate(w);
	}

	public String renderTop() throws IOException
	{
		StringWriter sw = new StringWriter(4096);
		setSuffix("top");
		render(sw);
		return sw.toString();
	}

	public String renderBottom() throws IOException
	{
		StringWriter sw = new StringWriter(4096);
		setSuffix("bot");
		render(sw);
		return sw.toString();
	}

	/**
	 * @param suffix
	 *            the suffix to set
	 */
	public void setSuffix(String suffix)
	{
		_suffix = suffix;
	}
}

/*
 * Renders a filter selection control for a list from the listFilterSelectionType template, using a
 * name, event handler scripts, an id, a default label and label/value entries. renderTop and
 * renderBottom set a suffix of "Top" or "Bot" before rendering into a string. This lets the same
 * control appear above and below a list with distinct output.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.ItemDetail;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

/**
 * Renders the listFilterSelectionType
 * 
 * 
 */
public class ListFilterSelectionTypeRenderer extends BaseRenderer
{

	private final String _name;
	private final String _onBlur;
	private final String _onChange;
	private final String _id;
	private final String _defaultLabel;
	private final List<ItemDetail> _labelValues;
	/**
	 * The only mutable field; it keeps the last value set, so a direct render after renderTop
	 * still uses "Top", and it is null before any suffix is set.
	 */
	private String _suffix;

	public ListFilterSelectionTypeRenderer(String name, String onBlur, String onChange, String id,
			String defaultLabel, List<ItemDetail> nameValuePairs)
	{
		_name = name;
		_onBlur = onBlur;
		_onChange = onChange;
		_id = id;
		_defaultLabel = defaultLabel;
		_labelValues = nameValuePairs;
	}

	@Override
	public void render(Writer w) throws IOException
	{
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("list/listFilterSelectionType.vm");

		template.setParameter("name", _name);
		template.setParameter("suffix", _suffix);
		template.setParameter("onBlur", _onBlur);
		template.setParameter("onChange", _onChange);
		template.setParameter("idValue", _id);
		template.setParameter("defaultLabel", _defaultLabel);
		template.setParameter("labelValues", _labelValues);

		template.evaluate(w);
	}

	public String renderTop() throws IOException
	{
		StringWriter sw = new StringWriter(4096);
		// Set before render, which reads it.
		setSuffix("Top");
		render(sw);
		return sw.toString();
	}

	public String renderBottom() throws IOException
	{
		StringWriter sw = new StringWriter(4096);
		setSuffix("Bot");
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

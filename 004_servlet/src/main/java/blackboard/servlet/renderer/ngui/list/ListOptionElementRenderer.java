/*
 * Renders one checkbox or radio input for a list row through the listCheckboxRadioElement
 * template. It passes the input type, name, value, title, list id, optional label, CSS class name
 * and whether the input starts disabled. The id is held separately and exposed through getId.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders the listOptionElement
 * 
 * 
 */
public class ListOptionElementRenderer extends BaseRenderer
{

	private final String _name;
	private final String _id;
	private final String _value;
	private final String _title;
	private final String _inputType;
	private final String _listId;
	private final String _label;
	private final String _className;
	private final boolean _disableOnInitialRendering;

	public ListOptionElementRenderer(String inputType, String id, String name, String value, String title,
			String listId, String className, boolean disableOnInitialRendering)
	{
		// The shorter constructor delegates with a null label, so the label parameter reaches the
		// template as null.
		this(inputType, id, name, value, title, listId, null, className, disableOnInitialRendering);
	}

	public ListOptionElementRenderer(String inputType, String id, String name, String value, String title,
			String listId, String label, String className, boolean disableOnInitialRendering)
	{
		_inputType = inputType;
		_name = name;
		_id = id;
		_title = title;
		_value = value;
		_listId = listId;
		_label = label;
		_className = className;
		_disableOnInitialRendering = disableOnInitialRendering;
	}

	@Override
	public void render(Writer w)
	{
		RendererTemplate template = RendererTemplateFactory.getInstance()
				.loadTemplate("list/listCheckboxRadioElement.vm");

		// Every parameter is set on each call, including null ones, so the freshly loaded template
		// always receives the full set of keys.
		template.setParameter("inputType", _inputType);
		template.setParameter("name", _name);
		template.setParameter("value", _value);
		template.setParameter("title", _title);
		template.setParameter("listId", _listId);
		template.setParameter("label", _label);
		template.setParameter("className", _className);
		template.setParameter("disableOnInitialRendering", _disableOnInitialRendering);

		template.evaluate(w);
	}

	/**
	 * Returns the ID of the option element
	 * 
	 * @return the ID
	 */
	public String getId()
	{
		return _id;
	}
}

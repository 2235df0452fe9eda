/*
 * Renders a color picker by passing its constructor values to the picker/colorPicker.vm template,
 * along with a link name derived from the field name.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renderer class for the color picker
 *
 */
public class ColorPickerRenderer extends BaseRenderer
{
	private boolean _displayOnly = false;
	private String _name = "";
	private String _helpText = "";
	private String _label = "";
	private String _initialColor = "";
	/**
	 * Passed to the template as firstColorPicker; the caller decides whether this picker is the
	 * first one on the page.
	 */
	private boolean _firstPickerOnPage = true;
	private String _title = "";
	
	public ColorPickerRenderer(String name, boolean displayOnly, String helpText, String label , String initialColor, boolean firstPickerOnPage, String title)
	{
	  super();
	  _name = name;
	  _displayOnly = displayOnly;
	  _helpText = helpText;
	  _label = label;
	  _initialColor = initialColor;
	  _firstPickerOnPage = firstPickerOnPage;
	  // Only the title is replaced with an empty string when null; the other strings are stored as
	  // passed.
	  _title = title == null?"":title;
	}
	
	@Override
	public void render(Writer w)
	{
	  RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("picker/colorPicker.vm");
    tagTemplate.setParameter("displayOnly", _displayOnly);
    tagTemplate.setParameter("name", _name);
    // The link name is the field name plus a suffix; for example, the name "bgColor" gives
    // "bgColor_link".
    tagTemplate.setParameter("name_link", _name+"_link");
    tagTemplate.setParameter("helpText", _helpText);
    tagTemplate.setParameter("label", _label);
    tagTemplate.setParameter("initialColor", _initialColor);
    tagTemplate.setParameter("firstColorPicker", _firstPickerOnPage);
    tagTemplate.setParameter("title", _title);
    tagTemplate.evaluate(w);
	}
}

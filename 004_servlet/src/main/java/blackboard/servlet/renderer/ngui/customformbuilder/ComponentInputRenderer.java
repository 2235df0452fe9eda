/*
 * Renders one custom form builder input control. It fills customFormBuilderInputControl.vm with an
 * id and a text value, adds the select options when the drop-down flag is set, and writes the
 * evaluated template to the given writer.
 */
package blackboard.servlet.renderer.ngui.customformbuilder;

import blackboard.servlet.data.ngui.SelectOptionItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class ComponentInputRenderer extends BaseRenderer
{
  private final boolean _showDropDown;
  private final String _id;
  private final String _inputTextValue;
  private final List<SelectOptionItem> _options;

  public ComponentInputRenderer(boolean showDropDown, String id,
                                String inputTextValue, List<SelectOptionItem> options)
  {
    _showDropDown = showDropDown;
    _id = id;
    _inputTextValue = inputTextValue;
    _options = options;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance()
        .loadTemplate("customformbuilder/customFormBuilderInputControl.vm");

    template.setParameter("id", _id);
    template.setParameter("inputTextValue", _inputTextValue);
    // The showDropDown and options parameters are set only when the flag is true, so a false flag
    // leaves both unset and the options list is ignored.
    if (_showDropDown)
    {
      template.setParameter("showDropDown", _showDropDown);
      template.setParameter("options", _options);
    }

    template.evaluate(w);
  }
}

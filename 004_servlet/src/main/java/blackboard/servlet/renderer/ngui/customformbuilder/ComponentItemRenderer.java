package blackboard.servlet.renderer.ngui.customformbuilder;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;

/**
 * Renders a single row in the custom form builder list.
 */
public class ComponentItemRenderer extends BaseRenderer
{
  private final String _id;
  private final String _componentName;
  private final String _componentType;
  private final String _inputControl;
  private final boolean _isLabelOverriden;
  private final boolean _shareWithStudents;
  private final boolean _isSectionHeading;

  /**
   * @param id the id used to identify this line item
   * @param componentName the name to be displayed in the row
   * @param shareWithStudents whether the item is shared with students.
   */
  public ComponentItemRenderer(String id, String componentName, String componentType, String inputControl, boolean isLabelOverridden, boolean shareWithStudents, boolean isSectionHeading)
  {
    _id = id;
    _componentName = componentName;
    _componentType = componentType;
    _isLabelOverriden = isLabelOverridden;
    _shareWithStudents = shareWithStudents;
    _inputControl = inputControl;
    _isSectionHeading = isSectionHeading;
  }

  /**
   * Every field is passed to the template as is, including nulls; the template decides how to show
   * each flag.
   */
  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance()
        .loadTemplate("customformbuilder/customFormBuilderItem.vm");

    template.setParameter("id", _id);
    template.setParameter("componentName", _componentName);
    template.setParameter("componentType", _componentType);
    // The template key is spelled "labelOverridden" even though the field name drops a "d"; keep
    // the key if the field is renamed.
    template.setParameter("labelOverridden", _isLabelOverriden);
    template.setParameter("sharedWithStudents", _shareWithStudents);
    template.setParameter("isSectionHeading", _isSectionHeading);
    template.setParameter("inputControl", _inputControl);

    template.evaluate(w);
  }

  /**
   * The id and component name are exposed so callers can find this row in a list.
   */
  public String getId()
  {
    return _id;
  }

  public String getComponentName()
  {
    return _componentName;
  }
}

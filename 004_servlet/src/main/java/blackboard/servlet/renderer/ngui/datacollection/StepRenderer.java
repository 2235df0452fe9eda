/*
 * Renders one step of a data collection form, either in full through render or in the legacy form
 * of renderLegacyStart and then renderLegacyEnd around content the caller writes. The step number
 * and hideNumber can be changed after construction by setters, while every other value is fixed by
 * the constructors. Optional string values reach the template only when non-empty, so the template
 * sees them as unset rather than blank.
 */
package blackboard.servlet.renderer.ngui.datacollection;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;

/**
 * Renders out the title of the step header.
 * Any additional tags that appear before the GenericDataElement or DataElement
 * will be rendered by sibling renderers.
 */
public class StepRenderer extends BaseRenderer
{

  /**
   * The three-argument constructor leaves this null, along with step type, opposite-side HTML,
   * hideNumber, optional class and no-fieldset; the expand/collapse and substep flags are then
   * false.
   */
  private String _id;
  private final String _bodyHtml;
  private final String _title;
  private final String _instructions;
  private int _number;
  private String _stepType;
  private String _oppositeSideHtml;
  /**
   * Held as a string rather than a boolean; any non-empty value is passed through unchanged.
   */
  private String _hideNumber;
  private String _optionalClass;
  private String _noFieldSet;
  private boolean _enableExpandCollapse;
  private boolean _defaultStateExpanded;
  private boolean _substep;

  public StepRenderer(String bodyHtml, String title, String instructions)
  {
    _bodyHtml = bodyHtml;
    _title = title;
    _instructions = instructions;
  }

  public StepRenderer(String id, String bodyHtml, String title, String instructions, String stepType,
                      String oppositeSideHtml, String hideNumber, String optionalClass, String noFieldSet,
                      boolean enableExpandCollapse, boolean defaultStateExpanded, boolean substep)
  {
    _id = id;
    _bodyHtml = bodyHtml;
    _title = title;
    _instructions = instructions;
    _stepType = stepType;
    _oppositeSideHtml = oppositeSideHtml;
    _hideNumber = hideNumber;
    _optionalClass = optionalClass;
    _noFieldSet = noFieldSet;
    _enableExpandCollapse = enableExpandCollapse;
    _defaultStateExpanded = defaultStateExpanded;
    _substep = substep;
  }

  public void setNumber(int number)
  {
    _number = number;
  }

  public void setHideNumber(String hideNumber)
  {
    _hideNumber = hideNumber;
  }

  /**
   * Renders out the step header.
   *
   * @param w
   */
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/data-collection/step.vm");
    template.setParameter("stepId", _id);
    template.setParameter("bodyHtml", _bodyHtml);
    template.setParameter("title", _title);
    // Each optional value below is skipped when null or empty, so a blank instruction string
    // produces no instructions parameter at all.
    if(StringUtil.notEmpty(_instructions))
    {
      template.setParameter("instructions", _instructions);
    }
    if(StringUtil.notEmpty(_oppositeSideHtml))
    {
      template.setParameter("oppositeSideHtml", _oppositeSideHtml);
    }
    if(StringUtil.notEmpty(_stepType))
    {
      template.setParameter("stepType", _stepType);
    }
    if(StringUtil.notEmpty(_hideNumber))
    {
      template.setParameter("hideNumber", _hideNumber);
    }
    if(StringUtil.notEmpty(_optionalClass))
    {
      template.setParameter("optionalClass", _optionalClass);
    }
    if(StringUtil.notEmpty(_noFieldSet))
    {
      template.setParameter("noFieldSet", _noFieldSet);
    }
    // The default expanded state is passed only when expand/collapse is enabled; otherwise neither
    // parameter is set.
    if(_enableExpandCollapse)
    {
      template.setParameter("enableExpandCollapse", _enableExpandCollapse);
      template.setParameter("defaultStateExpanded", _defaultStateExpanded);
    }
    // The number is always passed, and it is 0 if setNumber was never called.
    template.setParameter("number", _number);
    template.setParameter("substep", _substep);

    // Defaults to "step"; a substep switches it to "subStep" below.
    String stepIdentifierText = "step";

    // Substeps get their own identifier text in the rendered markup.
    if(_substep)
    {
      stepIdentifierText  = "subStep";
    }
    template.setParameter("stepIdentifierText", stepIdentifierText);

    template.evaluate(w);
  }

  /**
   * Renders the old title of the step header.
   *
   * @param w
   */
  public void renderLegacyStart(Writer w)
  {
    // The legacy header passes only title, instructions, opposite-side HTML and number; id, body,
    // type and expand/collapse settings are not used here.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/data-collection/stepLegacyStart.vm");
    template.setParameter("title", _title);
    if(StringUtil.notEmpty(_instructions))
    {
      template.setParameter("instructions", _instructions);
    }
    if(StringUtil.notEmpty(_oppositeSideHtml))
    {
      template.setParameter("oppositeSideHtml", _oppositeSideHtml);
    }
    template.setParameter("number", _number);
    template.evaluate(w);
  }

  public void renderLegacyEnd(Writer w)
  {
    // Takes no parameters and ends the markup begun by renderLegacyStart, so the two calls must be
    // paired.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/data-collection/stepLegacyEnd.vm");
    template.evaluate(w);
  }
}

/*
 * Renders a lesson plan summary through lessonplansummary.vm and writes it to the given writer.
 * Its inputs are a description, a list of lesson plan components, an alignments label and
 * pre-built alignments HTML.
 */
package blackboard.servlet.renderer.ngui.customformbuilder;

import blackboard.data.content.LessonPlanComponent;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class LessonPlanSummaryRenderer extends BaseRenderer
{
  private final String _description;
  private final List<LessonPlanComponent> _components;
  private final String _alignmentsHTML;
  private String _alignmentsLabel;

  public LessonPlanSummaryRenderer(String description, List<LessonPlanComponent> components, String alignmentsLabel, String alignmentsHTMLString)
  {
    _description = description;
    _components = components;
    _alignmentsHTML = alignmentsHTMLString;
    // The constructor takes the label before the HTML string, the reverse of the field order, so
    // callers must match that argument order.
    _alignmentsLabel = alignmentsLabel;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("customformbuilder/lessonplansummary.vm");

    // The description, alignments HTML and label are each set only when StringUtil.notEmpty
    // accepts them, otherwise they stay unset. The components list is passed unconditionally.
    if(StringUtil.notEmpty(_description))
    {
        template.setParameter("description", _description);
    }

    template.setParameter("components", _components);

        if(StringUtil.notEmpty(_alignmentsHTML))
        {
          template.setParameter("alignmentsHTML", _alignmentsHTML);
        }

        if(StringUtil.notEmpty(_alignmentsLabel))
        {
          template.setParameter("alignmentsLabel", _alignmentsLabel);
        }

        template.evaluate(w);
  }
}

/*
 * Renders the wrapper around a sequence-map form. It passes top and bottom submit-step HTML and
 * other body content, unchanged, to the SequenceMapWrapper template.
 */
package blackboard.servlet.renderer.legacy;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class SequenceMapWrapperRenderer extends BaseRenderer
{
  private final String _topSubmitStepHtml;
  private final String _bottomSubmitStepHtml;
  private final String _otherBodyContent;

  public SequenceMapWrapperRenderer(String topSubmitStepHtml, String bottomSubmitStepHtml, String otherBodyContent)
  {
    _topSubmitStepHtml = topSubmitStepHtml;
    _bottomSubmitStepHtml = bottomSubmitStepHtml;
    _otherBodyContent = otherBodyContent;
  }

  @Override
  public void render(Writer w)
  {
    // Unlike the action menu renderers, this path has no leading slash. It is passed to the
    // factory exactly as written.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("data-collection/SequenceMapWrapper.vm");
    template.setParameter("topSubmitStepHtml", _topSubmitStepHtml);
    template.setParameter("bottomSubmitStepHtml", _bottomSubmitStepHtml);
    template.setParameter("otherBodyContent", _otherBodyContent);

    // All three parameters are set before evaluation, and nulls are passed through without checks.
    template.evaluate(w);
  }

}

/*
 * Renders a settings page by passing a submit-step renderer and extra body markup to the
 * settingsPage template and writing the result to the given writer. Unlike the data collection
 * renderer, it takes no step groups and queues no focus script.
 */
package blackboard.servlet.renderer.ngui.datacollection;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders all elements needed for settings form pages.
 */
public class SettingsPageRenderer extends BaseRenderer
{

  private final SubmitStepRenderer _submitStepRenderer;
  private final String _otherBodyContent;

  /**
   * Both values are stored as given and reach the template unchanged, null included.
   */
  public SettingsPageRenderer(SubmitStepRenderer submitRenderer, String otherBodyContent)
  {
    _submitStepRenderer = submitRenderer;
    _otherBodyContent = otherBodyContent;
  }

  /**
   * Renders out the settings page.
   *
   * @param w
   */
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("data-collection/settingsPage.vm");

    template.setParameter("submitRenderer", _submitStepRenderer);
    template.setParameter("otherBodyContent", _otherBodyContent);
    template.evaluate(w);
  }
}

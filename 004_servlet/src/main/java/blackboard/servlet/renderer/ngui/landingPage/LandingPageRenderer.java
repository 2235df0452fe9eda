/*
 * Wraps a list of already rendered column HTML strings in the landingPage template. Render does
 * nothing but pass the list under columnsHtml and evaluate the template into the writer.
 */
package blackboard.servlet.renderer.ngui.landingPage;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Render landing page wrapper and return the generated HTML
 *
 */
public class LandingPageRenderer extends BaseRenderer {

  /**
   * Constructor
   *
   */
  public LandingPageRenderer(List<String> columnsHtml) {
    _columnsHtml = columnsHtml;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void render(Writer w) {

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
        "landingPage/landingPage.vm");

    template.setParameter("columnsHtml", _columnsHtml);

    template.evaluate(w);

  }

  /**
   * The caller's own list object, read only when render runs.
   */
  private final List<String> _columnsHtml;

}

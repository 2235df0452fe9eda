/*
 * Wraps a list of already rendered section HTML strings in the landingPageColumn template. Render
 * does nothing but pass the list under sectionsHtml and evaluate the template into the writer.
 */
package blackboard.servlet.renderer.ngui.landingPage;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Used to render landing page column wrapper and return the generated HTML
 *
 */
public class LandingPageColumnRenderer extends BaseRenderer {

  /**
   * Constructor
   *
   */
  public LandingPageColumnRenderer(List<String> sectionsHTML) {
    _sectionsHTML = sectionsHTML;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void render(Writer w) {

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
        "landingPage/landingPageColumn.vm");

    template.setParameter("sectionsHtml", _sectionsHTML);

    template.evaluate(w);

  }

  /**
   * The caller's own list object, read only when render runs.
   */
  private final List<String> _sectionsHTML;

}

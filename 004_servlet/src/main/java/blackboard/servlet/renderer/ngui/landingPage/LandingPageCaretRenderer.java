/*
 * Wraps a list of already rendered item HTML strings in the landingPageCaret template. Render only
 * passes the list under itemsHtml and writes the evaluated result to the writer.
 */
package blackboard.servlet.renderer.ngui.landingPage;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Used to render landing page caret wrapper and return the generated HTML
 *
 */
public class LandingPageCaretRenderer extends BaseRenderer {

  /**
   * Constructor
   *
   */
  public LandingPageCaretRenderer(List<String> columnsHtml) {
    _itemsHtml = columnsHtml;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void render(Writer w) {

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
        "landingPage/landingPageCaret.vm");

    template.setParameter("itemsHtml", _itemsHtml);

    template.evaluate(w);

  }

  /**
   * The caller's own list object, kept as given and read only when render runs.
   */
  private final List<String> _itemsHtml;

}

/*
 * Renders the accessibility links block by loading one template per call and passing it a single
 * high-contrast flag. The flag is final and set at construction, so each instance always renders
 * the same variant.
 */
package blackboard.servlet.renderer.login;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Accessibility links
 */
public class AccessibilityLinksRenderer extends BaseRenderer
{
  private final boolean _isHighContrast;
  public AccessibilityLinksRenderer(boolean isHighContrast)
  {
    _isHighContrast = isHighContrast;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("page/accessibilityLinks.vm");
    tagTemplate.setParameter("isHighContrast", _isHighContrast);
    tagTemplate.evaluate(w);
  }
}

/*
 * Renders an admin console page from HTML fragments passed in at construction. The render method
 * fills one whole-page template. The renderStart and renderEnd methods each evaluate a separate
 * template with no parameters, for callers that write the page's opening and closing around their
 * own output.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;

public class AdminConsolePageRenderer extends BaseRenderer
{
  private final String _bodyHtml;
  private final String _inlineReceiptHtml;
  private final String _actionBarHtml;
  private final String _pageTabsHtml;

  public AdminConsolePageRenderer(String bodyHtml, String inlineReceiptHtml, String actionBarHtml, String pageTabsHtml)
  {
    _bodyHtml = bodyHtml;
    _inlineReceiptHtml = inlineReceiptHtml;
    _actionBarHtml = actionBarHtml;
    _pageTabsHtml = pageTabsHtml;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/adminConsolePage.vm");
    // The body is set on every call, even when it is null or empty.
    template.setParameter("bodyHtml", _bodyHtml);

    // Each optional fragment is set only when it is non-empty, so a null or empty string leaves
    // that parameter unset in the template rather than set to an empty value.
    if(StringUtil.notEmpty(_inlineReceiptHtml))
    {
      template.setParameter("inlineReceiptHtml", _inlineReceiptHtml);
    }

    if(StringUtil.notEmpty(_actionBarHtml))
    {
      template.setParameter("actionBarHtml", _actionBarHtml);
    }

    if(StringUtil.notEmpty(_pageTabsHtml))
    {
      template.setParameter("pageTabsHtml", _pageTabsHtml);
    }

    template.evaluate(w);
  }

  public void renderStart(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/adminConsolePage-start.vm");
    template.evaluate(w);
  }

  public void renderEnd(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/adminConsolePage-end.vm");
    template.evaluate(w);
  }
}

/*
 * Outermost landing-page JSP tag. Column tags in its body register column renderers. At the end
 * tag, each column is rendered to HTML in order and the whole page is written through a
 * landing-page renderer. It also queues a page-load script that adds the landing class to the
 * content panel.
 */
package blackboard.servlet.tags.ngui.landingPage;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.ngui.landingPage.LandingPageColumnRenderer;
import blackboard.servlet.renderer.ngui.landingPage.LandingPageRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LandingPageTag extends BodyTagSupport
{
  private static final long serialVersionUID = -1093418111413288425L;
  private List<LandingPageColumnRenderer> _columnRenderers;
  
  public int doStartTag()
  {
    _columnRenderers = new ArrayList<LandingPageColumnRenderer>();
    return EVAL_BODY_INCLUDE;
  }
  
  public int doEndTag() throws JspException
  {
    try
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      // The script is registered with the include helper for the current thread instead of being
      // written to the output here.
      resourceIncludeUtil.addOnLoadJsSnippet("$('contentPanel').addClassName(' landing ');");
      
      List<String> columnsHtml = new ArrayList<String>();
      for (LandingPageColumnRenderer renderer : _columnRenderers)
        columnsHtml.add(renderer.render());
      LandingPageRenderer renderer = new LandingPageRenderer(columnsHtml);
      renderer.render(pageContext.getOut());
      return EVAL_PAGE;
    } catch (IOException e)
    {
      throw new JspException(e);
    }
  }
  
  public void addColumnRenderer(LandingPageColumnRenderer renderer)
  {
    _columnRenderers.add(renderer);
  }
}

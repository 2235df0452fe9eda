/*
 * Sends rendering to a math editor endpoint in another servlet context, which is found through the
 * base URL reported by the TinyMCE service.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.platform.tinymce.TinyMceServiceFactory;
import blackboard.servlet.renderer.BaseMenuRenderer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Pass dispatch along to MathEditor
 *
 */
public class BaseEvalMathFormulaRenderer extends BaseMenuRenderer
{
  public BaseEvalMathFormulaRenderer(HttpServletRequest request, HttpServletResponse response, ServletContext context)
  {
    super(request, response, context);
  }
  @Override
  public RequestDispatcher getRenderDispatcher(ServletContext context)
  {
    String baseTinyMceUrl = TinyMceServiceFactory.getInstance().getBaseUrl();

    // A single trailing slash is removed before the context lookup. For example, "/tinymce/"
    // becomes "/tinymce", the context-path form that ServletContext.getContext takes.
    if (baseTinyMceUrl.endsWith("/"))
    {
      baseTinyMceUrl = baseTinyMceUrl.substring(0, baseTinyMceUrl.length()-1);
    }

    ServletContext tinyMceContext = context.getContext(baseTinyMceUrl);
    return tinyMceContext.getRequestDispatcher("/execute/matheditor/mathEditor?action=initEvalulate");
  }
}

/*
 * Renders a menu by sending the request held at construction through a dispatcher that the
 * subclass picks, and catching that output in a response wrapper. It then copies the caught text
 * to the caller's writer. In render, the initialRender hook always runs first. Next comes
 * getRenderDispatcher, then the include.
 */
package blackboard.servlet.renderer;

import blackboard.platform.servlet.processing.BbServletResponseWrapper;
import blackboard.servlet.renderer.ngui.AbstractCachingRenderer;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a menu by including the output of a request dispatcher.
 */
public abstract class BaseMenuRenderer extends AbstractCachingRenderer
{
  private final HttpServletRequest _request;
  private final HttpServletResponse _response;
  private final ServletContext _servletContext;


  public BaseMenuRenderer(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
  {
    _request = request;
    _response = response;
    _servletContext = servletContext;
  }

  public void initialRender(HttpServletRequest request, HttpServletResponse response, ServletContext context)
  {
  }

  public abstract RequestDispatcher getRenderDispatcher(ServletContext context);

  @Override
  public void render(Writer w) throws IOException
  {
    // The hook is a no-op here. It runs before the dispatcher is looked up, so a subclass can
    // prepare the request or context the dispatcher will see.
    initialRender(_request, _response, _servletContext);
    BbServletResponseWrapper wrapper = new BbServletResponseWrapper(_response);
    RequestDispatcher rd = getRenderDispatcher(_servletContext);

    try
    {
      // The include writes into the wrapper, not the real response, so nothing reaches the client
      // until the contents are copied to w.
      rd.include(_request, wrapper);
      w.write(wrapper.getContents());
    }
    catch (Exception e)
    {
      // Every failure is rethrown unchecked, including an IOException from w and a
      // NullPointerException when getRenderDispatcher returns null.
      throw new RuntimeException(e);
    }
  }

}

package blackboard.platform.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Runs each request of a web application (Building Block) with the application's class loader as
 * the thread context class loader, so platform code that loads classes by name finds the
 * application's classes; the previous loader is restored afterwards.
 */
public class B2ContextFilter implements Filter
{
  private ClassLoader _webappLoader;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
    // Taken once at start-up. If the context gives null, requests run with whatever context loader
    // the thread already has.
    _webappLoader = filterConfig.getServletContext().getClassLoader();
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    if (_webappLoader != null)
    {
      thread.setContextClassLoader(_webappLoader);
    }
    try
    {
      chain.doFilter(request, response);
    }
    finally
    {
      // Restored even when the chain throws, so the thread does not keep this application's loader
      // after the request ends.
      thread.setContextClassLoader(previous);
    }
  }

  @Override
  public void destroy()
  {
  }
}

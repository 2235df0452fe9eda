/*
 * Forwards every ServletContext call shown to the context supplied at construction and returns its
 * results unchanged. Because the class is abstract, a subclass can override only the calls it
 * wants to change and inherit pass-through behaviour for the rest. The wrapped context is the only
 * state and is fixed once set, so attributes, logging, resources and dispatchers all come from it.
 */
package blackboard.servlet;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public abstract class ServletContextWrapper implements ServletContext
{
  /**
   * Final and assigned only in the constructor, so every delegated call reaches the same context
   * for the wrapper's lifetime.
   */
  private final ServletContext _originalContext;

  /**
   * There is no null check here, so passing null succeeds but makes the first delegated call throw
   * NullPointerException.
   */
  public ServletContextWrapper(ServletContext originalContext)
  {
    _originalContext = originalContext;
  }


  @Override
  public ServletContext getContext(String uripath)
  {
    return _originalContext.getContext(uripath);
  }

  @Override
  public String getContextPath()
  {
    return _originalContext.getContextPath();
  }

  @Override
  public int getMajorVersion()
  {
    return _originalContext.getMajorVersion();
  }

  @Override
  public int getMinorVersion()
  {
    return _originalContext.getMinorVersion();
  }

  @Override
  public String getMimeType(String file)
  {
    return _originalContext.getMimeType(file);
  }

  @Override
  public Set<String> getResourcePaths(String path)
  {
    return _originalContext.getResourcePaths(path);
  }

  /**
   * A MalformedURLException from the wrapped context propagates as is; the wrapper adds no
   * handling of its own.
   */
  @Override
  public URL getResource(String path) throws MalformedURLException
  {
    return _originalContext.getResource(path);
  }

  @Override
  public InputStream getResourceAsStream(String path)
  {
    return _originalContext.getResourceAsStream(path);
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String path)
  {
    return _originalContext.getRequestDispatcher(path);
  }

  @Override
  public RequestDispatcher getNamedDispatcher(String name)
  {
    return _originalContext.getNamedDispatcher(name);
  }

  @Override
  public Servlet getServlet(String name) throws ServletException
  {
    return _originalContext.getServlet(name);
  }

  @Override
  public Enumeration<Servlet> getServlets()
  {
    return _originalContext.getServlets();
  }

  @Override
  public Enumeration<String> getServletNames()
  {
    return _originalContext.getServletNames();
  }

  @Override
  public void log(String msg)
  {
    _originalContext.log(msg);
  }

  /**
   * The exception comes first here, the reverse of the message-and-throwable overload below; both
   * pass their arguments through unchanged.
   */
  @Override
  public void log(Exception exception, String msg)
  {
    _originalContext.log(exception, msg);
  }

  @Override
  public void log(String message, Throwable throwable)
  {
    _originalContext.log(message, throwable);
  }

  @Override
  public String getRealPath(String path)
  {
    return _originalContext.getRealPath(path);
  }

  @Override
  public String getServerInfo()
  {
    return _originalContext.getServerInfo();
  }

  @Override
  public String getInitParameter(String name)
  {
    return _originalContext.getInitParameter(name);
  }

  @Override
  public Enumeration<String> getInitParameterNames()
  {
    return _originalContext.getInitParameterNames();
  }

  @Override
  public Object getAttribute(String name)
  {
    return _originalContext.getAttribute(name);
  }

  @Override
  public Enumeration<String> getAttributeNames()
  {
    return _originalContext.getAttributeNames();
  }

  /**
   * Writes straight into the wrapped context, so an attribute set through the wrapper is visible
   * to holders of the original context, and the reverse also holds.
   */
  @Override
  public void setAttribute(String name, Object object)
  {
    _originalContext.setAttribute(name, object);
  }

  @Override
  public void removeAttribute(String name)
  {
    _originalContext.removeAttribute(name);
  }

  @Override
  public String getServletContextName()
  {
    return _originalContext.getServletContextName();
  }
}

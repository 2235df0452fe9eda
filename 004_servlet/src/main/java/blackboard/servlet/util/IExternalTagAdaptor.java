package blackboard.servlet.util;

import blackboard.platform.log.LogServiceFactory;

import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * A tag's rendering supplied by a plug-in: the tag hands it its attributes and page context, then
 * asks it to render.
 */
public interface IExternalTagAdaptor
{
  public void setAttributeMap(Map<String, Object> attributeMap);

  public void setPageContext(PageContext pc);

  public void render() throws Exception;

  /**
   * Creates adaptors by class name.
   */
  public static final class Factory
  {
    /**
     * Stands in when the plug-in supplying an adaptor is not installed: renders nothing.
     */
    private static final IExternalTagAdaptor NULL = new ExternalTagAdaptor()
    {
      public void render()
      {
      }
    };

    private Factory()
    {
    }

    /**
     * Loads the adaptor class through the context class loader, so the plug-in need not be present
     * when this is compiled.
     *
     * @return a new adaptor, or one rendering nothing when the class cannot be loaded or built
     */
    public static IExternalTagAdaptor getInstance(String className)
    {
      try
      {
        // initialize=true runs the class's static initializers here. A class that does not
        // implement the interface fails the cast and also gets NULL.
        return (IExternalTagAdaptor) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
            .newInstance();
      }
      catch (Exception e)
      {
        // Logged only at debug level. Errors are not caught, such as one from a failing static
        // initializer, so they reach the caller.
        LogServiceFactory.getInstance().logDebug("External tag adaptor not available: " + className, e);
        return NULL;
      }
    }
  }
}

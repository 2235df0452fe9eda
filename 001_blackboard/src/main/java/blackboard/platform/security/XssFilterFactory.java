package blackboard.platform.security;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

public class XssFilterFactory
{

  /**
   * Plain text filters are registered here, apart from the HTML filters below.
   */
  public static final String XSS_FILTER_EXTENSION_POINT = "blackboard.platform.xssFilter";

  public static final String XSS_HTML_FILTER_EXTENSION_POINT = "blackboard.platform.xssHtmlFilter";

  /**
   * Gets the filters.
   *
   * @return the collection of filters in the registry
   */
  public static final Collection<XssFilter> getFilters()
  {
    // Returns every registered filter, not just the first, so callers decide how to apply several.
    return ExtensionRegistryFactory.getInstance().getExtensions(XSS_FILTER_EXTENSION_POINT);
  }
    
    /**
     * Gets the html filters.
     *
     * @return the html filters available in the registry
     */
    public static final Collection<XssHtmlFilter> getHtmlFilters()
    {
        // HTML document filters have their own extension point and interface, separate from
        // XssFilter.
        return ExtensionRegistryFactory.getInstance().getExtensions(XSS_HTML_FILTER_EXTENSION_POINT);
    }

}

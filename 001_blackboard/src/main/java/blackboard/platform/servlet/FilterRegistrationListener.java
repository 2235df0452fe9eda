/*
 * Registers eight servlet filters on every URL when the web application starts; shutdown does
 * nothing.
 */
package blackboard.platform.servlet;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FilterRegistrationListener implements ServletContextListener
{

  @Override
  public void contextInitialized(ServletContextEvent sce)
  {
    // Filters mapped to the same pattern run in the order their mappings were added, so reordering
    // these lines reorders the filter chain.
    registerFilter(sce, "RequestSecurityFilter", RequestSecurityFilter.class, "/*");
    registerFilter(sce, "RequestSessionFilter", RequestSessionFilter.class, "/*");
    registerFilter(sce, "ContentIsolationFilter", ContentIsolationFilter.class, "/*");
    registerFilter(sce, "XssInputValidationFilter", XssInputValidationFilter.class, "/*");
    registerFilter(sce, "XssServletFilter", XssServletFilter.class, "/*");
    registerFilter(sce, "ContentTypeFilter", ContentTypeFilter.class, "/*");
    registerFilter(sce, "B2ContextFilter", B2ContextFilter.class, "/*");
    registerFilter(sce, "DevNonceFilter", DevNonceFilter.class, "/*");
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce)
  {
  }

  private void registerFilter(ServletContextEvent sce, String name, Class<? extends Filter> filterClass, String pattern)
  {
    FilterRegistration.Dynamic filter = sce.getServletContext().addFilter(name, filterClass);
    // A null dispatcher set filters only REQUEST dispatches, and false places this mapping before
    // any declared in the deployment descriptor.
    filter.addMappingForUrlPatterns(null, false, pattern);
  }
}

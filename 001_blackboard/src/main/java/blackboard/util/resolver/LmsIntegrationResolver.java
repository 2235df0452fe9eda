/*
 * Resolves "integration" placeholders to the long or short name of an LMS integration, looked up
 * by id when the resolver is built. Other method names give null.
 */
package blackboard.util.resolver;

import blackboard.persist.Id;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.LmsIntegrationManager;
import blackboard.platform.integration.service.LmsIntegrationManagerFactory;

public class LmsIntegrationResolver implements ResolverComponent
{
  private final LmsIntegration _integration;

  public LmsIntegrationResolver(Id integrationId)
  {
    LmsIntegrationManager mgr = LmsIntegrationManagerFactory.getInstance();
    // Looked up once at construction, and each resolve call reads this same object.
    _integration = mgr.getIntegrationById(integrationId);
  }

  public String[] getKeys()
  {
    return new String[]{"integration"};
  }

  public String resolve(String method, String[] attributes)
  {
    if(method.equalsIgnoreCase("long_name"))
    {
      return _integration.getLongName();
    }
    else if(method.equalsIgnoreCase("short_name"))
    {
      return _integration.getShortName();
    }
    else
    {
      return null;
    }
  }
}

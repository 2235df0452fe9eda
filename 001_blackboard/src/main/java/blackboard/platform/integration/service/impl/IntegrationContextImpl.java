package blackboard.platform.integration.service.impl;

import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.service.IntegrationContext;
import blackboard.platform.integration.service.LmsIntegrationManager;
import blackboard.platform.integration.service.LmsIntegrationManagerFactory;
import blackboard.platform.integration.service.UserIntegrationManagerFactory;

/**
 * The context a provider runs in: the integration it was loaded for (the hidden integration when
 * the id is null) and the user of the current request context.
 */
public class IntegrationContextImpl implements IntegrationContext
{
  private final Id _integrationId;

  public IntegrationContextImpl( Id integrationId )
  {
    _integrationId = integrationId;
  }

  public Id getIntegrationId()
  {
    return _integrationId;
  }

  public Id getUserId()
  {
    // Read from the current context on every call rather than at construction, so the result
    // always reflects the current request's user.
    return ContextManagerFactory.getInstance().getContext().getUserId();
  }

  public LmsIntegration getLmsIntegration()
  {
    LmsIntegrationManager lmsIntMgr = LmsIntegrationManagerFactory.getInstance();
    // A null id stands for the hidden integration.
    if ( null == _integrationId )
    {
      return lmsIntMgr.getHiddenIntegration();
    }
    return lmsIntMgr.getIntegrationById( _integrationId );
  }

  public UserLmsIntegration getUserIntegration( Id integrationId )
  {
    try
    {
      return UserIntegrationManagerFactory.getInstance().getUserLmsIntegrationByUserId( integrationId, getUserId() );
    }
    catch ( IntegrationException e )
    {
      // Any IntegrationException from the lookup becomes null, so a missing link and a failed
      // lookup look the same to callers.
      return null;
    }
  }
}

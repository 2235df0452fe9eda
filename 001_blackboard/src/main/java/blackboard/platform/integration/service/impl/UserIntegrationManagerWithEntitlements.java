package blackboard.platform.integration.service.impl;

import blackboard.persist.Id;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.security.SecurityUtil;

/**
 * User integration manager that lets only users entitled to administer integrations change the
 * links between users and integrations.
 */
public class UserIntegrationManagerWithEntitlements extends UserIntegrationManagerImpl
{
  @Override
  public void saveUserIntegration( UserLmsIntegration uli ) throws IntegrationException
  {
    // Checked before delegating, so no link is written without the entitlement.
    // setLmsUserAttributes saves through this override too.
    SecurityUtil.checkEntitlement( LmsIntegrationManagerWithEntitlements.MODIFY_ENTITLEMENT );
    super.saveUserIntegration( uli );
  }

  @Override
  public void removeUserFromLmsIntegration( Id user, Id connectorId, boolean removeData ) throws IntegrationException
  {
    // Checked before either the link or the user is deleted.
    SecurityUtil.checkEntitlement( LmsIntegrationManagerWithEntitlements.MODIFY_ENTITLEMENT );
    super.removeUserFromLmsIntegration( user, connectorId, removeData );
  }
}

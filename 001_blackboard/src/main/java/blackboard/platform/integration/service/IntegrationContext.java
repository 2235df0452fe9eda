package blackboard.platform.integration.service;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;

/**
 * An interface that provides several useful parameters for the current
 * Integration and User to a provider implementation.
 */
@PublicAPI
public interface IntegrationContext {

    /**
     * @return Id of the Integration in which the provider is being run.
     */
    public Id getIntegrationId();

    /**
     * @return Id of the current, usually operating user.
     */
    public Id getUserId();

    /**
     * Retrieves the {@link LmsIntegration} representing the current
     * Integration.
     * 
     * @return LmsIntegration representing the current Integration
     */
    public LmsIntegration getLmsIntegration();

    /**
     * Retrieves the {@link UserLmsIntegration} representing the current
     * User integration
     * 
     * @param integrationId the Id used to look up the User integration
     * @return UserLmsIntegration representing the current User integration.
     */
    public UserLmsIntegration getUserIntegration(Id integrationId);
}

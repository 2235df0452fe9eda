package blackboard.platform.integration.provider;

import blackboard.platform.api.PublicAPI;

import java.util.Set;

/**
 * The primary entry point for an Integration. All information about an
 * Integration and its connector(s) comes from the IntegrationExtension that the
 * connector developer provides.
 */
@PublicAPI
public interface IntegrationExtension {

    /**
     * The version(s) of the Integration Framework that are supported by the
     * connector developer. This determines which version of the APIs the
     * connector uses to communicate with Blackboard Learn.
     */
    public enum Version {
        /**
         * Version1 is the only constant; adding another changes which values getVersion can return
         * to callers.
         */
        Version1
    };

    /**
     * Returns the list of connector types supported by this Integration. For
     * each of these types there is an implementation of
     * {@link IntegrationExtension#getConnectorName(String)} which provides the
     * display name of a given type.
     * 
     * @return set of connector types supported by this Integration
     */
    public Set<String> getConnectorTypes();

    /**
     * Returns the {@link Version} that this connector adheres to.
     * 
     * @return version of Integration Framework API in use by this connector
     */
    public Version getVersion();

    /**
     * Returns the display name for the given connector type. This will be used
     * when determining the name of a connector in various user-facing places,
     * for example in the Manage LMS 2.0 page or when the Blackboard Learn user
     * is choosing between connectors that are integrated with Blackboard Learn.
     * 
     * @param connectorType the connector type to retrieve the display name for
     * @return display name for the given connector type
     */
    public String getConnectorName(String connectorType);

    /**
     * Blackboard Learn caches the connector type to a module registered via an
     * Extension. This API will be called on an API release to flush the cache,
     * and on application restart for each connector to fill the cache. The
     * cache will be filled for later use in preventing unnecessary name lookups
     * but correctness will never rely on the cache.
     */
    public void flushConnectorCache();

    /**
     * @return the connector version representing the version of the bundle
     */
    public int getConnectorVersion();

    /**
     * Returns the id of the {@link IntegrationProvider} extension that
     * represents the messaging API for the given provider type.
     * 
     * @param providerType provider type for which the IntegrationProvider
     * extension is requested
     * @return IntegrationProvider extension id for the requested provider type
     */
    public String getProviderId(IntegrationProvider.ProviderType providerType);
}

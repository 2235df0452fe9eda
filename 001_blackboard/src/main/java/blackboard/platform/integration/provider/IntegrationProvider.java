package blackboard.platform.integration.provider;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.service.IntegrationContext;

/**
 * The base class to be implemented by all forms of integration extensions. See
 * the provider type enumeration for more details on the available forms of
 * integration.
 */
@PublicAPI
public interface IntegrationProvider {

    /**
     * Contains the list of provider types that are supported by the system. See
     * the descriptions for each type for more details about each type of
     * available integration.
     */
    public enum ProviderType {
        /**
         * Provider used for synchronizing and creating announcements in LMS
         * courses based on locally created blackboard learn related
         * announcements.
         */
        Announcement,
        /**
         * Provider used for handling local application logins for ultra based
         * integration clients.
         */
        Authentication,
        /**
         * Provider used to assist and enable the opening of content within the
         * third party system.
         */
        ContentSystem,
        /**
         * Provider used for pointing to specific pages and actions related to
         * all parts of the learning application.
         */
        Navigation,
        /**
         * Provider used to aid with user and course migration from older
         * integrated course systems, intended for introduction to the learning
         * application.
         */
        Migration,
        /**
         * Provider used to show system related messages on a course/user's
         * portal page to assist with locally hosted integrations.
         */
        Portlet,
        /**
         * Provider used to enable/disable certain support based features within
         * the learning application.
         */
        Support
    }

    /**
     * Allows connectors to take some action after they are instantiated and
     * before any "get..." methods are called on the provider. This is given the
     * current integration id and the id of the current user to simplify getting
     * at the user. If an integration is not configured from the LMS or any of
     * the available third party applications such as Blackboard Learn the
     * system will attempt to use the integration associated to a hidden
     * Integration record. This Integration record can only be re-configured to
     * initiate from an external process. If a provider initialization takes any
     * time at all it is recommended to supply a 'proper' Blackboard Learn
     * Integration.
     * 
     * @param context the Integration Context for the operating user
     */
    public void initializeProvider(IntegrationContext context);
}

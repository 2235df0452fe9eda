package blackboard.platform.servlet;

import java.util.Collection;

/**
 * Provides access to an extension points that can provide custom context configurations.
 *
 */
public interface ExtendedContextConfig
{
    /**
     * @return identifiers of bundles or packages to be added to the environment as required dependencies
     * for the web app. Any managed objects defined by a BL-platform context should be exported by this list.
     */
    public Collection<String> getDependencyNames();

    /**
     * @return The names of package/library dependencies that should be provided to all web applications inside
     * the application's own context. This differs from dependencies in that no tracking happens regarding
     * these dependencies. This is intended for low-level libraries that aren't necessarily part of a bundle's
     * manifest but should be considered system API.
     */
    public Collection<String> getProvidedPackages();

    /**
     * @return true if bean introspection should be turned on for the context config.
     */
    public boolean requiresBeanInfo();

    /**
     * @return true if the app supports the use of contexts for dependency tracking. Note that even if the
     * app returns true, it may nonetheless get a context that doesn't actively support dependency tracking.
     */
    public boolean supportsDependencies();
}
